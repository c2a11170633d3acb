/*
 * Launches the app fresh and follows it from the splash screen to the register screen. On the way
 * it checks the startup wiring: the component and its DNS setting, the initializer modules and the
 * analytics instance. All screens are closed after each test.
 */
package com.ralrotec.officevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralrotec.avpn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import plugins.sdk.android.core.Initializer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@After
	public void closeScreens() {
		AppDriver.closeAll();
	}

	/** A new device goes from the splash through the status screen to register. */
	@Test
	public void newDeviceLandsOnRegisterWithJoinDisabled() {
		OfficeVpnApplication app = (OfficeVpnApplication) RuntimeEnvironment.getApplication();
		assertNotNull(app.getComponent());
		assertFalse(app.getComponent().usesSystemDns());
		assertEquals(2, Initializer.modules.length);
		assertNotNull(FirebaseAnalytics.instance);

		SplashActivity splash = AppDriver.start(SplashActivity.class, null);
		assertEquals("Version 1.4.0", ((TextView) splash.findViewById(R.id.version)).getText().toString());
		// On the looper's clock, the navigation bar is hidden by 600 ms and the status screen is
		// started by 1200 ms.
		AppDriver.idleFor(600);
		assertTrue((splash.splashView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
		AppDriver.idleFor(600);
		Intent status = shadowOf(app).getNextStartedActivity();
		assertEquals(StatusActivity.class.getName(), status.getComponent().getClassName());

		// follow starts each screen the app opens in turn; on a new device the status screen leads
		// on to register.
		Activity shown = AppDriver.follow(AppDriver.start(StatusActivity.class, status));
		assertTrue(shown instanceof RegisterActivity);
		// Join starts disabled while both fields are empty.
		assertFalse(((RegisterActivity) shown).joinButton.isEnabled());
		// The register screen asks to become device admin through a request for a result.
		Intent admin = shadowOf(shown).getNextStartedActivityForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
	}
}
