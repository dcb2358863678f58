package com.ansca.corona;

import android.util.DisplayMetrics;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import org.luaj.vm2.LuaValue;

/**
 * Stand-in for the host engine (not served by any registry): one runtime and its Lua state, with
 * Lua's standard libraries, display.pixelWidth and pixelHeight, network.request and require of
 * plugin.* modules. network.request opens no connection: there is no beacon server here, so it
 * prints the method, the url and each header.
 */
public class CoronaRuntime {
    private static final String ENGINE_LUA =
            "local pluginSearcher, width, height = ...\n" +
            "table.insert(package.searchers, 2, function(name)\n" +
            "    if name:find('^plugin%.') then return pluginSearcher(name) end\n" +
            "end)\n" +
            "display = { pixelWidth = width, pixelHeight = height }\n" +
            "network = { request = function(url, method, listener, params)\n" +
            "    print('network.request ' .. method .. ' ' .. url)\n" +
            "    for key, value in pairs(params.headers) do print('    ' .. key .. ': ' .. value) end\n" +
            "end }\n";

    private final LuaState fLuaState = new LuaState();

    CoronaRuntime(CoronaActivity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        fLuaState.getGlobal("load");
        fLuaState.pushString(ENGINE_LUA);
        fLuaState.call(1, 1);
        // require "plugin.<name>" makes plugin.<name>.LuaLoader, which the loader call invokes.
        fLuaState.pushJavaFunction(new JavaFunction() {
            @Override
            public int invoke(LuaState L) {
                String name = L.toString(1);
                try {
                    L.pushJavaFunction((JavaFunction) Class.forName(name + ".LuaLoader").getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    L.pushString("\n\tno class '" + name + ".LuaLoader'");
                }
                return 1;
            }
        });
        fLuaState.push(LuaValue.valueOf(metrics.widthPixels));
        fLuaState.push(LuaValue.valueOf(metrics.heightPixels));
        fLuaState.call(3, 0);
    }

    public LuaState getLuaState() {
        return fLuaState;
    }
}
