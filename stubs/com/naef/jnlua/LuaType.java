package com.naef.jnlua;

/**
 * Stand-in for the engine's Lua binding: Lua's value types, in the order of Lua's type codes.
 */
public enum LuaType {
    NIL, BOOLEAN, LIGHTUSERDATA, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD
}
