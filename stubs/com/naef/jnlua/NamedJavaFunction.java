package com.naef.jnlua;

/**
 * Stand-in for the engine's Lua binding: a JavaFunction that register stores under its name.
 */
public interface NamedJavaFunction extends JavaFunction {
    String getName();
}
