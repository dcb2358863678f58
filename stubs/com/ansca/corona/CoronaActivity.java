package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

import com.naef.jnlua.LuaState;

import java.util.ArrayList;

/**
 * Stand-in for the host engine (not served by any registry): the app's activity. It starts a
 * runtime, runs the Lua script whose path the intent's "script" extra gives, and ends the runtime
 * when it is destroyed.
 */
public class CoronaActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoronaEnvironment.sListeners.clear();
        CoronaEnvironment.sActivity = this;
        CoronaEnvironment.sRuntime = new CoronaRuntime(this);

        String script = getIntent().getStringExtra("script");
        if (script != null) {
            LuaState L = CoronaEnvironment.sRuntime.getLuaState();
            L.getGlobal("dofile");
            L.pushString(script);
            L.call(1, 0);
        }
    }

    @Override
    protected void onDestroy() {
        for (CoronaRuntimeListener listener : new ArrayList<CoronaRuntimeListener>(CoronaEnvironment.sListeners)) {
            listener.onExiting(CoronaEnvironment.sRuntime);
        }
        CoronaEnvironment.sListeners.clear();
        CoronaEnvironment.sRuntime = null;
        CoronaEnvironment.sActivity = null;
        super.onDestroy();
    }
}
