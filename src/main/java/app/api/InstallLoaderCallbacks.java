/*
 * Runs the profile-install request for InstallActivity and acts on its result. onCreateLoader
 * clears the installCancelled pref. When the extras ask for a profile result, it arms dialog 8
 * with a Cancel button and shows it. That Cancel handler sets installCancelled, and onLoadFinished
 * checks the flag so that a response arriving after a cancel changes nothing. Otherwise
 * onLoadFinished classifies the response and records success or update failure in the profile
 * prefs. It then clears the temporary profile prefs and opens either the status screen or the
 * register screen.
 */
package app.api;

import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.ralrotec.avpn.R;
import com.ralrotec.officevpn.InstallActivity;
import text.util.TextBuilder;

public class InstallLoaderCallbacks implements LoaderManager.LoaderCallbacks<Object> {
    public final InstallActivity activity;

    public InstallLoaderCallbacks(InstallActivity activity) {
        this.activity = activity;
    }

    @Override
    public Loader<Object> onCreateLoader(int requestType, Bundle extras) {
        SharedPreferences.Editor editor = ProfileUtils.getProfileEditor(this.activity.getApplication());
        // Reset at the start of each request, so a cancel from an earlier attempt cannot suppress
        // this response.
        editor.putBoolean("installCancelled", false);
        editor.commit();
        if (extras.getBoolean("profileResult")) {
            // The button table is static, so this listener stays installed for later showings of
            // dialog 8 until it is replaced.
            AvpnDialogFragment.setNegativeButton(8, R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    SharedPreferences.Editor editor = ProfileUtils.getProfileEditor(InstallLoaderCallbacks.this.activity.getApplication());
                    // Committed at once, so onLoadFinished sees the cancel even if the response
                    // arrives before the branches below run.
                    editor.putBoolean("installCancelled", true);
                    editor.commit();
                    boolean canceledDuringUpdate = false;
                    // During an update, the existing registration is kept and only the update
                    // flags are cleared. Otherwise every profile pref but the cancel flag is wiped
                    // and the user returns to registration.
                    if ((InstallLoaderCallbacks.this.activity.getIntent().getExtras() != null) && (InstallLoaderCallbacks.this.activity.getIntent().getExtras().getBoolean("profileUpdate"))) {
                        canceledDuringUpdate = true;
                    }
                    if (canceledDuringUpdate) {
                        ProfileUtils.showToast(InstallLoaderCallbacks.this.activity.getApplication(), R.string.updateCancelled);
                        editor.putBoolean("registered", true);
                        editor.putBoolean("profileUpdate", false);
                        editor.putBoolean("profileUpdateDownloaded", false);
                        editor.commit();
                        InstallLoaderCallbacks.this.activity.startStatusActivity();
                    } else {
                        ProfileUtils.showToast(InstallLoaderCallbacks.this.activity.getApplication(), R.string.enrollmentCancelled);
                        // On commit, clear() wipes the existing prefs before any puts in the same
                        // edit are applied. The cancel flag is therefore put again so that it
                        // survives.
                        editor.clear();
                        editor.putBoolean("installCancelled", true);
                        editor.commit();
                        InstallLoaderCallbacks.this.activity.startRegisterActivity();
                    }
                }
            });
            // Shown only after the Cancel button is armed, because onCreateDialog reads the button
            // tables when it builds the dialog.
            ProfileUtils.sendShowDialog(8, null, this.activity.getFragmentManager(), this.activity.handler);
        }
        Loader<Object> loader = ServerRequestLoader.createLoader(requestType, extras, this.activity.getApplication());
        // With noRestartLoader, the static request state is cleared as soon as the loader is
        // created, not when it finishes.
        if (extras.getBoolean("noRestartLoader")) {
            ServerRequestLoader.lastRequestType = -1;
            ServerRequestLoader.pendingExtras = null;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object dataObj) {
        // On a null response, lastRequestType and pendingExtras are left set, unlike on the normal
        // path.
        if (dataObj == null) {
            Log.e(InstallActivity.TAG, TextBuilder.newBuilder("Got null response from loadInBackground for ").append(ServerRequestLoader.requestNameFor(loader.getId())).toString());
            return;
        }
        ServerRequestLoader.lastRequestType = -1;
        ServerRequestLoader.pendingExtras = null;
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(this.activity.getApplication());
        SharedPreferences.Editor editor = prefs.edit();
        Bundle extras = this.activity.getIntent().getExtras();
        boolean profileUpdate = false;
        if (extras != null) {
            profileUpdate = extras.getBoolean("profileUpdate");
        }
        Bundle data = (Bundle) dataObj;
        int httpCode = data.getInt("httpCode");
        int apiCode = data.getInt("apiCode");
        // A good HTTP status can still fail. For example, httpCode 200 with apiCode 409 gives
        // failed = true.
        boolean apiError = (apiCode == 404) || (apiCode == 403) || (apiCode == 409);
        boolean failed = (apiError) || (httpCode != 200);
        // After a cancel, nothing happens: no dialog change, no pref write and no navigation.
        if (!prefs.getBoolean("installCancelled", false)) {
            // A failed response is only fatal for a first enrollment, not for a profile update.
            if ((profileUpdate) || (!failed)) {
                ProfileUtils.sendDismissDialog(-1, this.activity.getFragmentManager(), this.activity.handler);
                String result = data.getString("postedResult");
                // A failed update only shows a toast. The prefs are untouched, and control still
                // reaches the temp-prefs clear and the status screen.
                if ((profileUpdate) && (failed)) {
                    Toast.makeText(this.activity.getApplication(), R.string.updateError, Toast.LENGTH_LONG).show();
                } else if ((!result.equals("")) && (result.equals(this.activity.getString(R.string.ok)))) {
                    Log.d(InstallActivity.TAG, "profile_result was confirmed");
                    editor.putBoolean("showSuccess", true);
                    editor.putBoolean("updateFailed", false);
                    long currentTime = System.currentTimeMillis();
                    editor.putLong("profileInstallTime", currentTime);
                    if (!profileUpdate) {
                        editor.putLong("joinedAt", currentTime);
                    }
                    editor.commit();
                } else if ((profileUpdate) && (!result.equals("")) && (!result.equals(this.activity.getString(R.string.ok)))) {
                    editor.putBoolean("updateFailed", true);
                    editor.commit();
                }
                ProfileUtils.getPrefs(this.activity.getApplication(), R.string.tempProfileName).edit().clear().commit();
                // The install screen finishes before the status screen starts.
                this.activity.finish();
                this.activity.startStatusActivity();
            } else {
                // Reached only for a failed first enrollment, for example profileUpdate false and
                // httpCode 500. All profile and temporary prefs are wiped before returning to
                // registration.
                Log.d(InstallActivity.TAG, TextBuilder.newBuilder("Error in profile_result response: ").append(data.toString()).toString());
                ProfileUtils.showToast(this.activity.getApplication(), R.string.updateError);
                editor.clear();
                editor.commit();
                ProfileUtils.getPrefs(this.activity.getApplication(), R.string.tempProfileName).edit().clear().commit();
                this.activity.startRegisterActivity();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
        ServerRequestLoader.cancelLoader(loader);
    }
}
