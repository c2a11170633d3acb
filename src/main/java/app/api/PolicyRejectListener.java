package app.api;

import android.content.DialogInterface;

import com.ralrotec.officevpn.InstallActivity;

public class PolicyRejectListener
  implements DialogInterface.OnClickListener
{
  public final InstallActivity activity;

  public PolicyRejectListener(InstallActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    // Dismisses before exiting. It passes false as the last exit argument, where
    // InvalidPolicyListener passes true.
    dialog.dismiss();
    this.activity.exit("UserPolicyReject", "", false);
  }
}
