/*
 * Gathers device and app details into static fields and reports plugin events to a remote beacon
 * through Corona's Lua network.request. getDeviceInfo is meant to run first. On the UI thread it
 * fills in the app version, app label and Android ID, and it starts a background task for the
 * advertising ID. sendDeviceDataToBeacon later reads those shared fields on the Corona runtime
 * thread, so any lookup that has not finished or has failed is reported as "unknown". Each report
 * is a POST whose Device-Info header holds key=value pairs joined by semicolons.
 */
package plugin.trialPay;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CoronaBeacon {

    /**
     * Values meant for eventType; the chosen one goes unchanged into the event query parameter of
     * the beacon URL.
     */
    public static final String REQUEST = "request";
    public static final String IMPRESSION = "impression";
    public static final String DELIVERY = "delivery";

    /**
     * These are shared by the UI thread, the background task and the runtime thread. Each keeps
     * "unknown" until its lookup succeeds, and that default is what gets sent if a report runs
     * first.
     */
    private static String androidId = "unknown";
    private static String appLabel = "unknown";
    private static String appVersion = "unknown";
    private static String advertisingId = "unknown";

    // Collects device and app info; the advertisingId is fetched in an AsyncTask
    // so that it is not looked up on the main thread.
    public static void getDeviceInfo() {
        // With no Corona activity nothing is collected, and all four fields stay at "unknown".
        final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
        if (coronaActivity != null) {
            Runnable runnableActivity = new Runnable() {
                public void run() {
                    final Context coronaContext = CoronaEnvironment.getApplicationContext();

                    // Fetch advertisingId
                    AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... params) {
                            // Any Play services or I/O failure leaves idInfo null. The next step
                            // then throws a NullPointerException that is caught, so advertisingId
                            // keeps its previous value.
                            AdvertisingIdClient.Info idInfo = null;
                            try {
                                idInfo = AdvertisingIdClient.getAdvertisingIdInfo(coronaContext);
                            } catch (GooglePlayServicesNotAvailableException e) {
                            } catch (GooglePlayServicesRepairableException e) {
                            } catch (IOException e) {
                            }

                            try {
                                advertisingId = idInfo.getId();
                            } catch (NullPointerException e) {
                            }
                            return advertisingId;
                        }
                    };
                    // Started from inside the UI-thread runnable; the lookup then runs on a
                    // background thread and writes advertisingId directly when it finishes.
                    task.execute();

                    // Fetch App Version
                    try {
                        PackageManager manager = coronaContext.getPackageManager();
                        PackageInfo info = manager.getPackageInfo(coronaContext.getPackageName(), 0);
                        // versionName may be null, and a null would later appear as the text
                        // "null" in the Device-Info header, because it is formatted with %s.
                        appVersion = info.versionName;
                    } catch (Exception e) {
                    }

                    // Fetch App Label
                    PackageManager packageManager = coronaContext.getApplicationContext().getPackageManager();
                    ApplicationInfo applicationInfo = null;
                    CharSequence applicationName = null;
                    try {
                        applicationInfo = packageManager.getApplicationInfo(coronaContext.getPackageName(), 0);
                    } catch (final PackageManager.NameNotFoundException e) {
                    }

                    // If the package lookup failed, appLabel stays "unknown".
                    if (applicationInfo != null) {
                        applicationName = packageManager.getApplicationLabel(applicationInfo);
                        if (applicationName != null) {
                            appLabel = applicationName.toString();
                        }
                    }

                    // Fetch Android ID
                    try {
                        androidId = Settings.Secure.getString(coronaContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                    } catch (Exception e) {
                    }
                }
            };
            // Only posts the work, so the fields are filled later on the UI thread and are not yet
            // set when this method returns.
            coronaActivity.runOnUiThread(runnableActivity);
        }
    }

    /**
     * Rejects a null plugin name, version or event type, then queues the report onto the Corona
     * runtime thread, where Lua may be touched. It always returns 0 and sends nothing when no
     * Corona activity exists. placementId is optional, and networkListener receives the
     * network.request response.
     */
    public static int sendDeviceDataToBeacon(CoronaRuntimeTaskDispatcher runtimeTaskDispatcher, final String pluginName, final String pluginVersion, final String eventType, final String placementId, final JavaFunction networkListener) {
        if (pluginName == null) {
            throw new IllegalArgumentException("Corona Beacon - Plugin name cannot be null." +
                    " This should match your plugins name, i.e. plugin.applovin");
        }

        if (pluginVersion == null) {
            throw new IllegalArgumentException("Corona Beacon - Plugin version cannot be null." +
                    " This should match your plugins version number, i.e. 1.0");
        }

        if (eventType == null) {
            throw new IllegalArgumentException("Corona Beacon - eventType cannot be null." +
                    " This should be one of the following strings: request, impression or delivery");
        }

        final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
        if (coronaActivity != null) {
            runtimeTaskDispatcher.send(new CoronaRuntimeTask() {
                @Override
                public void executeUsing(CoronaRuntime runtime) {
                    try {
                        LuaState L = runtime.getLuaState();
                        final String perkBeaconApiEndpoint = "https://monetize-api.example/v1/plugin-beacon.json";

                        if (coronaActivity != null) {
                            final Context coronaContext = CoronaEnvironment.getApplicationContext();

                            /*----------------------
                             * Device Info
                             *----------------------*/
                            String deviceInfo = "";

                            // Reads display.pixelWidth and display.pixelHeight from Lua,
                            // truncating the doubles to int. The final pop(2) drops both the
                            // height and the display table, leaving the stack as it was.
                            L.getGlobal("display");
                            L.getField(-1, "pixelWidth");
                            int screenPixelWidth = (int) L.toNumber(-1);
                            L.pop(1);
                            L.getField(-1, "pixelHeight");
                            int screenPixelHeight = (int) L.toNumber(-1);
                            L.pop(2);

                            // Map to contain device information
                            Map<String, String> header = new HashMap<String, String>();
                            header.put("app_name", appLabel);
                            header.put("app_version", appVersion);
                            header.put("app_bundle_id", coronaContext.getPackageName());
                            header.put("device_manufacturer", Build.MANUFACTURER);
                            header.put("device_model", Build.MODEL);
                            // For example, a width of 1080 and a height of 1920 give "1080x1920".
                            header.put("device_resolution", String.format("%dx%d", screenPixelWidth, screenPixelHeight));
                            header.put("os_name", "Android");
                            // Build.VERSION.SDK is the API level as a string, such as "28", not
                            // the release name.
                            header.put("os_version", Build.VERSION.SDK);
                            header.put("android_advertising_id", advertisingId);
                            header.put("android_id", androidId);
                            header.put("sdk_version", "1.0");
                            header.put("sdk_platform", "corona");
                            header.put("name", pluginName);
                            header.put("version", pluginVersion);

                            // Appends "key=value;" for every entry, giving text such as
                            // "os_name=Android;sdk_platform=corona;".
                            for (Map.Entry<String, String> entry : header.entrySet()) {
                                String key = entry.getKey();
                                String value = entry.getValue();
                                String keyValue = String.format("%s=%s;", key, value);
                                deviceInfo += keyValue;
                            }

                            // Drops the trailing semicolon. The map always holds fourteen entries,
                            // so the string is never empty here.
                            String deviceInfoTruncated = deviceInfo.substring(0, deviceInfo.length() - 1);

                            /*----------------------
                             * Network Request
                             *----------------------*/
                            String endpoint = perkBeaconApiEndpoint + "?event=" + eventType;
                            // With eventType "request" and placementId "abc", the query becomes
                            // "?event=request&placement=abc"; without a placement only the event
                            // parameter is sent.
                            if (placementId != null) {
                                endpoint += "&placement=" + placementId;
                            }

                            // Pushes network and network.request, then the four arguments: the
                            // URL, "POST", the listener and a params table. The inner table
                            // becomes params.headers, holding Content-Type and Device-Info.
                            // call(4, 0) consumes the function and its four arguments, and pop(1)
                            // removes the network table so the stack stays balanced.
                            L.getGlobal("network");
                            L.getField(-1, "request");
                            L.pushString(endpoint);
                            L.pushString("POST");
                            L.pushJavaFunction(networkListener);
                            L.newTable();
                            L.newTable();
                            L.pushString("application/json");
                            L.setField(-2, "Content-Type");
                            L.pushString(deviceInfoTruncated);
                            L.setField(-2, "Device-Info");
                            L.setField(-2, "headers");
                            L.call(4, 0);
                            L.pop(1);
                        }

                    } catch (Exception ex) {
                        // Any Lua or lookup error is only printed, so a failed report never
                        // reaches the caller or the plugin's Lua listener.
                        ex.printStackTrace();
                    }
                }
            });
        }

        return 0;
    }
}
