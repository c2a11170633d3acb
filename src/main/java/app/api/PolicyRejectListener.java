package app.api;

import android.content.DialogInterface;

import com.ralrotec.officevpn.InstallActivity;

public class PolicyRejectListener
  implements DialogInterface.OnClickListener
{
  public final InstallActivity activity;

  public PolicyRejectListener(InstallActivity paramInstallActivity)
  {
    this.activity = paramInstallActivity;
  }

  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // Dismisses before exiting. It passes false as the last exit argument, where
    // InvalidPolicyListener passes true.
    paramDialogInterface.dismiss();
    this.activity.exit("UserPolicyReject", "", false);
  }
}
