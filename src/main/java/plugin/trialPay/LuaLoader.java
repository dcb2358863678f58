/*
 * Exposes a Lua library with init and show that drives the Trialpay SDK and forwards its callbacks
 * to a single Lua listener as "adsRequest" events. init validates its arguments and stores the
 * listener as a registry reference. It then starts device info collection and initializes the SDK
 * on the UI thread, while show fires a named Trialpay event and sends a "request" beacon. SDK
 * callbacks build a map that dispatchLuaEvent moves from the UI thread onto the Corona runtime
 * thread, where the Lua listener is called. The runtime task dispatcher exists only between
 * onLoaded and onExiting, and fListener also serves as the flag for whether init has succeeded.
 */
package plugin.trialPay;

import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;
import com.trialpay.android.Trialpay;
import com.trialpay.android.TrialpayEvent;

import java.util.HashMap;
import java.util.Map;

public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    private final String kName = "plugin.trialPay";
    private final String kVersionNumber = "1.0.1";

    /**
     * Name given to every event sent to the Lua listener, and the name that CoronaLua.isListener
     * checks in init.
     */
    private final String kEvent = "adsRequest";
    private final String kProviderName = "trialPay";

    /**
     * Set from options.appKey in init and passed as the placement id in every beacon this class
     * sends; it stays null if options was not a table.
     */
    private String fTrialPayAppKey;

    // Corona
    private final String CORONA_LOG_TAG = "Corona";

    // Dispatcher
    private CoronaRuntimeTaskDispatcher fRuntimeTaskDispatcher;

    // Listener
    private int fListener;


    /**
     * May be called from any thread. It posts to the UI thread, which then queues a task for the
     * Corona runtime thread, the only place the Lua state is used. Each map entry becomes a field
     * of the event table, plus provider = "trialPay", giving for example {name="adsRequest",
     * phase="failed", isError=true, response="no fill", provider="trialPay"}. Nothing is
     * dispatched if there is no Corona activity.
     */
    public void dispatchLuaEvent(final HashMap<String, Object> event) {
        CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
        if (coronaActivity != null) {
            Runnable runnableActivity = new Runnable() {
                public void run() {
                    fRuntimeTaskDispatcher.send(new CoronaRuntimeTask() {
                        @Override
                        public void executeUsing(CoronaRuntime runtime) {
                            try {
                                LuaState L = runtime.getLuaState();
                                CoronaLua.newEvent(L, kEvent);

                                for (Map.Entry<String, Object> entry : event.entrySet()) {
                                    CoronaLua.pushValue(L, entry.getValue());   // push value
                                    L.setField(-2, entry.getKey());             // set field by key
                                }

                                // add provider
                                L.pushString(kProviderName);
                                L.setField(-2, "provider");

                                // Passes the built event table to the listener reference stored by
                                // init, expecting no results.
                                CoronaLua.dispatchEvent(L, fListener, 0);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            };
            coronaActivity.runOnUiThread(runnableActivity);
        }
    }

    // PerkBeacon
    public class PerkBeaconListener implements JavaFunction {
        @Override
        public int invoke(LuaState L) {
            return 0;
        }
    }

    /**
     * One class fills both SDK listener roles; init registers a separate instance for each.
     */
    private class TrialpayEventListenerClass implements Trialpay.EventListener, Trialpay.RewardsListener {
        @Override
        public boolean shouldOpen(TrialpayEvent trialpayEvent) {
            // Lets every Trialpay event open without any check.
            return true;
        }

        @Override
        public void onClosed(TrialpayEvent trialpayEvent) {
            final HashMap<String, Object> event = new HashMap<String, Object>();
            event.put("phase", "closed");
            event.put("type", "trialPayEvent");

            dispatchLuaEvent(event);
        }

        @Override
        public void onUnavailable(TrialpayEvent trialpayEvent) {
            // Reported to Lua as the "failed" phase, with isError true and a "no fill" response.
            final HashMap<String, Object> event = new HashMap<String, Object>();
            event.put("phase", "failed");
            event.put("type", "trialPayEvent");
            event.put("isError", true);
            event.put("response", "no fill");

            dispatchLuaEvent(event);
        }

        @Override
        public void openFlow(TrialpayEvent trialpayEvent, String s) {
        }

        @Override
        public void onRewardAvailable() {
            // Shows available rewards right away, without consulting Lua.
            Trialpay.showRewards();
        }

        @Override
        public void onReward(String rewardId, int amount) {
            // Each reward first sends an "impression" beacon and then the Lua event; rewardId and
            // amount are not passed to Lua.
            CoronaBeacon.sendDeviceDataToBeacon(fRuntimeTaskDispatcher, kName, kVersionNumber, CoronaBeacon.IMPRESSION, fTrialPayAppKey, new PerkBeaconListener() );

            final HashMap<String, Object> event = new HashMap<String, Object>();
            event.put("phase", "reward");
            event.put("type", "trialPayEvent");

            dispatchLuaEvent(event);
        }
    }


    /**
     * fListener starts as REFNIL, which marks the plugin as not yet initialized.
     */
    @SuppressWarnings("unused")
    public LuaLoader() {
        // Initialize plugin variables
        fListener = CoronaLua.REFNIL;

        // Set up this plugin to listen for Corona runtime events which will be passed
        // by calls to the onLoaded(), onStarted(), onSuspended(), onResumed, and
        // onExiting() methods.
        CoronaEnvironment.addRuntimeListener(this);
    }

    /**
     * Called when the library is required. Argument 1 is the module name under which init and show
     * are registered, and returning 1 hands back the table that register leaves on the stack.
     */
    @Override
    public int invoke(LuaState L) {
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
                new init(),
                new show()
        };

        String libName = L.toString(1);
        L.register(libName, luaFunctions);

        return 1;
    }

    private class init implements NamedJavaFunction {

        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L) {
            // Only the first successful init does anything; later calls return without logging or
            // changing state. Every validation failure below returns before the listener is
            // stored, so init may be retried.
            if (fListener == CoronaLua.REFNIL) {
                int numArgs = L.getTop();
                if (numArgs != 2) {
                    Log.i(CORONA_LOG_TAG, "ERROR: trialPay.init(listener, options) " +
                            "Expected two function arguments: listener, options - got: " +
                            numArgs + " function arguments");
                    return 0;
                }

                if (!CoronaLua.isListener(L, 1, kEvent)) {
                    Log.i(CORONA_LOG_TAG, String.format("ERROR: trialPay.init(listener, options) " +
                            "listener expected, got %s", L.typeName(1)));
                    return 0;
                }

                // Validate TrialPay appKey
                String appKey = null;
                String sid = null;
                // If options is not a table, appKey and sid stay null and init still goes on,
                // passing those nulls to the SDK.
                if (L.type(2) == LuaType.TABLE) {
                    L.getField(2, "appKey");
                    if (L.type(-1) != LuaType.STRING) {
                        Log.i(CORONA_LOG_TAG, "ERROR: trialPay.init(listener, options) " +
                                "options.appKey (string) expected, got " + L.typeName(-1));
                        return 0;
                    }
                    appKey = L.toString(-1);
                    L.pop(1);

                    // Additional TrialPay/options checks for "sid"
                    L.getField(2, "sid");

                    if (L.type(-1) == LuaType.STRING) {
                        sid = L.toString(-1);
                        // Lengths 2 through 150 are accepted, so "ab" passes while "a" fails.
                        if ((sid.length() < 2) || (sid.length() > 150)) {
                            // (OPTIONAL) sid must be 2-150 characters long
                            Log.i(CORONA_LOG_TAG, "ERROR: trialPay.init(listener, options) " +
                                    "options.sid (string) length must be 2-150 characters long");
                            return 0;

                        } else if (sid.startsWith("0")) {
                            // (OPTIONAL) sid cannot start with 0
                            Log.i(CORONA_LOG_TAG, "ERROR: trialPay.init(listener, options) " +
                                    "options.sid (string) cannot not start with '0'");
                            return 0;
                        }
                    }
                    // Pops the sid value, or the nil left when sid is missing or not a string.
                    L.pop(1);
                    fTrialPayAppKey = appKey;

                }

                // Store listener
                fListener = CoronaLua.newRef(L, 1);

                // Fetch device info
                CoronaBeacon.getDeviceInfo();

                // Initialize TrialPay SDK
                final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
                // Copied to final locals so the UI-thread runnable can capture them.
                final String kAppKey = appKey;
                final String kSid = sid;

                if (coronaActivity != null) {
                    Runnable runnableActivity = new Runnable() {
                        public void run() {
                            Trialpay.initApp(coronaActivity, kAppKey, kSid);

                            // Two distinct listener instances are registered; neither holds state
                            // of its own, since both read only this loader's fields.
                            Trialpay.setEventListener(new TrialpayEventListenerClass());
                            Trialpay.setRewardsListener(new TrialpayEventListenerClass());
                        }
                    };
                    coronaActivity.runOnUiThread(runnableActivity);
                }

                Log.i(CORONA_LOG_TAG, kName + ": " + kVersionNumber);

                final HashMap<String, Object> event = new HashMap<String, Object>();
                event.put("phase", "init");

                // Both runnables are posted to the UI thread in order, so initApp is called before
                // this event is handed to the runtime thread.
                dispatchLuaEvent(event);
            }

            return 0;
        }
    }

    private class show implements NamedJavaFunction {

        @Override
        public String getName() {
            return "show";
        }

        @Override
        public int invoke(LuaState L) {
            // Validate number of arguments
            int numArgs = L.getTop();
            // show takes exactly one argument; any other count logs an error and returns without
            // firing anything.
            if (numArgs != 1) {
                Log.i(CORONA_LOG_TAG, "ERROR: trialPay.show(eventName) " +
                        "Expected one function argument: eventName - got: " +
                        numArgs + " function arguments");
                return 0;
            }

            // Validate 'init' has been called
            if (fListener == CoronaLua.REFNIL) {
                Log.i(CORONA_LOG_TAG, "ERROR: trialPay.show(eventName) " +
                        "you must call trialPay.init() before making any other trialPay.* Api calls");
                return 0;
            }

            // Validate eventName
            if (L.type(1) == LuaType.STRING) {
                final String eventName = L.toString(1);

                final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
                if (coronaActivity != null) {
                    Runnable runnableActivity = new Runnable() {
                        public void run() {
                            CoronaBeacon.sendDeviceDataToBeacon(fRuntimeTaskDispatcher, kName, kVersionNumber, CoronaBeacon.REQUEST, fTrialPayAppKey, new PerkBeaconListener() );

                            // The beacon is only queued here; the SDK event is created by name and
                            // fired in the same UI-thread step without waiting for the beacon.
                            TrialpayEvent trialPayEvent = Trialpay.createEvent(eventName);
                            trialPayEvent.fire();
                        }
                    };
                    coronaActivity.runOnUiThread(runnableActivity);
                }

            } else {
                Log.i(CORONA_LOG_TAG, "ERROR: trialPay.show(eventName) " +
                        "eventName (string) expected, got " + L.typeName(1));
                return 0;

            }

            return 0;
        }
    }

    /**
     * Created once and reused; onExiting sets it to null so that a later load creates a fresh one.
     */
    @Override
    public void onLoaded(CoronaRuntime runtime) {
        // Set up a dispatcher on the Corona runtime thread so that Lua events
        // can be dispatched from somewhere off the Corona runtime thread.
        if (fRuntimeTaskDispatcher == null) {
            fRuntimeTaskDispatcher = new CoronaRuntimeTaskDispatcher(runtime);
        }
    }

    @Override
    public void onStarted(CoronaRuntime runtime) {
    }

    @Override
    public void onSuspended(CoronaRuntime runtime) {
    }

    @Override
    public void onResumed(CoronaRuntime runtime) {
    }

    @Override
    public void onExiting(CoronaRuntime runtime) {
        // Remove the Lua listener reference.
        CoronaLua.deleteRef(runtime.getLuaState(), fListener);
        // Resetting to REFNIL means a later init call would be accepted again, and nulling the
        // dispatcher below stops further Lua dispatches.
        fListener = CoronaLua.REFNIL;

        // Set the Corona runtime task dispatcher to null as the Lua state
        // will become invalid when onExiting() is called.
        fRuntimeTaskDispatcher = null;
    }
}
