/*
 * Enrolls from the register screen against the server and covers several paths: the keyboard's
 * done key, a missing network, cancelling mid-request, server refusals, an unreachable server, a
 * clock far from the server's, and enrollment links. Each failure is recognised by the dialog
 * title or message it shows.
 */
package com.ralrotec.officevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;

import com.ralrotec.avpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The register screen against the server. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends ServerTestBase {

	@Test
	public void doneKeyEnrollsAndOpensInstall() {
		RegisterActivity register = typeCredentials("alice", "secret1");
		// The done action starts the join just as the button does.
		register.passwordField.onEditorAction(EditorInfo.IME_ACTION_DONE);
		awaitStarted(InstallActivity.class);
		// The device password the server issued ends up in the profile.
		assertEquals(server.deviceOf("alice").devicePassword, profile().getString("devicePassword", null));
	}

	@Test
	public void noNetworkShowsTheNetworkDialog() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app stops before sending, so the server never sees the
		// account.
		shadowOf(cm).setActiveNetworkInfo(null);
		typeCredentials("alice", "secret1").joinButton.performClick();
		awaitDialog(R.string.networkErrorDialogTitle);
		assertNull(server.deviceOf("alice"));
	}

	@Test
	public void cancelWhileEnrollingWipesTheProfile() {
		// A 1500 ms answer delay leaves time to press cancel while the request is out.
		server.answerDelayMillis = 1500;
		RegisterActivity register = typeCredentials("alice", "secret1");
		// A value is planted so that its removal shows the cancel wiped the profile.
		profile().edit().putString("mdmnetid", "stale").commit();
		register.joinButton.performClick();
		press(awaitDialog(R.string.enrollingDialogTitle), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(app.getString(R.string.enrollmentCancelled), ShadowToast.getTextOfLatestToast());
		assertFalse(profile().contains("mdmnetid"));
		// the request bails once it is sent, so no profile arrives and the generic dialog shows
		awaitMessage(R.string.enrollFailedDialogMessage);
		assertFalse(profile().contains("profileID"));
	}

	@Test
	public void serverRefusalsShowTheirDialogs() {
		// A wrong password and a refused account each bring their own message.
		typeCredentials("alice", "wrong").joinButton.performClick();
		awaitMessage(R.string.invalidEnrollCredentialsDialogMessage);

		typeCredentials("carol", "secret3").joinButton.performClick();
		awaitMessage(R.string.enrollFailedPleaseContactDialogMessage);

		// With a different manufacturer, the same good credentials bring the invalid-device-type
		// message.
		ShadowBuild.setManufacturer("Acme");
		typeCredentials("alice", "secret1").joinButton.performClick();
		awaitMessage(R.string.enrollFailedInvalidDeviceType);
		// None of the refusals leaves a profile behind.
		assertFalse(profile().contains("profileID"));
	}

	@Test
	public void unreachableServerShowsTheGenericDialog() throws Exception {
		// With the server stopped the connection fails, and the generic enroll-failed message
		// shows.
		server.stop();
		typeCredentials("alice", "secret1").joinButton.performClick();
		awaitMessage(R.string.enrollFailedDialogMessage);
	}

	@Test
	public void clockFarFromTheServersOffersTheDateSettings() {
		// The server's clock runs one hour (3600 × 1000 ms) ahead, far enough for the app to
		// suggest fixing the date.
		server.clockOffsetMillis = 3600 * 1000L;
		RegisterActivity register = typeCredentials("alice", "secret1");
		register.joinButton.performClick();
		press(awaitDialog(R.string.suggestTimeDialogTitle), AlertDialog.BUTTON_POSITIVE);
		// The positive button opens the system date settings for a result.
		Intent settings = shadowOf(register).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_DATE_SETTINGS, settings.getAction());
	}

	@Test
	public void enrollmentLinkFillsTheNameAndEnrolls() {
		Intent link = new Intent(app, RegisterActivity.class)
				.setData(Uri.parse("officevpn://enroll?action=enroll&username=alice&mdmnetid=bmV0LWFsaWNl%2BMQ%3D%3D"));
		RegisterActivity register = AppDriver.start(RegisterActivity.class, link);
		assertEquals("alice", register.usernameField.getText().toString());
		// Opening the link fills in the username and enrolls without a click.
		awaitStarted(InstallActivity.class);
		assertEquals("bmV0LWFsaWNl+MQ==", server.deviceOf("alice").mdmnetid);
	}

	@Test
	public void anEnrollmentLinkIsFollowedOnce() {
		Intent link = new Intent(app, RegisterActivity.class)
				.setData(Uri.parse("officevpn://enroll?action=enroll&username=alice&mdmnetid=wrong"));
		ActivityController<RegisterActivity> controller = AppDriver.track(Robolectric.buildActivity(RegisterActivity.class, link)).setup();
		press(awaitMessage(R.string.invalidEnrollCredentialsDialogMessage), AlertDialog.BUTTON_NEUTRAL);
		controller.pause().resume();
		AppDriver.idle();
		// After the dialog is dismissed, a pause and resume must not follow the link again, so the
		// latest dialog is still the dismissed one and is not showing.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
