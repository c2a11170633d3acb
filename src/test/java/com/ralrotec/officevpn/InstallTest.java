/*
 * Runs the install screen that follows a join and checks what it reports to the server's
 * per-device result list. The report is OK with no policy or with an accepted policy,
 * UserPolicyReject when the policy dialog is cancelled, and Failed without the device admin.
 * Cancelling mid-request must leave no trace. One test steps through a password change and then
 * encryption, returning to the screen after each system activity.
 */
package com.ralrotec.officevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

import app.api.ServerRequestLoader;

import com.ralrotec.avpn.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/** The install screen applies the profile's policies and reports the result. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest extends ServerTestBase {

	@Test
	public void noPolicyCompletesAtOnceAndStatusShowsSuccess() {
		enrolledInstall("alice", "secret1");
		// With no policy the install screen moves on by itself; the status screen it starts is
		// opened here so it can show the success dialog.
		AppDriver.start(StatusActivity.class, awaitStarted(StatusActivity.class));
		awaitDialog(R.string.installSuccesfulDialogTitle);
		// Exactly one OK report is expected for the device.
		assertEquals("[OK]", server.deviceOf("alice").results.toString());
		assertTrue(profile().getBoolean("registered", false));
	}

	@Test
	public void okOnThePolicyDialogEnforcesItAndReportsOk() {
		enrolledInstall("bob", "secret2");
		AlertDialog dialog = awaitDialog(R.string.setPolicyDialogTitle);
		String text = String.valueOf(shadowOf(dialog).getMessage());
		// The message must name the screen-lock warning, the five-minute timeout and the
		// alphanumeric quality; the text doubles as the failure message.
		assertTrue(text, text.contains(app.getString(R.string.screenLockWarning)) && text.contains("5 minutes") && text.contains("alphanumeric"));
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		awaitStarted(StatusActivity.class);
		ComponentName admin = new ComponentName(app, OfficeVpnDeviceAdmin.class);
		// Accepting applies the policy through the device admin: alphanumeric quality, at least
		// one digit, and a lock time of 300000 ms, which is 5 minutes.
		assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, dpm().getPasswordQuality(admin));
		assertEquals(1, dpm().getPasswordMinimumNumeric(admin));
		assertEquals(300000L, dpm().getMaximumTimeToLock(admin));
		assertEquals("[OK]", server.deviceOf("bob").results.toString());
		assertTrue(profile().getBoolean("registered", false));
	}

	@Test
	public void cancelOnThePolicyDialogRejectsIt() {
		enrolledInstall("bob", "secret2");
		press(awaitDialog(R.string.setPolicyDialogTitle), AlertDialog.BUTTON_NEGATIVE);
		awaitStarted(RegisterActivity.class);
		// The report can arrive after the register screen opens, so the test waits for it.
		AppDriver.await(() -> !server.deviceOf("bob").results.isEmpty(), 20000);
		assertEquals("[UserPolicyReject]", server.deviceOf("bob").results.toString());
		assertFalse(profile().contains("profileID"));
		// No policy was applied, so the quality stays at 0.
		assertEquals(0, dpm().getPasswordQuality(new ComponentName(app, OfficeVpnDeviceAdmin.class)));
	}

	/** The next screen this activity started for a result, or null. */
	public static Intent nextRequest(ShadowActivity activity) {
		// The loop body is empty and the work sits in the while condition: requests with a
		// negative code are passed over, and null comes back once none is left.
		ShadowActivity.IntentForResult next;
		while ((next = activity.getNextStartedActivityForResult()) != null && next.requestCode < 0);
		return next == null ? null : next.intent;
	}

	@Test
	public void aPasswordComesBeforeEncryptionAndEachReturnCarriesOn() throws Exception {
		// The account's policy now asks for a numeric password and for encryption.
		server.updatePolicy("bob", new JSONObject("{\"androidPassword\": {\"quality\": \"NUMERIC\"}, \"deviceEncryption\": {\"required\": true}}"));
		// The device starts with a weak password and no encryption, so both steps are needed.
		shadowOf(dpm()).setActivePasswordSufficient(false);
		shadowOf(dpm()).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
		typeCredentials("bob", "secret2").joinButton.performClick();
		// Built through a controller rather than AppDriver.start so the test can pause and resume
		// the screen.
		ActivityController<InstallActivity> controller = AppDriver.track(Robolectric.buildActivity(InstallActivity.class, awaitStarted(InstallActivity.class))).setup();
		ShadowActivity install = shadowOf(controller.get());
		press(awaitDialog(R.string.setPolicyDialogTitle), AlertDialog.BUTTON_POSITIVE);
		// Only the password request is made at first; encryption has to wait for it.
		assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, nextRequest(install).getAction());
		assertNull(nextRequest(install));

		shadowOf(dpm()).setActivePasswordSufficient(true);
		// A pause and resume, as after returning from the system screen, makes the install screen
		// check again and show its dialog again.
		controller.pause().resume();
		press(awaitDialog(R.string.setPolicyDialogTitle), AlertDialog.BUTTON_POSITIVE);
		Intent encryption = nextRequest(install);
		// With the password now sufficient, the next request is encryption.
		assertEquals(DevicePolicyManager.ACTION_START_ENCRYPTION, encryption.getAction());

		shadowOf(dpm()).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
		// The result is delivered between pause and resume, the order in which the system returns
		// to an activity.
		controller.pause();
		install.receiveResult(encryption, Activity.RESULT_OK, null);
		controller.resume();
		awaitStarted(StatusActivity.class);
		AppDriver.await(() -> !server.deviceOf("bob").results.isEmpty(), 20000);
		assertEquals("[OK]", server.deviceOf("bob").results.toString());
	}

	@Test
	public void withoutTheDeviceAdminTheInstallFailsOnce() {
		typeCredentials("alice", "secret1").joinButton.performClick();
		Intent intent = awaitStarted(InstallActivity.class);
		// The admin is removed after the join but before the install screen starts.
		dpm().removeActiveAdmin(new ComponentName(app, OfficeVpnDeviceAdmin.class));
		server.answerDelayMillis = 1000;
		AppDriver.start(InstallActivity.class, intent);
		awaitStarted(RegisterActivity.class);
		// Only the register screen follows the failure; no further screen is started.
		assertNull(AppDriver.nextAppIntent());
		AppDriver.await(() -> !server.deviceOf("alice").results.isEmpty(), 20000);
		assertEquals("[Failed]", server.deviceOf("alice").results.toString());
	}

	@Test
	public void cancelWhileInstallingIgnoresTheLateAnswer() throws Exception {
		typeCredentials("alice", "secret1").joinButton.performClick();
		Intent intent = awaitStarted(InstallActivity.class);
		// A 1000 ms answer delay keeps the install request out long enough for the cancel to come
		// first.
		server.answerDelayMillis = 1000;
		InstallActivity install = AppDriver.start(InstallActivity.class, intent);
		press(awaitDialog(R.string.installDialogTitle), AlertDialog.BUTTON_NEGATIVE);
		awaitStarted(RegisterActivity.class);
		// The loader under id 2 is cast so its loading flag can be polled.
		ServerRequestLoader loader = (ServerRequestLoader) install.getLoaderManager().getLoader(2);
		AppDriver.await(() -> !server.deviceOf("alice").results.isEmpty() && !loader.loading, 20000);
		// A short real sleep and one more idle let any late callback run before checking that
		// nothing was started and no join time was stored.
		Thread.sleep(200);
		AppDriver.idle();
		assertNull(AppDriver.nextAppIntent());
		assertFalse(profile().contains("joinedAt"));
	}
}
