/*
 * Applies the results of a status request to StatusActivity's views. The activity's
 * createApiLoader creates the loader. A null response is only logged. Otherwise the static request
 * state is cleared, and a time-fix prompt may be shown. After a successful transport with API 200,
 * the screen switches between the status text and the update button according to the update prefs.
 * It also hides the first-run progress indicator once status text exists, and restarts the admin
 * loader when getAdminURL is set. API 404 uninstalls the profile.
 */
package app.api;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.ralrotec.officevpn.StatusActivity;
import text.util.TextBuilder;

public class StatusLoaderCallbacks implements LoaderManager.LoaderCallbacks<Object> {
    public final StatusActivity activity;

    public StatusLoaderCallbacks(StatusActivity activity) {
        this.activity = activity;
    }

    @Override
    public Loader<Object> onCreateLoader(int requestType, Bundle extras) {
        return this.activity.createApiLoader(requestType, extras);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object dataObj) {
        if (dataObj == null) {
            Log.e(StatusActivity.TAG, TextBuilder.newBuilder("Got null response from loadInBackground for ").append(ServerRequestLoader.requestNameFor(loader.getId())).toString());
            return;
        }
        ServerRequestLoader.lastRequestType = -1;
        ServerRequestLoader.pendingExtras = null;
        Bundle data = (Bundle) dataObj;
        // The time prompt is shown regardless of whether the request itself succeeded.
        if (data.getBoolean("suggestNewTime")) {
            StatusActivity.suggestTime(this.activity);
        }
        // A failed POST or a non-200 HTTP status leaves every view unchanged.
        if ((!data.getBoolean("POSTFailed")) && (data.getInt("httpCode") == 200)) {
            int apiCode = data.getInt("apiCode");
            // API code 404 triggers uninstall; any other code but 200 changes nothing.
            if (apiCode == 404) {
                this.activity.uninstallProfile();
            } else if (apiCode == 200) {
                boolean profileIsUpdating = ProfileUtils.getProfilePrefs(this.activity.getApplication()).getBoolean("profileUpdate", false);

                boolean downloaded = ProfileUtils.getProfilePrefs(this.activity.getApplication()).getBoolean("profileUpdateDownloaded", false);
                if ((profileIsUpdating) || (downloaded)) {
                    // A pending or downloaded update swaps the status text for the update button.
                    this.activity.deviceStatusText.setVisibility(View.INVISIBLE);
                    this.activity.profileUpdateButton.setVisibility(View.VISIBLE);
                } else {
                    // The status text is not shown again while a VPN connection is in progress.
                    if (!this.activity.vpnConnecting) {
                        this.activity.deviceStatusText.setVisibility(View.VISIBLE);
                    }
                    this.activity.profileUpdateButton.setVisibility(View.INVISIBLE);
                }
                // The cast requires every loader given to this class to be a ServerRequestLoader.
                Bundle extras = ((ServerRequestLoader) loader).extras;
                // The progress indicator is hidden only on a first run, while it is visible and
                // the status text is non-empty. An empty status text keeps it showing.
                if ((extras != null) && (extras.getBoolean("firstRun")) && (this.activity.deviceProgress.isShown()) && (!this.activity.deviceStatusText.getText().equals(""))) {
                    this.activity.deviceProgress.setVisibility(View.INVISIBLE);
                }
                // The getAdminURL pref triggers a new admin request after each successful status
                // check.
                if (ProfileUtils.getProfilePrefs(this.activity.getApplication()).getBoolean("getAdminURL", false)) {
                    StatusActivity.restartAdminLoader(this.activity);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
        ServerRequestLoader.cancelLoader(loader);
    }
}
