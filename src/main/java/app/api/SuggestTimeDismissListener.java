/*
 * Dialog button handler that discards the pending request and remembered dialog id, removes the
 * suggestingTime flag from the profile preferences, and closes the dialog.
 */
package app.api;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.ralrotec.officevpn.StatusActivity;

public class SuggestTimeDismissListener implements DialogInterface.OnClickListener {
    public final StatusActivity activity;

    public SuggestTimeDismissListener(StatusActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //clear any loader stuff
        ServerRequestLoader.lastRequestType = -1;
        ServerRequestLoader.pendingExtras = null;
        ProfileUtils.pendingDialog = -1;
        //clear suggesting time
        SharedPreferences.Editor editor = ProfileUtils.getProfileEditor(activity.getApplication());
        editor.remove("suggestingTime");
        // commit writes synchronously, so the flag is already removed when the dialog closes.
        editor.commit();
        dialog.dismiss();
    }
}
