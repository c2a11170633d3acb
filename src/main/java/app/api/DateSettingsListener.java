/*
 * Dialog button handler that clears the loader's pending request and the remembered dialog id,
 * then opens the system date settings screen.
 */
package app.api;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.ralrotec.officevpn.StatusActivity;

public class DateSettingsListener implements DialogInterface.OnClickListener {
    public final StatusActivity activity;

    public DateSettingsListener(StatusActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //clear date change loader stuff
        ServerRequestLoader.pendingExtras = null;
        ServerRequestLoader.lastRequestType = -1;
        ProfileUtils.pendingDialog = -1;
        dialog.dismiss();
        // The dialog is dismissed first. The settings screen is started for a result with request
        // code 2, so the outcome comes back to the activity's onActivityResult.
        Intent i = new Intent(Settings.ACTION_DATE_SETTINGS);
        activity.startActivityForResult(i, 2);
    }
}
