/*
 * Loader callbacks for the device status request, which update the status screen from the profile
 * preferences. On API code 200, they work out whether servers are reachable and what the device
 * status is. They then update the labels and buttons, disconnect the VPN if the device is not
 * enabled, and finally ask the activity for the VPN state. API code 404 removes the profile
 * instead.
 */
package app.api;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralrotec.avpn.R;
import com.ralrotec.officevpn.StatusActivity;
import com.ralrotec.officevpn.VPNService;

import text.util.TextBuilder;

public class StatusLoadCallbacks implements LoaderManager.LoaderCallbacks<Object> {
    public final StatusActivity activity;

    public StatusLoadCallbacks(StatusActivity activity) {
        this.activity = activity;
    }

    @Override
    public Loader<Object> onCreateLoader(int i, Bundle bundle) {
        return activity.createApiLoader(i, bundle);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object objectResponse) {
        // A null result keeps the pending request state and only logs.
        if (objectResponse == null) {
            Log.e(StatusActivity.TAG, TextBuilder.newBuilder("Got null response from loadInBackground for ").append(ServerRequestLoader.requestNameFor(loader.getId())).toString());
            return;
        }

        //reset last request type
        ServerRequestLoader.lastRequestType = -1;
        ServerRequestLoader.pendingExtras = null;

        Bundle response = (Bundle) objectResponse;

        if (response.getBoolean("suggestNewTime"))
            StatusActivity.suggestTime(activity);

        // exit if POST failed or HTTP response wasn't OK
        if (response.getBoolean("POSTFailed") || response.getInt("httpCode") != 200)
            return;

        switch (response.getInt("apiCode")) {
            case 404:
                //uninstall
                activity.uninstallProfile();
                break;
            case 200:
                // These values are read from the profile preferences, not from the response
                // bundle.
                SharedPreferences pref = ProfileUtils.getProfilePrefs(activity.getApplication());
                boolean tunnelsEnabled = pref.getBoolean("routedModeEnabled", false);
                boolean allTunnelsDown = pref.getBoolean("allTunnelsDown", false);
                boolean allServersDown = pref.getBoolean("allServersDown", false);
                boolean p2pEnabled = pref.getBoolean("p2pEnabled", false);
                // Servers are available if routed mode is on and not all tunnels are down, if
                // routed mode is off and not all servers are down, or if p2p is on. For example,
                // routed mode on with all tunnels down and p2p off shows offline.
                boolean serversAvailable = tunnelsEnabled && !allTunnelsDown ||
                        !tunnelsEnabled && !allServersDown ||
                        p2pEnabled;
                String deviceStatus = pref.getString("deviceStatus", "");
                int statusCode = activity.mapStatusToResId(deviceStatus);

                activity.connectionStatusText.setText(serversAvailable ? R.string.online : R.string.offline);
                if (activity.deviceProgress.isShown()) activity.deviceProgress.setVisibility(View.INVISIBLE);
                // The status text is shown when it is hidden, empty or enrollPending, but not
                // while a VPN connection is in progress.
                if (!activity.deviceStatusText.isShown()
                        || activity.deviceStatusText.getText().equals("")
                        || statusCode == R.string.enrollPending)
                    if (!activity.vpnConnecting)
                        activity.deviceStatusText.setVisibility(View.VISIBLE);
                // A pending or downloaded profile update hides the status text and shows the
                // update button.
                if (pref.getBoolean("profileUpdateDownloaded", false) || pref.getBoolean("profileUpdate", false)) {
                    activity.deviceStatusText.setVisibility(View.INVISIBLE);
                    activity.profileUpdateButton.setVisibility(View.VISIBLE);
                }
                // If no VPN service is running, the status text is refreshed and made visible,
                // which undoes the hiding above.
                if (!ProfileUtils.isVpnServiceRunning(activity.getApplication())) {
                    activity.deviceStatusText.setText(statusCode);
                    activity.deviceStatusText.setVisibility(View.VISIBLE);
                }
                // Any status other than enabled sends a local disconnect broadcast, disables the
                // connect button and shows a red marker. Every such status except disabled also
                // removes the profile.
                if (statusCode != R.string.deviceStatusEnabled) {
                    Log.d(StatusActivity.TAG, "get_status got a device " + deviceStatus);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(activity, VPNService.class)
                            .setAction("com.ralrotec.officevpn.VPN_DISCONNECT"));
                    activity.connectButton.setEnabled(false);
                    activity.deviceStatusText.setText(statusCode);
                    activity.deviceStatusText.setVisibility(View.VISIBLE);
                    activity.deviceLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_red, 0, 0, 0);
                    if (statusCode != R.string.disabled) {
                        activity.uninstallProfile();
                    }
                } else if (!ProfileUtils.isVpnServiceRunning(activity.getApplication())) { // if device is enabled, and the VPNService isn't running, make sure we can reconnect
                    activity.deviceLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_green, 0, 0, 0);
                    activity.connectButton.setEnabled(true);
                }
                // On a first-run request, taken from the loader's own extras, the network spinner
                // is hidden and the connection text is revealed.
                ServerRequestLoader lLoader = (ServerRequestLoader) loader;
                if (lLoader.extras != null && lLoader.extras.getBoolean("firstRun")) {
                    activity.networkProgress.setVisibility(View.INVISIBLE);
                    activity.connectionStatusText.setVisibility(View.VISIBLE);
                    if (!activity.vpnConnecting) activity.deviceStatusText.setVisibility(View.VISIBLE);
                }
                activity.requestVpnState();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
        ServerRequestLoader.cancelLoader(loader);
    }
}
