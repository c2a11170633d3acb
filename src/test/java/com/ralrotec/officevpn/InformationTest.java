/*
 * Runs a full join and install against the server, then drives the information screen. The screen
 * shows the stored profile and policy summaries, and it can go up to the status screen or close.
 * Its unregister button, once confirmed, unenrolls at the server, wipes the profile and lifts the
 * admin's screen-lock policies. The device admin receiver is also called directly to check its
 * disable warning, its marking of a changed password, and its unenrollment when the admin is
 * disabled.
 */
package com.ralrotec.officevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceFragment;

import com.ralrotec.avpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The information screen, unregistering, and the device admin receiver. */
@RunWith(RobolectricTestRunner.class)
public class InformationTest extends ServerTestBase {

	/**
	 * Summaries are CharSequences; String.valueOf makes a String so assertEquals compares text,
	 * and a null summary becomes "null" instead of throwing.
	 */
	public static String summary(PreferenceFragment fragment, String key) {
		return String.valueOf(fragment.findPreference(key).getSummary());
	}

	@Test
	public void showsTheStoredProfileAndNavigates() {
		InformationActivity info = openInformation(enrollAndInstall("bob", "secret2"));
		PreferenceFragment fragment = (PreferenceFragment) info.getFragmentManager().findFragmentById(R.id.informationFragment);
		assertEquals("bob", summary(fragment, "userName"));
		assertEquals("it-admin", summary(fragment, "adminUsername"));
		assertEquals("1.4.0", summary(fragment, "app_version"));
		assertEquals("No certificate", summary(fragment, "clientCertExpiry"));
		assertFalse(summary(fragment, "lastUpdateDate").isEmpty());
		assertFalse(summary(fragment, "joinedDate").isEmpty());
		// This account's profile carries a screen-lock policy with a five-minute timeout and no
		// encryption requirement.
		assertEquals("Required", summary(fragment, "policyScreenLock"));
		assertEquals("5 minutes", summary(fragment, "policyScreenLockTimeout"));
		assertEquals("Not required", summary(fragment, "policyDeviceEncryption"));
		assertTrue(fragment.findPreference("policyScreenLock") instanceof VPNDialogPreference);

		// Home goes up to the status screen and finishes this one.
		shadowOf(info).clickMenuItem(android.R.id.home);
		assertEquals(StatusActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		assertTrue(info.isFinishing());
		// A fresh screen started with no intent still works; its close button just finishes it.
		InformationActivity again = AppDriver.start(InformationActivity.class, null);
		again.findViewById(R.id.close).performClick();
		assertTrue(again.isFinishing());
	}

	@Test
	public void unregisterUnenrollsAndResetsTheDevice() {
		StatusActivity status = enrollAndInstall("bob", "secret2");
		// Read now so the server's unenrolled list can be checked after the profile is wiped.
		String id = profile().getString("id", null);
		InformationActivity info = openInformation(status);
		info.findViewById(R.id.unregister).performClick();
		press(awaitMessage(R.string.unregisterDialogMessage), AlertDialog.BUTTON_POSITIVE);
		// Waiting for the register screen gives the unenroll request time to finish before the
		// checks.
		awaitStarted(RegisterActivity.class);
		assertTrue(server.unenrolled.contains(id));
		assertFalse(profile().contains("profileID"));
		ComponentName admin = new ComponentName(app, OfficeVpnDeviceAdmin.class);
		// Zero quality and zero lock time show that the admin's password and lock policies were
		// lifted.
		assertEquals(0, dpm().getPasswordQuality(admin));
		assertEquals(0L, dpm().getMaximumTimeToLock(admin));
	}

	@Test
	public void deviceAdminReceiverWarnsMarksThePasswordAndUnenrollsWhenDisabled() {
		enrollAndInstall("alice", "secret1");
		OfficeVpnDeviceAdmin receiver = new OfficeVpnDeviceAdmin();
		// onDisableRequested returns the warning text shown before the admin can be disabled.
		assertEquals(app.getString(R.string.deviceAdministratorDisableWarning), receiver.onDisableRequested(app, new Intent()));

		// The flag is cleared first so that only the password-changed broadcast can set it back.
		profile().edit().putBoolean("passwordEnforced", false).commit();
		receiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED));
		assertTrue(profile().getBoolean("passwordEnforced", false));

		String id = profile().getString("id", null);
		receiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
		// Disabling the admin unenrolls in the background, so the test polls up to 20 s for the
		// wiped profile.
		AppDriver.await(() -> !profile().contains("profileID"), 20000);
		assertTrue(server.unenrolled.contains(id));
	}
}
