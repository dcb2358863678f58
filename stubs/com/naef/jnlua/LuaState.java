package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the engine's Lua binding (not served by any registry). It keeps a value stack as
 * Lua's C API does, indices from 1 at the bottom and -1 at the top, and hands all Lua work to the
 * LuaJ interpreter, with Lua's standard libraries loaded.
 */
public class LuaState {
    private final Globals globals = JsePlatform.standardGlobals();
    private List<LuaValue> stack = new ArrayList<LuaValue>();

    /**
     * The value at index, or nil where there is none.
     */
    public LuaValue get(int index) {
        int position = index > 0 ? index - 1 : stack.size() + index;
        return position >= 0 && position < stack.size() ? stack.get(position) : LuaValue.NIL;
    }

    public void push(LuaValue value) {
        stack.add(value);
    }

    public int getTop() {
        return stack.size();
    }

    public void pop(int count) {
        stack.subList(stack.size() - count, stack.size()).clear();
    }

    public LuaType type(int index) {
        return LuaType.values()[get(index).type()];
    }

    public String typeName(int index) {
        return get(index).typename();
    }

    public String toString(int index) {
        LuaValue value = get(index);
        return value.isstring() ? value.tojstring() : null;
    }

    public double toNumber(int index) {
        return get(index).todouble();
    }

    public void pushString(String value) {
        push(LuaValue.valueOf(value));
    }

    public void newTable() {
        push(new LuaTable());
    }

    public void getGlobal(String name) {
        push(globals.get(name));
    }

    public void getField(int index, String key) {
        push(get(index).get(key));
    }

    /**
     * Sets table[key] to the top value, which is popped.
     */
    public void setField(int index, String key) {
        get(index).set(key, get(-1));
        pop(1);
    }

    /**
     * Calls the function below the nargs arguments on top, pops them all and pushes nresults
     * results.
     */
    public void call(int nargs, int nresults) {
        LuaValue function = get(-nargs - 1);
        Varargs args = topValues(nargs);
        pop(nargs + 1);
        Varargs results = function.invoke(args);
        for (int i = 1; i <= nresults; i++) {
            push(results.arg(i));
        }
    }

    private Varargs topValues(int count) {
        return LuaValue.varargsOf(stack.subList(stack.size() - count, stack.size()).toArray(new LuaValue[0]));
    }

    public void pushJavaFunction(final JavaFunction function) {
        push(new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // The function sees its own arguments as the stack; the caller's comes back after.
                List<LuaValue> callerStack = stack;
                stack = new ArrayList<LuaValue>();
                for (int i = 1; i <= args.narg(); i++) {
                    push(args.arg(i));
                }
                try {
                    int count = function.invoke(LuaState.this);
                    return topValues(count);
                } finally {
                    stack = callerStack;
                }
            }
        });
    }

    /**
     * Makes the global table name with each function under its name, and leaves it on the stack.
     */
    public void register(String name, NamedJavaFunction[] functions) {
        LuaTable table = new LuaTable();
        for (NamedJavaFunction function : functions) {
            pushJavaFunction(function);
            table.set(function.getName(), get(-1));
            pop(1);
        }
        globals.set(name, table);
        push(table);
    }
}
