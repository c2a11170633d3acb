package com.ralrotec.officevpn;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher would: `mvn -q test -Dtest=LaunchApp`. Prints the screen it
 * settles on and writes its screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		Activity shown = AppDriver.follow(AppDriver.start(SplashActivity.class, null));
		System.out.print(AppDriver.describe(shown));
		System.out.println("Screenshot: " + AppDriver.screenshot(shown, "screen-" + shown.getClass().getSimpleName()));
	}
}
