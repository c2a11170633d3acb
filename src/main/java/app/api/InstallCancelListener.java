/*
 * A dialog button handler that calls enforcePolicies on InstallActivity for any button. It does
 * not dismiss the dialog itself.
 */
package app.api;

import android.content.DialogInterface;

import com.ralrotec.officevpn.InstallActivity;

public class InstallCancelListener implements DialogInterface.OnClickListener {
    public final InstallActivity activity;

    public InstallCancelListener(InstallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.enforcePolicies();
    }
}
