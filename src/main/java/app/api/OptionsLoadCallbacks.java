/*
 * Loader callbacks for the options request, which build their loaders through the activity and act
 * on the result bundle. A non-null result clears the shared pending request state and may prompt a
 * time correction. If the POST failed, it shows dialog 10 and stops; otherwise it refreshes the
 * options menu. If the HTTP code is 200 and the API code is 404, the installed profile is removed.
 */
package app.api;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;

import com.ralrotec.officevpn.StatusActivity;

import text.util.TextBuilder;

public class OptionsLoadCallbacks implements LoaderManager.LoaderCallbacks<Object> {
    public final StatusActivity activity;

    public OptionsLoadCallbacks(StatusActivity activity) {
        this.activity = activity;
    }

    @Override
    public Loader<Object> onCreateLoader(int i, Bundle bundle) {
        return activity.createApiLoader(i, bundle);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object objectResponse) {
        // A null result leaves the pending request and extras untouched and only logs the request
        // name for the loader id.
        if (objectResponse == null) {
            Log.e(StatusActivity.TAG, TextBuilder.newBuilder("Got null response from loadInBackground for ").append(ServerRequestLoader.requestNameFor(loader.getId())).toString());
            return;
        }

        ServerRequestLoader.lastRequestType = -1;
        ServerRequestLoader.pendingExtras = null;

        Bundle response = (Bundle) objectResponse;

        if (response.getBoolean("suggestNewTime")) {
            StatusActivity.suggestTime(activity);
        }

        if (response.getBoolean("POSTFailed")) {
            ProfileUtils.sendShowDialog(10, null, activity.getFragmentManager(), activity.refreshHandler);
            return;
        }

        activity.invalidateOptionsMenu();

        // Non-200 HTTP replies stop here, after the menu has already been refreshed. API codes 403
        // and 200 need no further action.
        if (response.getInt("httpCode") != 200)
            return;

        switch (response.getInt("apiCode")) {
            case 403:
                break;
            case 404:
                //uninstall
                activity.uninstallProfile();
                break;
            case 200:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
        ServerRequestLoader.cancelLoader(loader);
    }
}
