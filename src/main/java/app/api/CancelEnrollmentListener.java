/*
 * Cancels an enrollment in progress from a dialog button. It marks loader 1 as cancelled, wipes
 * the profile prefs, deletes the stored p12 and p7 files, then dismisses and shows a toast. Loader
 * 1 must exist and must be a ServerRequestLoader, or the cast fails.
 */
package app.api;

import android.content.DialogInterface;

import com.ralrotec.avpn.R;
import com.ralrotec.officevpn.RegisterActivity;

public class CancelEnrollmentListener
  implements DialogInterface.OnClickListener
{
  public final RegisterActivity activity;

  public CancelEnrollmentListener(RegisterActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    ((ServerRequestLoader)this.activity.getLoaderManager().getLoader(1)).cancelled = true;
    ProfileUtils.getProfileEditor(this.activity.getApplication()).clear().commit();
    this.activity.deleteFile(this.activity.getString(R.string.p12FileName));
    this.activity.deleteFile(this.activity.getString(R.string.p7FileName));
    dialog.dismiss();
    ProfileUtils.showToast(this.activity.getApplication(), R.string.enrollmentCancelled);
  }
}
