/*
 * Turns the registration server response into the next step. A non-null response clears the static
 * request state. If suggestNewTime is set, it arms and shows a dialog that opens the system date
 * settings. It then either moves to the install screen or shows one of the enroll-failed dialogs,
 * numbered 10 to 13. Loader creation and reset are delegated to ServerRequestLoader.
 */
package app.api;

import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.ralrotec.avpn.R;
import com.ralrotec.officevpn.RegisterActivity;
import text.util.TextBuilder;

public class RegisterLoaderCallbacks implements LoaderManager.LoaderCallbacks<Object>
{
	public final RegisterActivity activity;

	public void onLoadFinished(Loader<Object> loader, Object dataObj)
	{
		if (dataObj != null) {
			ServerRequestLoader.lastRequestType = -1;
			ServerRequestLoader.pendingExtras = null;
		} else {
			Log.e(RegisterActivity.TAG, TextBuilder.newBuilder("Got null response from loadInBackground for ").append(ServerRequestLoader.requestNameFor(loader.getId())).toString());
			return;
		}

		Bundle data = (Bundle) dataObj;
		// Handling continues after this dialog is queued, so a failure dialog from below may be
		// queued as well.
		if (data.getBoolean("suggestNewTime")) {

			AvpnDialogFragment.setPositiveButton(3, R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Request code 2 lets the activity recognise the return from the date settings
					// in onActivityResult.
					activity.startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 2);
				}
			});
			ProfileUtils.sendShowDialog(3, null, activity.getFragmentManager(), activity.handler);
		}

		// Transport-level failure, either a failed POST or a non-200 HTTP status, shows the
		// generic dialog 10.
		if ((data.getBoolean("POSTFailed")) || (data.getInt("httpCode") != 200)) {
			ProfileUtils.sendShowDialog(10, null, activity.getFragmentManager(), activity.handler);
		} else {
			int result = data.getInt("apiCode");
			if (result == 200) {
				// An API 200 counts as success only if a profileID has been stored. Otherwise the
				// generic dialog 10 is shown.
				if (ProfileUtils.getProfilePrefs(activity.getApplication()).contains("profileID")) {
					activity.goToInstallActivity();
				} else {
					ProfileUtils.sendShowDialog(10, null, activity.getFragmentManager(), activity.handler);
				}
			}
			else {
				// Maps the API code to a dialog: 404 gives 12, 409 gives 13, and any other code
				// gives 11. For example, apiCode 500 shows dialog 11.
				if (result == 404) {
					ProfileUtils.sendShowDialog(12, null, activity.getFragmentManager(), activity.handler);
				}
				else if (result == 409) {
					ProfileUtils.sendShowDialog(13, null, activity.getFragmentManager(), activity.handler);
				}
				else {
					ProfileUtils.sendShowDialog(11, null, activity.getFragmentManager(), activity.handler);
				}
			}
		}
	}

	public RegisterLoaderCallbacks(RegisterActivity activity)
	{
		this.activity = activity;
	}

	public Loader<Object> onCreateLoader(int requestType, Bundle extras)
	{
		return ServerRequestLoader.createLoader(requestType, extras, this.activity.getApplication());
	}

	public void onLoaderReset(Loader<Object> loader)
	{
		ServerRequestLoader.cancelLoader(loader);
	}
}
