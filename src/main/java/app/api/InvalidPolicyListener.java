package app.api;

import android.content.DialogInterface;

import com.ralrotec.officevpn.InstallActivity;

public class InvalidPolicyListener
  implements DialogInterface.OnClickListener
{
  public final InstallActivity activity;

  public InvalidPolicyListener(InstallActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    // Exits before dismissing, the reverse order of PolicyRejectListener, and passes true as the
    // last exit argument.
    this.activity.exit("InvalidPolicy", "", true);
    dialog.dismiss();
  }
}
