package com.naef.jnlua;

/**
 * Stand-in for the engine's Lua binding (not served by any registry): a Java function that Lua
 * can call. It sees its arguments as the stack and returns how many of its top values Lua gets.
 */
public interface JavaFunction {
    int invoke(LuaState L);
}
