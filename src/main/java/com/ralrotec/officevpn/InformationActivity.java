/*
 * Runs the profile information screen, with close and unregister buttons and an unregister menu
 * entry. Unregistering first shows confirmation dialog 6. Its OK button shows dialog 7 and
 * restarts loader 7 with the device id, credentials and reason read from the profile preferences,
 * and InformationLoaderCallbacks handles the reply. Each resume asks for device admin rights while
 * they are missing, sends the user to RegisterActivity when the profile is absent or unregistered,
 * and restarts a request that was pending. The pending dialog id and pending request live in
 * static fields of ProfileUtils and ServerRequestLoader, which this screen saves and restores
 * across recreation.
 */
package com.ralrotec.officevpn;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.app.NavUtils;

import app.api.AvpnDialogFragment;
import app.api.InformationLoaderCallbacks;
import app.api.ProfileUtils;
import app.api.ServerRequestLoader;
import app.api.base.BaseActivity;

import com.ralrotec.avpn.R;

/**
 * The Profile Information page, allows the user to 'unregister'.
 */
public class InformationActivity extends BaseActivity {

    public static final String TAG = InformationActivity.class.getSimpleName();

    /**
     * Created in onCreate and passed to every sendShowDialog call, so dialogs can only be shown
     * after onCreate has run.
     */
    public Handler handler;

    /**
     * Maps loader ids to their callbacks. Only id 7 is registered, so restarting any other id in
     * onResume looks up a null callback.
     */
    public SparseArray<LoaderManager.LoaderCallbacks<Object>> loaderCallbacks = new SparseArray<LoaderManager.LoaderCallbacks<Object>>();

    @Override
    public void applyTheme() {
        findViewById(R.id.close).setBackgroundColor(resolveColor(R.color.label_dark_background));
        findViewById(R.id.unregister).setBackgroundColor(resolveColor(R.color.label_dark_background));
    }

    /**
     * Ask to make sure the user really wants to unregister.
     */
    public final void confirmUnregister(final String reason) {
        AvpnDialogFragment.setPositiveButton(6, R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ProfileUtils.sendShowDialog(7, null, getFragmentManager(), handler);
                        final SharedPreferences prefs = ProfileUtils.getProfilePrefs(getApplication());

                        Bundle mBundle = new Bundle();
                        mBundle.putString("deviceID", prefs.getString("id",""));
                        mBundle.putString("deviceUsername", prefs.getString("deviceUsername",""));
                        mBundle.putString("devicePassword", prefs.getString("devicePassword",""));
                        // A "reason" already stored in the preferences wins, and the argument is
                        // only the fallback. With nothing stored, "UserRequest" is sent.
                        mBundle.putString("reason", prefs.getString("reason", reason));

                        // restartLoader drops any earlier loader with id 7, so pressing OK again
                        // sends a new request rather than reusing the old result.
                        getLoaderManager().restartLoader(7, mBundle, loaderCallbacks.get(7));

                    }
                }
        );
        ProfileUtils.sendShowDialog(6, null, getFragmentManager(), handler);
    }

    public final void resetRegistration() {
        // Clears the shared pending-request state so the check in onResume does not restart a
        // stale request before registration.
        ServerRequestLoader.lastRequestType = -1;
        ServerRequestLoader.pendingExtras = null;
        startActivity(new Intent(this, RegisterActivity.class));
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Leave the page when the device admin request was cancelled
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            // Request code 1 matches the device admin prompt started in onResume, and other
            // results are ignored.
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.unregister:
                confirmUnregister("UserRequest");
                return true;
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (upIntent != null) {
                    NavUtils.navigateUpTo(this, upIntent);
                } else {
                    // Reached only when the manifest declares no parent for this activity.
                    throw new IllegalArgumentException("Activity " + InformationActivity.class.getSimpleName()
                            + " does not have a parent activity name specified. (Did you forget to add the android.support.PARENT_ACTIVITY <meta-data>  element in your manifest?)");
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void setClickListeners() {
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.unregister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmUnregister("UserRequest");
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.information_preferences);

        handler = ProfileUtils.createMessageHandler();
        loaderCallbacks.put(7, new InformationLoaderCallbacks(this));
        getLoaderManager();
        setClickListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.info_page_unregister, menu);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        final SharedPreferences prefs = ProfileUtils.getProfilePrefs(getApplication());

        final DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Runs on every resume while admin is inactive, so the prompt comes back until the user
        // grants it. Cancelling finishes the screen through onActivityResult.
        if (!dpm.isAdminActive(new ComponentName(this, OfficeVpnDeviceAdmin.class))) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, OfficeVpnDeviceAdmin.class));
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    getString(R.string.add_admin_extra_app_text));
            startActivityForResult(intent, 1);
        }
        // A missing profileID or a false "registered" flag sends the user to registration, even if
        // the admin prompt above was also started.
        if (!prefs.contains("profileID") || !prefs.getBoolean("registered", false)) {
            resetRegistration();
        }

        // Only positive request ids are restarted here. The id and extras come from
        // onRestoreInstanceState or from a request still pending in the shared fields.
        if (ServerRequestLoader.lastRequestType > 0 && ServerRequestLoader.pendingExtras != null) {
            getLoaderManager().restartLoader(ServerRequestLoader.lastRequestType, ServerRequestLoader.pendingExtras, loaderCallbacks.get(ServerRequestLoader.lastRequestType));
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        getFragmentManager();
        // A dialog id of -1 means no dialog was pending, so only ids of 0 or more are restored
        // into ProfileUtils.
        if (savedInstanceState.getInt("dialogId") > -1) {
            ProfileUtils.pendingDialog = savedInstanceState.getInt("dialogId");
        }
        // Restores the request only when both the id and its arguments were saved, which mirrors
        // the condition in onSaveInstanceState.
        if (savedInstanceState.getInt("runningRequest") > 0 && savedInstanceState.getBundle("runningArguments") != null) {
            ServerRequestLoader.lastRequestType = savedInstanceState.getInt("runningRequest");
            ServerRequestLoader.pendingExtras = savedInstanceState.getBundle("runningArguments");
        }
        // Uses the timestamp saved in onSaveInstanceState to measure, for the log only, how long
        // the save and restore took.
        long restoreTime = System.currentTimeMillis() - savedInstanceState.getLong("System.currentTimeMillis()");
        Log.d(TAG, "onRestoreInstanceState - took " + restoreTime + "ms");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("System.currentTimeMillis()", System.currentTimeMillis());
        // Always saved, including -1, so a restore can tell that no dialog was pending.
        outState.putInt("dialogId", ProfileUtils.pendingDialog);
        if (ProfileUtils.pendingDialog > -1) {
            Log.d(TAG, "Saving AvpnDialogFragment id \"" + AvpnDialogFragment.dialogTags[ProfileUtils.pendingDialog] + "\" to be restored");
        }
        // Saves the running request so it can be restarted after recreation, and marks the current
        // loader as cancelled so the old instance's result is set aside.
        if (ServerRequestLoader.lastRequestType > -1 && ServerRequestLoader.pendingExtras != null) {
            Log.d(TAG, "Saving APIRequest id \"" + ServerRequestLoader.requestNameFor(ServerRequestLoader.lastRequestType) + "\" to be restarted");
            outState.putInt("runningRequest", ServerRequestLoader.lastRequestType);
            outState.putBundle("runningArguments", ServerRequestLoader.pendingExtras);
            ((ServerRequestLoader) getLoaderManager().getLoader(ServerRequestLoader.lastRequestType)).cancelled = true;
        }
        super.onSaveInstanceState(outState);
    }
}
