/*
 * When run, tells SplashActivity to open the status screen. The activity is held until then.
 */
package app.api;

import com.ralrotec.officevpn.SplashActivity;

public class SplashRunnable
  implements Runnable
{
  public final SplashActivity activity;

  public SplashRunnable(SplashActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    this.activity.openStatusActivity();
  }
}
