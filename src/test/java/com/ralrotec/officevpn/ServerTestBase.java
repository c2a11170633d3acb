package com.ralrotec.officevpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.ProfileUtils;
import app.api.ServerRequestLoader;

import com.ralrotec.avpn.R;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import officeserver.OfficeServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The host's part for the tests that talk to the server: starts the stand-in server at API_URL's
 * port, makes HTTPS trust its certificate, and marks the device admin active as a user would.
 */
public abstract class ServerTestBase {
	public OfficeServer server;
	public Application app;
	public SSLSocketFactory previousFactory;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new OfficeServer(Uri.parse(app.getString(R.string.API_URL)).getPort());
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		trusted.load(null, null);
		trusted.setCertificateEntry("office-ca", server.caCertificate);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		shadowOf(dpm()).setActiveAdmin(new ComponentName(app, OfficeVpnDeviceAdmin.class));
		// the user's screen lock meets the policies
		shadowOf(dpm()).setActivePasswordSufficient(true);
		// a new process starts with no request or dialog pending, and no local broadcast receivers
		ServerRequestLoader.lastRequestType = -1;
		ServerRequestLoader.pendingExtras = null;
		ProfileUtils.pendingDialog = -1;
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
	}

	@After
	public void stopServer() throws Exception {
		try {
			AppDriver.closeAll();
		} finally {
			server.stop();
			HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
		}
	}

	public DevicePolicyManager dpm() {
		return (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	public SharedPreferences profile() {
		return ProfileUtils.getProfilePrefs(app);
	}

	public RegisterActivity typeCredentials(String user, String password) {
		RegisterActivity register = AppDriver.start(RegisterActivity.class, null);
		register.usernameField.setText(user);
		register.passwordField.setText(password);
		return register;
	}

	/** Waits for an alert dialog with this title and returns it. */
	public AlertDialog awaitDialog(int titleId) {
		String title = app.getString(titleId);
		return awaitShowing(d -> title.equals(String.valueOf(shadowOf(d).getTitle())));
	}

	/** Waits for the alert dialog that shows this message and returns it. */
	public AlertDialog awaitMessage(int messageId) {
		String message = app.getString(messageId);
		return awaitShowing(d -> message.equals(String.valueOf(shadowOf(d).getMessage())));
	}

	public static AlertDialog awaitShowing(Predicate<AlertDialog> match) {
		AppDriver.await(() -> {
			AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && match.test(d);
		}, 20000);
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a dialog button; the dialog hands the click on through the main looper. */
	public static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		AppDriver.idle();
	}

	/** Waits until the app starts one of its activities and returns that intent. */
	public Intent awaitStarted(Class<? extends Activity> activity) {
		Intent[] found = new Intent[1];
		AppDriver.await(() -> {
			Intent next = AppDriver.nextAppIntent();
			if (next != null && next.getComponent().getClassName().equals(activity.getName())) found[0] = next;
			return found[0] != null;
		}, 20000);
		return found[0];
	}

	/** Opens the information screen from the status screen once its requests have answered. */
	public InformationActivity openInformation(StatusActivity status) {
		AppDriver.await(() -> ServerRequestLoader.lastRequestType == -1 && profile().contains("deviceStatus")
				&& (!profile().getBoolean("getAdminURL", false) || profile().getBoolean("userIsAdmin", false)), 20000);
		status.infoButton.performClick();
		return AppDriver.start(InformationActivity.class, awaitStarted(InformationActivity.class));
	}

	/** Joins with these credentials and opens the install screen the app then starts. */
	public InstallActivity enrolledInstall(String user, String password) {
		typeCredentials(user, password).joinButton.performClick();
		return AppDriver.start(InstallActivity.class, awaitStarted(InstallActivity.class));
	}

	/** Registers and installs a profile for this account, and returns the status screen. */
	public StatusActivity enrollAndInstall(String user, String password) {
		enrolledInstall(user, password);
		if (profile().getBoolean("policy", false)) {
			press(awaitDialog(R.string.setPolicyDialogTitle), AlertDialog.BUTTON_POSITIVE);
		}
		Intent status = awaitStarted(StatusActivity.class);
		return AppDriver.start(StatusActivity.class, status);
	}
}
