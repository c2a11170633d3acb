/*
 * Loader callbacks for the profile update request. Creating the loader first clears
 * updateCancelled, so any later value means the update dialog was cancelled. On API code 200, a
 * cancelled update only clears the flag. Otherwise the profile is marked unregistered, dialog 0 is
 * dismissed, and InstallActivity is started with profileUpdate before this activity finishes.
 */
package app.api;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.ralrotec.officevpn.InstallActivity;
import com.ralrotec.officevpn.StatusActivity;

import text.util.TextBuilder;

public class UpdateLoadCallbacks implements LoaderManager.LoaderCallbacks<Object> {
    public final StatusActivity activity;

    public UpdateLoadCallbacks(StatusActivity activity) {
        this.activity = activity;
    }

    @Override
    public Loader<Object> onCreateLoader(int i, Bundle bundle) {
        ProfileUtils.getProfileEditor(activity.getApplication()).remove("updateCancelled")
                .commit(); // clear updateCancelled before the update request is launched
        return activity.createApiLoader(i, bundle);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object objectResponse) {
        // A null result keeps the pending request state and only logs.
        if (objectResponse == null) {
            Log.e(StatusActivity.TAG, TextBuilder.newBuilder("Got null response from loadInBackground for ").append(ServerRequestLoader.requestNameFor(loader.getId())).toString());
            return;
        }

        ServerRequestLoader.lastRequestType = -1;
        ServerRequestLoader.pendingExtras = null;

        Bundle response = (Bundle) objectResponse;

        if (response.getBoolean("suggestNewTime"))
            StatusActivity.suggestTime(activity);

        // A failed POST shows dialog 10 and returns before the HTTP code is checked.
        if (response.getBoolean("POSTFailed")) {
            ProfileUtils.sendShowDialog(10, null, activity.getFragmentManager(), activity.refreshHandler);
            return;
        }

        if (response.getInt("httpCode") != 200)
            return;

        switch (response.getInt("apiCode")) {
            case 404:
                //uninstall
                activity.uninstallProfile();
                break;
            case 200:
                SharedPreferences updatePref = ProfileUtils.getProfilePrefs(activity.getApplication());
                SharedPreferences.Editor prefEditor = updatePref.edit();
                // If updateCancelled is present, the update is skipped; removing it lets the next
                // request start clear.
                if (updatePref.getBoolean("updateCancelled", false)) { // update dialog was cancelled
                    prefEditor.remove("updateCancelled");
                    prefEditor.commit();
                } else {
                    Intent updateIntent = new Intent(activity, InstallActivity.class);
                    updateIntent.putExtra("profileUpdate", true);
                    // registered is committed as false before the install activity starts and this
                    // activity finishes.
                    prefEditor.putBoolean("registered", false);
                    prefEditor.commit();
                    ProfileUtils.sendDismissDialog(0, activity.getFragmentManager(), activity.refreshHandler);
                    activity.startActivity(updateIntent);
                    activity.finish();
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
        ServerRequestLoader.cancelLoader(loader);
    }
}
