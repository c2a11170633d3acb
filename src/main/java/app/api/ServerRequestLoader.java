/*
 * Sends one HTTPS POST to the configured API URL for each loader and turns the reply into a result
 * Bundle, updating the stored profile preferences for some request types. createLoader sets the
 * numeric request type and its extras. onStartLoading forces a load, and onForceLoad then builds
 * the URL and the form body through buildRequest. loadInBackground calls doRequest and applies the
 * reply according to the type. For type 7, doRequest first broadcasts a VPN disconnect and waits
 * on connectionLock until statusReceiver sets disconnected or the loader is cancelled. The cancel,
 * reset and stop callbacks set cancelled, which doRequest checks after that wait and after writing
 * the body.
 */
package app.api;

import android.annotation.TargetApi;
import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralrotec.avpn.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequestLoader extends AsyncTaskLoader<Object> {
    /**
     * Set again by buildRequest on each forced load. It is nulled first, so a URL that fails to
     * build leaves it null, and doRequest then logs and returns null.
     */
    public URL url;
    public static final String TAG = ServerRequestLoader.class.getSimpleName();
    /**
     * Holds 1 to 7 for the names in requestNameFor. It stays -1 until createLoader sets it, and
     * getId also returns it as the loader id.
     */
    public int requestType = -1;
    /**
     * Static, so it is shared by all loaders and holds the type of the most recent non-poll
     * request made through createLoader.
     */
    public static int lastRequestType = -1;
    /**
     * createLoader sets these for every type except 3 and 4, so a status or info poll never replaces
     * the last pending request.
     */
    public static Bundle pendingExtras;
    /**
     * Supplies every key that buildRequest reads, and loadInBackground copies firstRun and result
     * from it into the returned Bundle, so it has to be set before a load runs.
     */
    public Bundle extras;
    /**
     * A fair semaphore with one permit that also serves as the monitor for wait and notify between
     * doRequest and statusReceiver; both sides synchronize on it before touching the permit.
     */
    public Semaphore connectionLock = new Semaphore(1, true);
    /**
     * Registered only while a type 7 request waits for the VPN to go down. It reacts only to a
     * status extra equal to the disconnected string resource.
     */
    public BroadcastReceiver statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                String status = "";
                if (extras != null) {
                    status = extras.getString("status");
                    if (status.equals(context
                        .getString(R.string.connectStatusDisconnected))) {
                        // Crude signaling by bouncing a lock.
                        synchronized (connectionLock) {
                            // The flag keeps a status that arrives before doRequest waits.
                            disconnected = true;
                            // A failed tryAcquire means doRequest holds the permit and is inside
                            // its wait loop, so notify wakes it; a success means no waiter holds
                            // it, so the permit is given straight back.
                            if (!connectionLock.tryAcquire()) {
                                connectionLock.notify();
                            } else {
                                connectionLock.release();
                            }
                        }
                    }
                }
            }
    };
    /**
     * Written by the main-thread callbacks and read by the background request. Nothing here sets
     * it back to false, so a loader stays cancelled once marked.
     */
    public boolean cancelled = false;
    /**
     * Reset to false just before each disconnect wait, so only a status that arrives during this
     * request ends the wait.
     */
    public boolean disconnected = false;
    /**
     * True only while loadInBackground runs, so onCancelLoad and onCanceled mark a cancel only
     * when a request is in progress.
     */
    public boolean loading = false;
    /**
     * Form-encoded POST body. Its byte length also fixes the streaming length of the connection.
     */
    public String requestBody = "";
    public String requestName = "";

    /**
     * Maps a request type to the value of the type query parameter. Any other number gives the
     * empty string, for example requestNameFor(8) returns "".
     */
    public static String requestNameFor(int requestType) {
        String name = "";
        switch (requestType) {
            case 1:
                name = "enroll";
                break;
            case 2:
                name = "profile_result";
                break;
            case 3:
                name = "get_info";
                break;
            case 4:
                name = "get_status";
                break;
            case 5:
                name = "get_profile";
                break;
            case 6:
                name = "get_admin_login";
                break;
            case 7:
                name = "unenroll";
                break;
        }
        return name;
    }

    @Override
    public int getId() {
        return requestType;
    }

    /**
     * For example, createLoader(4, extras, ctx) leaves lastRequestType and pendingExtras as they
     * were, while createLoader(5, extras, ctx) sets them to 5 and extras.
     */
    public static Loader<Object> createLoader(int requestType, Bundle extras,
        Context context) {
        ServerRequestLoader loader = new ServerRequestLoader(context);
        loader.extras = extras;
        loader.requestType = requestType;
        loader.requestName = requestNameFor(loader.requestType);

        if (requestType != 3
            && requestType != 4) {
            lastRequestType = requestType;
            pendingExtras = extras;
        }
        return loader;
    }

    /**
     * Only raises the flag, and doRequest notices it at its next check. A loader of any other
     * class fails the cast with ClassCastException.
     */
    public static void cancelLoader(Loader<Object> loader) {
        ((ServerRequestLoader) loader).cancelled = true;
    }

    public ServerRequestLoader(Context context) {
        super(context);
    }

    /**
     * Starts from the API_URL string and appends a query for the current type, encoding each value
     * as UTF-8, then sets requestBody. Every extras key read here without a null check must be
     * present. For a type outside 1 to 7, the URL stays the bare API_URL and requestBody keeps its
     * previous value.
     */
    public void buildRequest()
        throws UnsupportedEncodingException, MalformedURLException {
        String url = getContext().getString(R.string.API_URL);

        // Discard the old one because we're building a new one
        if (this.url != null) {
            this.url = null;
        }

        switch(requestType) {
            case 1:
                // mdmnetid is optional and is appended only when the extras hold it.
                url += ("?type=" + URLEncoder.encode(requestName, "UTF-8")
                    + "&username=" + URLEncoder.encode(extras
                    .getString("enrollUsername"), "UTF-8")
                    + (extras.getString("mdmnetid") != null
                    ? "&mdmnetid=" + URLEncoder.encode(extras
                    .getString("mdmnetid"), "UTF-8") : ""));
                // The password and the device details go in the POST body rather than in the query
                // string.
                requestBody = "pwd=" + URLEncoder.encode(extras
                    .getString("enrollPassword"), "UTF-8")
                    + "&deviceManufacturer=" + URLEncoder.encode(extras
                    .getString("deviceManufacturer"), "UTF-8")
                    + "&deviceModel=" + URLEncoder
                    .encode(extras.getString("deviceModel"), "UTF-8");
                break;
            // Info, profile download and admin login share one shape: device id in the query and
            // device credentials in the body.
            case 3:
            case 5:
            case 6:
                url += ("?type=" + URLEncoder.encode(requestName, "UTF-8") + "&id="
                    + URLEncoder.encode(extras.getString("deviceID"), "UTF-8"));
                requestBody = "deviceUsername=" + URLEncoder
                    .encode(extras.getString("deviceUsername"), "UTF-8")
                    + "&devicePassword=" + URLEncoder
                    .encode(extras.getString("devicePassword"), "UTF-8");
                break;
            // enrollStatus is optional and is added only when present.
            case 2:
                url += ("?type=" + URLEncoder.encode(requestName, "UTF-8") + "&id="
                    + URLEncoder.encode(extras.getString("deviceID"), "UTF-8")
                    + "&profileID=" + URLEncoder.encode(extras.getString("profileID"), "UTF-8")
                    + "&result=" + URLEncoder.encode(extras.getString("result"), "UTF-8")
                    + (extras.getString("enrollStatus") != null
                        ? "&enrollStatus="
                        + URLEncoder.encode(extras.getString("enrollStatus"), "UTF-8")
                        : ""));
                requestBody = "deviceUsername=" + URLEncoder
                    .encode(extras.getString("deviceUsername"), "UTF-8")
                    + "&devicePassword=" + URLEncoder
                    .encode(extras.getString("devicePassword"), "UTF-8");
                break;
            // The status poll sends only the device id. For example, deviceID "a b" gives API_URL
            // + "?type=get_status&id=a+b" and a zero-length body.
            case 4:
                url += ("?type=" + URLEncoder.encode(requestName, "UTF-8") + "&id="
                      + URLEncoder.encode(extras.getString("deviceID"), "UTF-8"));
                requestBody = "";
                break;
            // Unenrolling also sends the reason in the query.
            case 7:
                url += ("?type=" + URLEncoder.encode(requestName, "UTF-8")
                    + "&id=" + URLEncoder.encode(extras.getString("deviceID"), "UTF-8")
                    + "&reason=" + URLEncoder.encode(extras.getString("reason"), "UTF-8"));
                requestBody = "deviceUsername=" + URLEncoder
                    .encode(extras.getString("deviceUsername"), "UTF-8")
                    + "&devicePassword=" + URLEncoder
                    .encode(extras.getString("devicePassword"), "UTF-8");
                break;
        }
        Log.d(TAG, "Finished building request for " + requestName);
        // Throws MalformedURLException when the assembled string is not a valid URL, which leaves
        // this.url null.
        this.url = new URL(url);
    }

    /**
     * Build errors are logged and swallowed, so the background load still starts and doRequest
     * finds url null.
     */
    @Override public void onForceLoad() {
        try {
            buildRequest();
        } catch (UnsupportedEncodingException | MalformedURLException e) {
            ProfileUtils.logException(TAG, e);
        }
        super.onForceLoad();
    }

    /**
     * Every start, including a restart, sends a fresh request instead of keeping a result that was
     * already delivered.
     */
    @Override
    public void onStartLoading() {
        forceLoad();
    }

    /**
     * Returns a Bundle with type, httpCode, httpMessage, apiCode and apiMessage, plus responseBody
     * on success and suggestNewTime on clock skew. It returns null when cancelled or when there is
     * no URL.
     */
    public final Bundle doRequest() throws IOException, URISyntaxException,
        ParseException, JSONException {
        Proxy proxy = null;

        // Disconnect a running VPN before unenrolling.
        if (requestType == 7) {
            // When the VPN service is not running, unenrolling goes straight to the request.
            if (ProfileUtils.isVpnServiceRunning(getContext())) {
                Log.d(TAG, "VPN is connected, disconnecting before "
                    + requestName + " reqest");
                LocalBroadcastManager localBroadcaster = LocalBroadcastManager
                    .getInstance(getContext());
                disconnected = false;
                // The receiver is registered before the disconnect broadcast goes out, so a quick
                // status reply is not missed.
                localBroadcaster
                    .registerReceiver(statusReceiver, new IntentFilter("officeVPNstatus"));
                localBroadcaster
                    .sendBroadcast(new Intent("com.ralrotec.officevpn.VPN_DISCONNECT"));
                long startMillis;
                Log.d(TAG, "Waiting for VPN to disconnect...");
                synchronized (connectionLock) {
                    try {
                        // The permit is taken before wait() so the receiver's tryAcquire fails and
                        // it calls notify. wait() releases the monitor but keeps the permit. The
                        // timeout lets a cancel end the wait.
                        connectionLock.acquire();
                        startMillis = System.currentTimeMillis();
                        while (!disconnected && !cancelled) {
                            // Each wake-up rechecks both flags. A cancel with no status reply ends
                            // the wait within about 500 ms.
                            connectionLock.wait(500);
                        }
                        long stopMillis = System.currentTimeMillis();
                        Log.d(TAG, "...disconnect complete. Waited for "
                            + (stopMillis - startMillis) + "ms");
                    } catch (InterruptedException e) {
                        ProfileUtils.logException(TAG, e);
                    } finally {
                        connectionLock.release();
                    }
                }
                localBroadcaster.unregisterReceiver(statusReceiver);
                // An interrupt also leaves the wait loop, and in that case the request goes ahead
                // unless cancelled is set.
                if (cancelled) {
                    Log.e(TAG, "We've been cancelled/reset, time to bail");
                    return null;
                }
            }
        }

        Context context = getContext();
        // Asks the default ProxySelector about the API URL and takes the first entry. Only a
        // non-direct proxy with a host name and a positive port produces proxyObj, which is
        // rebuilt as an HTTP proxy with an unresolved address so that the host is not looked up
        // locally.
        ProxySelector proxySelector = ProxySelector.getDefault();
        List<Proxy> proxies = proxySelector.select(new URI(context.getString(R.string.API_URL)));
        String proxyHost = "";
        int proxyPort = -1;
        if (proxies != null) {
            proxy = proxies.get(0);
            if ((proxy != null) && (proxy != Proxy.NO_PROXY) &&
                (proxy.type() != Proxy.Type.DIRECT)) {
                proxyHost = ((InetSocketAddress) proxy.address()).getHostName();
                proxyPort = ((InetSocketAddress) proxy.address()).getPort();
            }
        }
        Proxy proxyObj = null;
        if (!proxyHost.equals("") && proxyPort > 0) {
            proxyObj = new Proxy(Proxy.Type.HTTP,
                InetSocketAddress.createUnresolved(proxyHost, proxyPort));
        }

        if (url == null) {
            Log.e(TAG, "No url to connect to, bailing");
        } else {
            HttpsURLConnection con;
            // The cast means API_URL must use https. Any other scheme throws ClassCastException,
            // which reaches the generic catch in loadInBackground.
            con = proxyObj != null
                ? (HttpsURLConnection) url.openConnection(proxyObj)
                : (HttpsURLConnection) url.openConnection();
            if (con == null) {
                Log.e(TAG, "Unable to get a connection to " + url.getHost() + ", bailing");
            }
            con.setDoOutput(true);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The UserAgent resource is a format string that takes the app version first and then
            // the Android release.
            String userAgent = String.format(getContext()
                .getString(R.string.UserAgent),
                getContext().getString(R.string.app_version), Build.VERSION.RELEASE);
            con.setRequestProperty("User-Agent", userAgent);
            // Both this and the write below use getBytes() with the default charset, so the
            // declared length matches the bytes sent.
            con.setFixedLengthStreamingMode(requestBody.getBytes().length);

            // Status, unenroll, profile result and info requests ask the server to close the
            // connection after replying, but only when no proxy is used.
            if ((requestType == 4
                || requestType == 7
                || requestType == 2
                || requestType == 3)
                && (proxyObj == null || proxyObj == Proxy.NO_PROXY)) {
                con.setRequestProperty("Connection", "close");
            }

            Log.d(TAG, "Writing to POST for " + requestName);
            BufferedOutputStream wr = new BufferedOutputStream(con.getOutputStream());
            wr.write(requestBody.getBytes());
            // Closing the stream completes the fixed-length body.
            wr.close();

            // The request has already been sent at this point, but the reply is not read.
            // Returning null makes loadInBackground report a failed POST.
            if (cancelled) {
                Log.e(TAG, "We've been cancelled/reset, time to bail");
                con.disconnect();
                return null;
            }

            Log.d(TAG, "Finished writing");
            Bundle results = new Bundle();
            results.putInt("type", requestType);

            // The US locale keeps the day and month names in English whatever the device locale
            // is.
            SimpleDateFormat format = new SimpleDateFormat("EE, dd MMM yyyy HH:mm:ss zzz",
                Locale.US);
            Long serverTimeMillis;
            Long clientTimeMillis;

            // The server's Date header is compared with the device clock. For example, a device
            // clock 10 minutes ahead sets suggestNewTime whenever clientServerTimeOffsetMillis is
            // below 600000.
            Map<String, List<String>> headerFields = con.getHeaderFields();
            if (headerFields != null) {
                serverTimeMillis = format.parse(headerFields
                    .get("Date")
                    .get(0)).getTime();
                clientTimeMillis = (System.currentTimeMillis());
                int serverTimeOffset = context.getResources()
                    .getInteger(R.integer.clientServerTimeOffsetMillis);

                if (Math.abs(clientTimeMillis - serverTimeMillis) > serverTimeOffset) {
                    results.putBoolean("suggestNewTime", true);
                }
            }

            // Now let's check the response
            int responseCode = con.getResponseCode();
            results.putInt("httpCode", responseCode);
            results.putString("httpMessage", con.getResponseMessage());
            // For 4xx and 5xx responses getInputStream throws IOException. The caller then drops
            // this bundle and reports a failed POST.
            InputStream resIS = con.getInputStream();
            BufferedReader resIR = new BufferedReader(new InputStreamReader(resIS, "UTF-8"));
            String responseBody = "";
            // The lines are joined with no separator, so the line breaks in the reply are dropped.
            for (String line; (line = resIR.readLine()) != null;) {
                responseBody += line;
            }
            // Any body containing the text "error" must be JSON, or a JSONException is thrown. One
            // with an error object must give error.code and error.message. Only non-error bodies
            // are kept as responseBody.
            JSONObject responseJSON = responseBody.contains("error") ? new JSONObject(responseBody) : null;
            // A body that contains the word "error" but has no error object, such as {"status":"no
            // error"}, still counts as API 200.
            if (responseJSON != null && responseJSON.optJSONObject("error") != null) {
                results.putInt("apiCode", responseJSON.getJSONObject("error").getInt("code"));
                results.putString("apiMessage", responseJSON.getJSONObject("error")
                    .getString("message"));
            } else {
                results.putInt("apiCode", 200);
                results.putString("apiMessage", "OK");
                results.putString("responseBody", responseBody);
            }

            // Free up our resource
            con.disconnect();

            Log.d(TAG, "Request " + requestNameFor(requestType) + " got:\n"
                + "    HTTP " + results.getInt("httpCode") + " "
                + results.getString("httpMessage") + "\n"
                + "    API  " + results.getInt("apiCode") + " "
                + results.getString("apiMessage"));

            return results;
        }
        // Reached only when url is null.
        return null;
    }

    /**
     * Runs on a worker thread, and the outcome is always a Bundle: an empty one is created when
     * nothing else was produced, and firstRun and postedResult from extras are added to it.
     */
    @Override
    public Object loadInBackground() {
        Bundle results = null;

        loading = true;

        try {
            // Catch ourselves in case something managed to cancel us before we booted up
            if (cancelled) {
                return null;
            }
            results = doRequest();

            if (results != null) {
                int httpCode = results.getInt("httpCode");
                int apiCode = results.getInt("apiCode");
                String responseBody = results.getString("responseBody");
                switch (requestType) {
                        case 1:
                            // A successful enrolment clears all profile preferences and deletes
                            // the stored p12 and p7 files before applying the new profile. A
                            // profile without maxLockTimeoutMS gets 0.
                            if (httpCode == 200 && apiCode == 200) {
                                // Clean up any old data
                                Context context = getContext();
                                SharedPreferences.Editor prefs = ProfileUtils.getProfileEditor(context);
                                prefs.clear();
                                prefs.commit();
                                context.deleteFile(context.getString(R.string.p12FileName));
                                context.deleteFile(context.getString(R.string.p7FileName));
                                ProfileUtils
                                    .applyProfileString(prefs, results.getString("responseBody"));
                                if (!results.getString("responseBody")
                                    .contains("maxLockTimeoutMS")) {
                                    prefs.putInt("maxLockTimeoutMS", 0); //milliseconds
                                    prefs.commit();
                                }
                            }
                            break;
                        case 3:
                            // profileUpdate compares the stored values. For example,
                            // lastUpdateMillis 2000 against lastFetchMillis 1000 gives true, and
                            // so does a stored updateFailed whatever the times are.
                            if (httpCode == 200 && apiCode == 200) {
                                SharedPreferences prefs = ProfileUtils.getProfilePrefs(getContext());
                                SharedPreferences.Editor editor = prefs.edit();
                                ProfileUtils
                                    .applyProfileJson(editor,
                                        ProfileUtils.parseJson(responseBody),
                                        getContext().getString(R.string.dateFormat));

                                // Mark if we have an update
                                if (prefs.getLong("lastUpdateMillis", 0L)
                                    > prefs.getLong("lastFetchMillis", 0L)
                                    || prefs.getBoolean("updateFailed", false)) {
                                    editor.putBoolean("profileUpdate", true);
                                } else {
                                    editor.putBoolean("profileUpdate", false);
                                }
                                editor.commit();
                            }
                            break;
                        case 4:
                            if (httpCode == 200 && apiCode == 200) {
                                ProfileUtils.applyStatusJson(
                                    ProfileUtils.getProfileEditor(getContext()), responseBody);
                            }
                            break;
                        // Only HTTP 200 matters here. API 200 stores the admin URL, 404 keeps
                        // everything, and any other code, such as 403, removes adminURL and
                        // userIsAdmin and commits.
                        case 6: {
                            SharedPreferences.Editor prefs = ProfileUtils
                                .getProfileEditor(getContext());
                            boolean changed = false;
                            if (httpCode == 200) {
                                switch (apiCode) {
                                    case 200:
                                        ProfileUtils.storeAdminUrl(prefs, responseBody);
                                        break;
                                    case 404:
                                        break;
                                    default:
                                        prefs.remove("adminURL");
                                        prefs.remove("userIsAdmin");
                                        changed = true;
                                        break;
                                }
                            }
                            if (changed) {
                                prefs.commit();
                            }
                            break;
                        }
                        case 5:
                            // The downloaded profile goes into the separate temporary preferences,
                            // with the whole body kept as updatedProfile. The main profile only
                            // gets profileUpdateDownloaded.
                            if (httpCode == 200 && apiCode == 200) {
                                SharedPreferences.Editor prefs = ProfileUtils.getPrefs(getContext(),
                                    R.string.tempProfileName).edit();
                                ProfileUtils.applyProfileString(prefs, responseBody);
                                // Also store the updated profile as a whole
                                prefs.putString("updatedProfile", responseBody);
                                if (!responseBody.contains("maxLockTimeoutMS")) {
                                    prefs.putInt("maxLockTimeoutMS", 0); //milliseconds
                                }
                                SharedPreferences.Editor profileEditor = ProfileUtils
                                    .getProfileEditor(getContext());
                                profileEditor.putBoolean("profileUpdateDownloaded", true);
                                profileEditor.commit();
                                prefs.commit();
                            }
                            break;
                }
            } else {
                // A null from doRequest, caused by a cancel or a missing URL, is reported as a
                // failed POST.
                results = new Bundle();
                results.putBoolean("POSTFailed", true);
            }
        } catch(SSLHandshakeException e) {
            // A handshake failure sets suggestNewTime, the same flag the clock comparison sets,
            // alongside POSTFailed.
            results = new Bundle();
            results.putBoolean("suggestNewTime", true);
            results.putBoolean("POSTFailed", true);
            ProfileUtils.logException(TAG, e);
        } catch (IOException | URISyntaxException | ParseException e) {
            // A request that fails or gets an HTTP error response counts as a failed POST.
            results = new Bundle();
            results.putBoolean("POSTFailed", true);
            ProfileUtils.logException(TAG, e);
        } catch(Exception e) {
            // JSON and runtime errors are only logged. results stays null, or stays as the
            // doRequest Bundle when the failure happened during the per-type handling above.
            ProfileUtils.logException(TAG, e);
        }

        loading = false;

        Log.d(TAG, "Returning from loadInBackground");
        if (results == null) {
            results = new Bundle();
        }
        results.putBoolean("firstRun", extras.getBoolean("firstRun"));
        results.putString("postedResult", extras.getString("result"));
        return results;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public boolean onCancelLoad() {
        // The flag is set only while a request runs, and then AsyncTaskLoader's own cancel
        // proceeds.
        if (loading) {
            cancelled = true;
        }
        return super.onCancelLoad();
    }

    @Override
    public void onCanceled(Object data) {
        if (loading) {
            cancelled = true;
        }
        super.onCanceled(data);
    }

    @Override
    public void onReset() {
        if (loading) {
            cancelled = true;
        }
        super.onReset();
        // Set after the super call whatever the state, so any later check in a running request
        // bails.
        cancelled = true;
    }

    @Override
    public void onStopLoading() {
        // Only sets the flag. A running request stops at its next check.
        cancelled = true;
    }
}
