package com.ansca.corona;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host engine (not served by any registry): references that keep Lua values by
 * number, and Lua events sent to listeners.
 */
public class CoronaLua {
    public static final int REFNIL = -1;

    private static final Map<Integer, LuaValue> sRefs = new HashMap<Integer, LuaValue>();
    private static int sLastRef = 0;

    public static int newRef(LuaState L, int index) {
        sRefs.put(++sLastRef, L.get(index));
        return sLastRef;
    }

    public static void deleteRef(LuaState L, int ref) {
        sRefs.remove(ref);
    }

    /**
     * Pushes a table whose name field is the event's name.
     */
    public static void newEvent(LuaState L, String name) {
        L.newTable();
        L.pushString(name);
        L.setField(-2, "name");
    }

    /**
     * Pushes a Java String, Boolean or Number as its Lua value.
     */
    public static void pushValue(LuaState L, Object value) {
        L.push(CoerceJavaToLua.coerce(value));
    }

    /**
     * True for a function, or for a table with a function field named eventName.
     */
    public static boolean isListener(LuaState L, int index, String eventName) {
        if (L.type(index) == LuaType.TABLE) {
            return L.get(index).get(eventName).isfunction();
        }
        return L.type(index) == LuaType.FUNCTION;
    }

    /**
     * Pops the event on top and calls the listener with it: a function with the event, a table's
     * method named after the event's name with the table and the event.
     */
    public static void dispatchEvent(LuaState L, int ref, int nresults) {
        LuaValue event = L.get(-1);
        L.pop(1);
        LuaValue listener = sRefs.get(ref);
        if (listener.istable()) {
            listener.get(event.get("name")).call(listener, event);
        } else {
            listener.call(event);
        }
    }
}
