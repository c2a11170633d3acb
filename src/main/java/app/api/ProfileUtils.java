/*
 * Static helpers for the profile preference file, JSON parsing and dialog messages. Server JSON is
 * parsed by parseJson and written key by key into an editor by applyStatusJson, applyPolicyJson
 * and applyProfileJson. The last two recurse into nested objects, so nested fields land flat in
 * one preference file. Dialogs are shown and dismissed by posting messages to the Handler from
 * createMessageHandler, which tracks the single shown dialog in the static pendingDialog.
 * resetProfile wipes the profile file and the two stored certificate files.
 */
package app.api;

import android.app.ActivityManager;
import android.app.FragmentManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ralrotec.avpn.R;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import text.util.TextBuilder;

public class ProfileUtils {
    //UI
    public static int pendingDialog;

    /**
     * Opens the private preference file named by string resource resId. Each call returns a new
     * editor, so changes must be committed on that same editor.
     */
    public static SharedPreferences.Editor getPrefsEditor(Context context, int resId) {
        return (context.getSharedPreferences(context.getString(resId), Context.MODE_PRIVATE)).edit();
    }

    public static SharedPreferences.Editor getProfileEditor(Context context) {
        return getPrefsEditor(context, R.string.profileFileName);
    }

    /**
     * Writes each top-level status key: deviceStatus as a string, and every other key as a
     * boolean. A value under another key that is neither a boolean nor a "true"/"false" string
     * makes getBoolean throw JSONException.
     */
    public static void applyStatusJson(SharedPreferences.Editor pref, String statusJson) throws JSONException {
        JSONObject status = parseJson(statusJson);
        Iterator<String> iter = status.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            if (key == null) continue;
            if (key.equals("deviceStatus"))
                pref.putString(key, status.getString(key));
            else
                pref.putBoolean(key, status.getBoolean(key));
            // Commits after every key, so keys written before a failing one stay saved.
            pref.commit();
        }
    }

    /**
     * Stores adminURL and marks the user as admin. If adminURL is missing, getString throws before
     * anything is put.
     */
    public static void storeAdminUrl(SharedPreferences.Editor pref, String adminUrlJson) throws JSONException {
        pref.putString("adminURL", parseJson(adminUrlJson).getString("adminURL"));
        pref.putBoolean("userIsAdmin", true);
        pref.commit();
    }

    /**
     * Resets pendingDialog and returns a Handler bound to the creating thread's Looper. Every
     * message must carry the FragmentManager in obj.
     */
    public static Handler createMessageHandler() {
        pendingDialog = -1;
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                FragmentManager fragmentManager = (FragmentManager) msg.obj;
                switch (msg.what) {
                    case 5: // dismiss dialog
                        int dialog = msg.arg1;
                        // A negative arg1 dismisses whichever dialog is pending, or does nothing
                        // if none is. For example, sendDismissDialog(-1, ...) with pendingDialog 3
                        // dismisses dialog 3.
                        if (dialog < 0) { // invalid dialog, try the pending one
                            if (pendingDialog >= 0)
                                dialog = pendingDialog;
                            else
                                return;
                        }
                        AvpnDialogFragment.dismissDialog(dialog, fragmentManager);
                        pendingDialog = -1;
                        break;
                    case 4: // show dialog
                        //first, remove any pending dialogs
                        if (pendingDialog >= 0)
                            AvpnDialogFragment.dismissDialog(pendingDialog, fragmentManager);
                        pendingDialog = msg.arg1;
                        // The text comes from the dialogMessage entry, which sendShowDialog adds
                        // only for a non-null message; otherwise null is passed.
                        if (msg.getData() != null && msg.getData().getString("dialogMessage") != null)
                            AvpnDialogFragment.showDialog(pendingDialog, fragmentManager, msg.getData().getString("dialogMessage"));
                        else
                            AvpnDialogFragment.showDialog(pendingDialog, fragmentManager, null);
                        break;
                }
            }
        };
    }

    /**
     * Casts the first JSON value to an object. Input whose top value is an array or a literal
     * therefore throws ClassCastException, not JSONException.
     */
    public static JSONObject parseJson(String jsonString) throws JSONException {
        JSONTokener tk = new JSONTokener(jsonString);
        return (JSONObject) tk.nextValue();
    }

    /**
     * Posts a dismiss request (what 5) carrying the dialog id in arg1 and the FragmentManager in
     * obj.
     */
    public static void sendDismissDialog(int dialog, FragmentManager fragmentManager, Handler refreshHandler) {
        Message m = Message.obtain();
        m.what = 5;
        m.arg1 = dialog;
        m.obj = fragmentManager;
        refreshHandler.sendMessage(m);
    }

    /**
     * Posts a show request (what 4). Optional text travels in the message's data bundle under
     * dialogMessage.
     */
    public static void sendShowDialog(int dialog, String message, FragmentManager fragmentManager, Handler refreshHandler) {
        Message m = Message.obtain();
        m.what = 4;
        m.arg1 = dialog;
        m.obj = fragmentManager;
        if (message != null) {
            Bundle data = new Bundle();
            data.putString("dialogMessage", message);
            m.setData(data);
        }
        refreshHandler.sendMessage(m);

    }

    /**
     * Clears every key in the profile file, deletes both certificate files named by string
     * resources, then shows a toast; Toast needs a thread with a Looper.
     */
    public static void resetProfile(Context context) {
        SharedPreferences.Editor editor = getProfileEditor(context);
        editor.clear();
        editor.commit();
        context.deleteFile(context.getString(R.string.p12FileName));
        context.deleteFile(context.getString(R.string.p7FileName));
        showToast(context, R.string.profileUninstalled);
    }

    /**
     * Flattens a policy JSON tree into prefs. Known container keys recurse, list keys become
     * string sets, numeric limits become ints, and any other key is stored as a string. For
     * example, {"policy":{"minUC":1}} stores policy=true and minUC=1. All levels share one
     * namespace, so a repeated name keeps the value written last.
     */
    public static void applyPolicyJson(SharedPreferences.Editor prefs, JSONObject profile) throws JSONException {
        Iterator<String> iter = profile.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            if (key == null) continue; // ignore null keys
            if (key.equals("profile") || key.equals("vpn") || key.equals("credentials") ||
                    key.equals("certEnroll") || key.equals("subject") || key.equals("routes") || key.equals("androidPassword") || key.equals("deviceEncryption")) {
                applyPolicyJson(prefs, profile.getJSONObject(key));
            } else if (key.equals("policy")) {
                prefs.putBoolean("policy", true);
                applyPolicyJson(prefs, profile.getJSONObject(key));
            } else if (key.equals("dnsSuffixes") || key.equals("includes") || key.equals("excludes")) {
                // Duplicate array entries collapse into one, and order is not kept.
                JSONArray streams = profile.getJSONArray(key);
                HashSet<String> streamSet = new HashSet<String>(streams.length());
                for (int j = 0; j < streams.length(); j++)
                    streamSet.add(streams.getString(j));
                prefs.putStringSet(key, streamSet);
            } else if (key.equals("keySize") || key.equals("minNumeric") || key.equals("minAlpha") || key.equals("minNonLetters") || key.equals("minLC") ||
                    key.equals("minUC") || key.equals("minSymbols") || key.equals("maxLockTimeoutMS")) {
                int value = profile.getInt(key);
                prefs.putInt(key, value);
            } else if (key.equals("required")) {
                boolean value = profile.getBoolean(key);
                prefs.putBoolean(key, value);
            } else if (key.equals("quality")) {
                // A quality string outside the listed names writes nothing, leaving any earlier
                // stored value.
                String value = profile.getString(key);
                // map the 'quality' attribute to DPM's password quality
                if (value.equals("UNSPECIFIED"))
                    prefs.putInt(key, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                else if (value.equals("BIOMETRIC_WEAK"))
                    prefs.putInt(key, DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK);
                else if (value.equals("SOMETHING"))
                    prefs.putInt(key, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
                else if (value.equals("NUMERIC"))
                    prefs.putInt(key, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
                else if (value.equals("ALPHABETIC"))
                    prefs.putInt(key, DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC);
                else if (value.equals("ALPHANUMERIC"))
                    prefs.putInt(key, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
                else if (value.equals("COMPLEX"))
                    prefs.putInt(key, DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
            } else
                prefs.putString(key, profile.getString(key));
            // Commits after each key, including after a recursive call returns, so a JSONException
            // partway through keeps the keys already written.
            prefs.commit();
        }
    }

    /**
     * Stores profile fields as strings and recurses into profileStatus with the same date format.
     * deviceCaps decides whether the admin data is kept. lastUpdate and lastFetch also get a
     * parsed millisecond copy under key plus "Millis".
     */
    public static void applyProfileJson(SharedPreferences.Editor prefs, JSONObject profile, String saveFormat) throws JSONException {
        Iterator<String> iter = profile.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            if (key == null)
                continue; // ignore null keys
            if (key.equals("profileStatus"))
                applyProfileJson(prefs, profile.getJSONObject(key), saveFormat);
            else if (key.equals("deviceCaps")) {
                JSONArray deviceCapsArray = profile.getJSONArray(key);
                // An empty deviceCaps array changes nothing, so earlier caps and admin data stay.
                if (deviceCapsArray.length() > 0) {
                    HashSet<String> deviceCaps = new HashSet<String>(deviceCapsArray.length());
                    for (int i = 0; i < deviceCapsArray.length(); i++) {
                        deviceCaps.add(deviceCapsArray.getString(i));
                    }
                    // With admin in the caps, only the getAdminURL flag is set here; the URL
                    // itself is written by storeAdminUrl.
                    if (deviceCaps.contains("admin")) {
                        prefs.putBoolean("getAdminURL", true);
                    } else {
                        //if this device is not an admin, remove the admin URL and isAdmin flag
                        prefs.remove("adminURL");
                        prefs.remove("userIsAdmin");
                        prefs.commit();
                    }
                    prefs.putStringSet(key, deviceCaps);
                }
            } else {
                prefs.putString(key, profile.getString(key));
                // The date is parsed with saveFormat in UTC. A value ten seconds after the Unix
                // epoch gives lastUpdateMillis 10000. On a parse failure the exception is logged
                // and only the string copy is kept.
                if (key.equals("lastUpdate") || key.equals("lastFetch")) {
                    try {
                        SimpleDateFormat inputFormat = new SimpleDateFormat(saveFormat);
                        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        prefs.putLong(key + "Millis", inputFormat.parse(profile.getString(key)).getTime());
                    } catch (Exception e) {
                        logException("v", e);
                    }
                }
            }
        }
        prefs.commit();
    }

    /**
     * Logs the exception, each of its frames, and then one level of cause with its frames; deeper
     * causes are not walked.
     */
    public static void logException(String tag, Exception e) {
        Log.e(tag, e.toString());
        StackTraceElement[] stack = e.getStackTrace();
        for (StackTraceElement element : stack) {
            Log.e(tag, TextBuilder.newBuilder("\tat ").append(element.toString()).toString());
        }
        if (e.getCause() != null) {
            Log.e(tag, TextBuilder.newBuilder("Caused by: ").append(e.getCause().toString()).toString());
            StackTraceElement[] cstack = e.getCause().getStackTrace();
            for (StackTraceElement causeElement : cstack) {
                Log.e(tag, TextBuilder.newBuilder("\tat ").append(causeElement.toString()).toString());
            }
        }
    }

    public static SharedPreferences getPrefs(Context context, int resId) {
        return (context.getSharedPreferences(context.getString(resId),
                Context.MODE_PRIVATE));
    }

    public static void applyProfileString(SharedPreferences.Editor prefs, String profileString) throws JSONException {
        applyPolicyJson(prefs, parseJson(profileString));
    }

    public static SharedPreferences getProfilePrefs(Context context) {
        return getPrefs(context, R.string.profileFileName);
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * checks if the vpn is currently running
     *
     * @return true if running
     */
    public static boolean isVpnServiceRunning(Context context) {
        // Looks for the VPN service by its fully qualified class name among the running services
        // the system reports, and logs the result either way.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.ralrotec.officevpn.VPNService".equals(service.service.getClassName())) {
                Log.d("v", "VPNService is running");
                return true;
            }
        }
        Log.d("v", "VPNService is not running");
        return false;
    }
}
