// Device stand-in: Robolectric's host lacks the system's Up navigation (Activity.navigateUpTo
// answers false and does nothing). Here it does what the system does for a parent in the same
// task: brings the parent up, clearing what is above it, and finishes this activity.
package devicestubs;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class UpNavigationShadow extends ShadowActivity {
	@RealObject
	public Activity activity;

	@Implementation
	protected boolean navigateUpTo(Intent upIntent) {
		activity.startActivity(new Intent(upIntent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		activity.finish();
		return true;
	}
}
