package plugin.trialPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;
import com.trialpay.android.Trialpay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

/**
 * Runs Lua in the engine stand-in, which requires the plug-in; the Lua listener keeps the events
 * it gets, and network.request keeps each beacon call.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest implements CoronaRuntimeListener {
    /**
     * Base of every beacon url the tests expect; the query adds the event and, when an app key was
     * given, placement set to that key.
     */
    private static final String BEACON = "https://monetize-api.example/v1/plugin-beacon.json";

    private ActivityController<CoronaActivity> controller;
    private CoronaRuntime runtime;

    @Before
    public void load() {
        // setup() runs onCreate, which creates the runtime, so the listener added next gets
        // onLoaded at once and sets runtime before lua() below needs it.
        controller = Robolectric.buildActivity(CoronaActivity.class).setup();
        CoronaEnvironment.addRuntimeListener(this);
        // after stores how many events had arrived when the beacon was sent, so a test can tell
        // whether the beacon came before a given event.
        lua("trialPay = require 'plugin.trialPay'\n" +
                "events, requests = {}, {}\n" +
                "function listener(event) events[#events + 1] = event end\n" +
                "function network.request(url, method, listener, params)\n" +
                "    requests[#requests + 1] = {url = url, method = method, headers = params.headers, after = #events}\n" +
                "end");
    }

    /**
     * Runs the code, then what it queued on the runtime's thread; returns the code's result.
     */
    private String lua(String code) {
        // Uses the runtime saved in onLoaded, so Lua still runs after destroy clears the
        // environment.
        LuaState L = runtime.getLuaState();
        L.getGlobal("load");
        L.pushString(code);
        // load compiles the text and leaves the chunk; the next call runs it and keeps only its
        // first result, nil when the code returns nothing, which toString turns into null; numbers
        // come back as text, as "return #events" shows.
        L.call(1, 1);
        L.call(0, 1);
        String result = L.toString(-1);
        // Popping the result keeps the shared stack empty between calls.
        L.pop(1);
        // Runs the tasks the plug-in posted, so events and beacons exist before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private List<ShadowLog.LogItem> logs() {
        return ShadowLog.getLogsForTag("Corona");
    }

    private String lastLog() {
        // Throws when nothing has been logged under the tag.
        return logs().get(logs().size() - 1).msg;
    }

    @Test
    public void requireGivesInitAndShow() {
        assertEquals("function function", lua("return type(trialPay.init) .. ' ' .. type(trialPay.show)"));
    }

    @Test
    public void initSendsInitEvent() {
        lua("trialPay.init(listener, {appKey = 'key'})");
        assertEquals("plugin.trialPay: 1.0.1", lastLog());
        assertEquals("adsRequest init trialPay", lua("local e = events[1] return e.name .. ' ' .. e.phase .. ' ' .. e.provider"));
    }

    @Test
    public void showPostsRequestBeaconThenOfferCloses() {
        lua("trialPay.init(listener, {appKey = 'key'}) trialPay.show('level')");
        assertEquals(BEACON + "?event=request&placement=key POST", lua("return requests[1].url .. ' ' .. requests[1].method"));
        assertEquals("closed trialPayEvent 2", lua("return events[2].phase .. ' ' .. events[2].type .. ' ' .. #events"));
    }

    @Test
    public void offerWithoutAppKeyFailsAndBeaconHasNoPlacement() {
        // This init is refused for its sid, as in initRejectsEachBadArgumentAndRunsOnce, so the
        // next init, whose options are not a table, gives no app key and fire reports the offer
        // unavailable.
        lua("trialPay.init(listener, {appKey = 'rejected', sid = '0ab'})");
        lua("trialPay.init(listener, 'not a table') trialPay.show('level')");
        assertEquals(BEACON + "?event=request", lua("return requests[1].url"));
        assertEquals("failed trialPayEvent true no fill", lua("local e = events[2] return e.phase .. ' ' .. e.type .. ' ' .. tostring(e.isError) .. ' ' .. e.response"));
    }

    @Test
    public void queuedRewardSendsImpressionBeaconThenRewardEvent() {
        lua("trialPay.init(listener, {appKey = 'key'})");
        // queueReward calls onRewardAvailable synchronously; idling then runs whatever the plug-in
        // queued in response.
        Trialpay.queueReward("coins", 10);
        shadowOf(Looper.getMainLooper()).idle();
        // after of 1 means only the init event existed when the impression beacon went out, so the
        // reward event followed it.
        assertEquals(BEACON + "?event=impression&placement=key 1", lua("return requests[1].url .. ' ' .. requests[1].after"));
        assertEquals("reward trialPayEvent", lua("return events[2].phase .. ' ' .. events[2].type"));
    }

    @Test
    public void beaconHeadersCarryDeviceInfo() {
        CoronaActivity activity = controller.get();
        // Device values must be in place before init so the headers built afterwards read them.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("plugin.trialPay").versionName = "2.5";
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        lua("trialPay.init(listener, {appKey = 'key'}) trialPay.show('level')");
        assertEquals("application/json", lua("return requests[1].headers['Content-Type']"));
        // Device-Info is key=value pairs split on ';'; containsAll lets order and extra pairs
        // vary.
        List<String> deviceInfo = Arrays.asList(lua("return requests[1].headers['Device-Info']").split(";"));
        assertTrue(deviceInfo.toString(), deviceInfo.containsAll(Arrays.asList("app_name=plugin.trialPay",
                "app_version=2.5", "app_bundle_id=plugin.trialPay", "android_id=a1b2", "android_advertising_id=unknown",
                "device_resolution=" + metrics.widthPixels + "x" + metrics.heightPixels,
                "name=plugin.trialPay", "version=1.0.1")));
    }

    @Test
    public void beaconRefusesNullNameVersionOrEventType() {
        // Each case leaves exactly one of name, version or event type null.
        String[][] cases = {{null, "1.0", "request"}, {"plugin.x", null, "request"}, {"plugin.x", "1.0", null}};
        for (String[] c : cases) {
            assertThrows(IllegalArgumentException.class,
                    () -> CoronaBeacon.sendDeviceDataToBeacon(null, c[0], c[1], c[2], "key", null));
        }
    }

    @Test
    public void initRejectsEachBadArgumentAndRunsOnce() {
        // Each call must be refused with exactly one error log and no event; for sid, 'a', '0ab'
        // and 151 characters are refused while 150 is accepted below.
        String[] calls = {
                "trialPay.init(listener)",
                "trialPay.init('listener', {appKey = 'key'})",
                "trialPay.init(listener, {appKey = 7})",
                "trialPay.init(listener, {appKey = 'key', sid = 'a'})",
                "trialPay.init(listener, {appKey = 'key', sid = string.rep('a', 151)})",
                "trialPay.init(listener, {appKey = 'key', sid = '0ab'})"};
        for (int i = 0; i < calls.length; i++) {
            lua(calls[i]);
            // A count of i + 1 shows the call added one log line and no version line.
            assertEquals(calls[i], i + 1, logs().size());
            assertTrue(calls[i], lastLog().startsWith("ERROR: trialPay.init(listener, options)"));
        }
        lua("trialPay.init(listener, {appKey = 'key', sid = string.rep('a', 150)})");
        // The second init after a success is ignored: still one event, and only the one version
        // log added by the 150-character call.
        lua("trialPay.init(listener, {appKey = 'other'})");
        assertEquals("1", lua("return #events"));
        assertEquals(calls.length + 1, logs().size());
    }

    @Test
    public void tableListenerGetsEventsByName() {
        // A table listener is called through its method named after the event, with the table as
        // self.
        lua("trialPay.init({adsRequest = function(self, event) events[#events + 1] = event end}, {appKey = 'key'})");
        assertEquals("init", lua("return events[1].phase"));
    }

    @Test
    public void showRejectsBadCalls() {
        lua("trialPay.show('level')");
        assertTrue(lastLog().contains("you must call trialPay.init()"));
        lua("trialPay.init(listener, {appKey = 'key'}) trialPay.show()");
        assertTrue(lastLog().contains("Expected one function argument: eventName - got: 0"));
        lua("trialPay.show(5)");
        assertTrue(lastLog().contains("eventName (string) expected, got number"));
        // None of the refused shows sent a beacon.
        assertEquals("0", lua("return #requests"));
    }

    @Test
    public void exitReleasesListenerForANewInit() {
        lua("trialPay.init(listener, {appKey = 'key'})");
        // destroy calls onExiting on the plug-in's listener, which drops its init, so show asks
        // for init again and a fresh init logs the version once more.
        controller.destroy();
        lua("trialPay.show('level')");
        assertTrue(lastLog().contains("you must call trialPay.init()"));
        lua("trialPay.init(listener, {appKey = 'key'}) trialPay.show('level')");
        assertEquals("plugin.trialPay: 1.0.1", lastLog());
    }

    @Override
    public void onLoaded(CoronaRuntime runtime) {
        this.runtime = runtime;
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
    }
}
