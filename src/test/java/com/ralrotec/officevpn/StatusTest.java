/*
 * Drives StatusActivity against the test's OfficeServer. Each test enrolls and installs a profile
 * with enrollAndInstall, changes the server's state (device status, account, policy or clock),
 * then runs one LoaderTask by hand through poll. It then waits with AppDriver.await until the
 * screen, the profile() preferences or a started activity shows the result. The preferences read
 * here are the ones the app writes, so a check on a key such as profileID tests what the app kept.
 * In these tests, type 4 polls bring device status and clock checks, and type 3 polls bring
 * account and profile checks.
 */
package com.ralrotec.officevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import app.api.ServerRequestLoader;

import com.ralrotec.avpn.R;

import officeserver.OfficeServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** The status screen's polling and what follows from the answers. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest extends ServerTestBase {

	/** What each tick of the status timer does for one request type. */
	public LoaderTask poll(StatusActivity status, int type) {
		// A key that is missing falls back to an empty string rather than null, so the Bundle
		// always carries all three extras.
		SharedPreferences prefs = profile();
		Bundle extras = new Bundle();
		extras.putString("deviceID", prefs.getString("id", ""));
		extras.putString("deviceUsername", prefs.getString("deviceUsername", ""));
		extras.putString("devicePassword", prefs.getString("devicePassword", ""));
		// execute() starts the AsyncTask and returns it, so a caller can wait on getStatus(), as
		// aDeviceTheServerForgotIsUninstalled does.
		return (LoaderTask) new LoaderTask(status, type, extras, app).execute();
	}

	/**
	 * Returns only after the first status answer has shown "Enabled" (up to 20000 ms). A test's
	 * later change to the server's device status then has to come through that test's own poll.
	 */
	public StatusActivity enabledStatus(String user, String password) {
		StatusActivity status = enrollAndInstall(user, password);
		AppDriver.await(() -> "Enabled".equals(status.deviceStatusText.getText().toString()), 20000);
		return status;
	}

	/**
	 * Samples the centre pixel of the left compound drawable (index 0). This assumes the drawable
	 * is a BitmapDrawable; any other kind fails the cast with ClassCastException.
	 */
	public static int markerColor(TextView label) {
		Bitmap marker = ((BitmapDrawable) label.getCompoundDrawables()[0]).getBitmap();
		return marker.getPixel(marker.getWidth() / 2, marker.getHeight() / 2);
	}

	@Test
	public void pollingShowsTheDeviceAndADisabledDeviceTurnsRed() {
		StatusActivity status = enabledStatus("alice", "secret1");
		assertEquals("Online", status.connectionStatusText.getText().toString());
		assertTrue(status.connectButton.isEnabled());
		// Color.rgb(46, 160, 67) is the enabled marker; after the switch to Disabled it must
		// become Color.rgb(211, 47, 47).
		assertEquals(Color.rgb(46, 160, 67), markerColor(status.deviceLabel));

		server.deviceOf("alice").status = "Disabled";
		poll(status, 4);
		AppDriver.await(() -> "Disabled".equals(status.deviceStatusText.getText().toString()), 20000);
		assertFalse(status.connectButton.isEnabled());
		assertEquals(Color.rgb(211, 47, 47), markerColor(status.deviceLabel));
		// Disabled leaves the installed profile in place, unlike Expired in the next test, which
		// sends the user back to RegisterActivity.
		assertTrue(profile().contains("profileID"));
	}

	@Test
	public void anExpiredDeviceIsUninstalled() {
		StatusActivity status = enabledStatus("alice", "secret1");
		server.deviceOf("alice").status = "Expired";
		poll(status, 4);
		awaitStarted(RegisterActivity.class);
		assertFalse(profile().contains("profileID"));
	}

	@Test
	public void aDeviceTheServerForgotIsUninstalled() {
		StatusActivity status = enabledStatus("alice", "secret1");
		// another refusal keeps the profile
		server.accounts.get("alice").enabled = false;
		LoaderTask refused = poll(status, 3);
		// Waits for the task itself rather than for a screen change, because a refused request
		// changes nothing visible; only then is it safe to check that no activity was started.
		AppDriver.await(() -> refused.getStatus() == AsyncTask.Status.FINISHED, 20000);
		assertNull(AppDriver.nextAppIntent());
		assertTrue(profile().contains("profileID"));

		// With the device gone, the server answers this id with its "Unknown device" error.
		server.devices.clear();
		poll(status, 3);
		awaitStarted(RegisterActivity.class);
		assertFalse(profile().contains("profileID"));
	}

	@Test
	public void aNewerProfileIsFetchedAndInstalled() throws Exception {
		StatusActivity status = enabledStatus("alice", "secret1");
		String oldProfile = profile().getString("profileID", null);
		// The new policy asks for a 600000 ms lock timeout and required encryption; the shadow
		// reports encryption as active so that requirement can be met.
		server.updatePolicy("alice", new JSONObject("{\"maxLockTimeoutMS\": 600000, \"deviceEncryption\": {\"required\": true}}"));
		shadowOf(dpm()).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
		poll(status, 3);
		// The update button shows only after a type 3 poll has seen a profile newer than the
		// device's last fetch.
		AppDriver.await(() -> status.profileUpdateButton.getVisibility() == View.VISIBLE, 20000);

		status.profileUpdateButton.performClick();
		Intent update = awaitStarted(InstallActivity.class);
		assertTrue(update.getBooleanExtra("profileUpdate", false));
		// awaitStarted only hands back the intent; AppDriver.start actually launches
		// InstallActivity with it.
		AppDriver.start(InstallActivity.class, update);
		press(awaitDialog(R.string.setPolicyDialogTitle), AlertDialog.BUTTON_POSITIVE);
		awaitStarted(StatusActivity.class);

		OfficeServer.Device device = server.deviceOf("alice");
		// The server appends each profile_result it receives to device.results; this flow must
		// report OK twice.
		assertEquals("[OK, OK]", device.results.toString());
		// lastFetch at or after the account's lastUpdate proves the new profile was fetched.
		assertTrue(device.lastFetch >= device.account.lastUpdate);
		assertEquals(600000, profile().getInt("maxLockTimeoutMS", 0));
		assertEquals(600000L, dpm().getMaximumTimeToLock(new ComponentName(app, OfficeVpnDeviceAdmin.class)));
		assertTrue(profile().getBoolean("maxScreenLockEnforced", false));
		assertTrue(profile().getBoolean("encryptionEnforced", false));
		// The server builds profileID from the account's lastUpdate seconds, and updatePolicy
		// moves that stamp, so a fetched update must change it.
		assertFalse(oldProfile.equals(profile().getString("profileID", null)));
	}

	@Test
	public void cancelledUpdateKeepsTheOldProfile() throws Exception {
		StatusActivity status = enabledStatus("alice", "secret1");
		String oldProfile = profile().getString("profileID", null);
		server.updatePolicy("alice", new JSONObject("{\"maxLockTimeoutMS\": 600000}"));
		poll(status, 3);
		AppDriver.await(() -> status.profileUpdateButton.getVisibility() == View.VISIBLE, 20000);
		// Every answer now waits 1000 ms, which leaves time to press Cancel before the update's
		// request is answered.
		server.answerDelayMillis = 1000;
		status.profileUpdateButton.performClick();
		press(awaitDialog(R.string.updateDialogTitle), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(app.getString(R.string.updateCancelled), ShadowToast.getTextOfLatestToast());
		assertTrue(profile().getBoolean("updateCancelled", false));
		// The flag set on cancel is removed later; the await waits for that, and then checks that
		// nothing was started and the profile is unchanged.
		AppDriver.await(() -> !profile().contains("updateCancelled"), 20000);
		assertNull(AppDriver.nextAppIntent());
		assertEquals(oldProfile, profile().getString("profileID", null));
	}

	@Test
	public void anUnreachableServerFailsTheUpdateWithADialog() throws Exception {
		StatusActivity status = enabledStatus("alice", "secret1");
		server.updatePolicy("alice", new JSONObject("{\"maxLockTimeoutMS\": 600000}"));
		poll(status, 3);
		AppDriver.await(() -> status.profileUpdateButton.getVisibility() == View.VISIBLE, 20000);
		// After stop() returns, new connections are refused, so the update's request fails and the
		// enroll-failed dialog appears.
		server.stop();
		status.profileUpdateButton.performClick();
		awaitMessage(R.string.enrollFailedDialogMessage);
		assertNull(AppDriver.nextAppIntent());
	}

	@Test
	public void adminLoginMenuOpensTheAdminUrl() {
		StatusActivity status = enabledStatus("bob", "secret2");
		// Waits for the userIsAdmin flag before the options menu is built.
		AppDriver.await(() -> profile().getBoolean("userIsAdmin", false), 20000);
		RoboMenu menu = new RoboMenu(status);
		status.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.admin_login));
		shadowOf(status).clickMenuItem(R.id.admin_login);
		Intent view = shadowOf(status).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Matches the adminURL that the server's get_admin_login answer builds for this account.
		assertEquals("https://localhost:" + server.port + "/admin?user=bob", view.getDataString());
	}

	@Test
	public void dateDialogOpensTheSettingsOrIsDismissed() {
		StatusActivity status = enabledStatus("alice", "secret1");
		// Sets the server's clock 3600000 ms ahead, so the Date header it sends is an hour off the
		// device's clock.
		server.clockOffsetMillis = 3600 * 1000L;
		poll(status, 4);
		press(awaitDialog(R.string.suggestTimeDialogTitle), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(status).getNextStartedActivityForResult().intent.getAction());
		// Choosing the date settings leaves no request extras pending in ServerRequestLoader.
		assertNull(ServerRequestLoader.pendingExtras);

		// Advances AppDriver's clock by 300000 ms (5 × 60 × 1000) before polling again; the clock
		// is still off, so the dialog must come back.
		AppDriver.idleFor(5 * 60 * 1000);
		poll(status, 4);
		AlertDialog dialog = awaitDialog(R.string.suggestTimeDialogTitle);
		// suggestingTime stays true while the dialog is showing; the negative button removes it
		// and dismisses the dialog.
		assertTrue(profile().getBoolean("suggestingTime", false));
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(profile().contains("suggestingTime"));
		assertFalse(dialog.isShowing());
	}
}
