/*
 * Runs VPNService for real against the OfficeServer's CA and a local ServerSocket, nas, that
 * stands in for the VPN server. Each test enrolls and then presses Connect through pressConnect.
 * That helper builds the service from the intent the activity started and lists it as running in
 * the ActivityManager shadow. The test then waits on the status text, the service's fsm state or
 * its bridgeThread. Every "officeVPNstatus" broadcast is collected into statuses, and
 * stopServicesAndNas destroys each service a test left in services and then closes nas.
 */
package com.ralrotec.officevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.UserManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.StateMachine;

import com.ralrotec.avpn.R;

import devicestubs.VpnBuilderShadow;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/** The VPN service, its certificate, the bridge and the status screen. */
@RunWith(RobolectricTestRunner.class)
public class VpnTest extends ServerTestBase {
	/** The VPN server's end: accepts the connection on the port the service dials and says hello, or hangs up. */
	public ServerSocket nas;
	/**
	 * Set before Connect so that nas closes each connection instead of writing its one byte.
	 */
	public volatile boolean nasHangsUp;
	/**
	 * Synchronized because the acceptor thread adds to these lists while the test thread reads
	 * them.
	 */
	public final List<Socket> nasConnections = Collections.synchronizedList(new ArrayList<>());
	public final List<String> statuses = Collections.synchronizedList(new ArrayList<>());
	/** The services that Connect started and the test left created. */
	public final List<ServiceController<VPNService>> services = new ArrayList<>();

	@Before
	public void startNas() throws IOException {
		// Binds localhost port 443 with a backlog of 5; the profile's VPN address gives only the
		// host, so this is the port the service reaches.
		nas = new ServerSocket(443, 5, InetAddress.getByName("localhost"));
		// Each accepted connection gets the single byte 1, or is closed when nasHangsUp is set.
		answer(nas, nasConnections, () -> nasHangsUp ? null : new byte[] {1});
		// A null prepare result means the VPN permission counts as already granted, so no consent
		// activity interrupts Connect.
		ShadowVpnService.setPrepareResult(null);
		// Registered with LocalBroadcastManager, so only status broadcasts sent locally inside the
		// app are recorded.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				statuses.add(intent.getStringExtra("status"));
			}
		}, new IntentFilter("officeVPNstatus"));
	}

	/** Destroys each service still created, as the system does, and waits for its bridge to end. */
	@After
	public void stopServicesAndNas() throws IOException {
		// The finally block closes nas even if destroying a service or waiting for a bridge
		// throws.
		try {
			for (ServiceController<VPNService> service : services) {
				// The thread is read before destroy, so the test can still wait on it once the
				// service is gone.
				Thread bridgeThread = service.get().bridgeThread;
				service.destroy();
				if (bridgeThread != null) awaitStopped(bridgeThread);
			}
		} finally {
			nas.close();
		}
	}

	/** Accepts connections in the background, answers each with the reply's bytes (or hangs up on null) and keeps it. */
	public static void answer(ServerSocket listener, List<Socket> accepted, Supplier<byte[]> reply) {
		// Closing the listener makes accept throw, and that IOException ends the loop and the
		// thread without a report.
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket connection = listener.accept();
					byte[] bytes = reply.get();
					if (bytes == null) connection.close();
					else connection.getOutputStream().write(bytes);
					// Connections that were hung up are kept too, so the list's size counts every
					// connection attempt.
					accepted.add(connection);
				}
			} catch (IOException closed) {
			}
		});
		// A daemon thread, so a listener left open does not keep the JVM alive.
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Presses Connect and runs the service the way the system does for the intent it gets. */
	public ServiceController<VPNService> pressConnect(StatusActivity status) {
		status.connectButton.performClick();
		// Robolectric does not run a started service on its own; this takes the intent
		// StatusActivity sent, to build the service from it.
		Intent start = shadowOf(app).getNextStartedService();
		ServiceController<VPNService> controller = Robolectric.buildService(VPNService.class, start).create();
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, VPNService.class);
		// Reports VPNService as running to any caller that queries the ActivityManager, as the
		// system would after startService.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
		services.add(controller);
		// Calls onStartCommand with flags 0 and start id 1.
		return controller.startCommand(0, 1);
	}

	public ServiceController<VPNService> connect(StatusActivity status) {
		ServiceController<VPNService> controller = pressConnect(status);
		awaitStatus(status, R.string.connectStatusConnected);
		return controller;
	}

	public void awaitStopped(Thread bridgeThread) {
		AppDriver.await(() -> !bridgeThread.isAlive(), 20000);
	}

	public void awaitStatus(StatusActivity status, int label) {
		AppDriver.await(() -> app.getString(label).equals(status.connectionStatusText.getText().toString()), 30000);
	}

	public void awaitState(VPNService service, StateMachine.State state) {
		AppDriver.await(() -> service.fsm.state == state, 20000);
	}

	@Test
	public void connectEnrollsTheCertificateAndOpensTheTunnel() throws Exception {
		StatusActivity status = enrollAndInstall("alice", "secret1");
		ServiceController<VPNService> controller = connect(status);
		assertFalse(status.connectButton.isEnabled());
		assertEquals(1, server.certificatesSigned);
		assertTrue(Arrays.asList(app.fileList()).containsAll(Arrays.asList("client.p7", "client.p12")));
		// Certificates are valid for 365 days by default, so the stored expiry must lie more than
		// 300 days ahead.
		assertTrue(profile().getLong("clientCertExpiryMillis", 0) > System.currentTimeMillis() + 300L * 24 * 3600 * 1000);
		assertEquals(1, nasConnections.size());

		Thread bridgeThread = controller.get().bridgeThread;
		// Removed from services so that stopServicesAndNas does not destroy it a second time.
		services.remove(controller);
		controller.destroy();
		awaitStopped(bridgeThread);
	}

	@Test
	public void aCertificateInsideTheRenewalWindowIsEnrolledAgain() {
		// With 10-day certificates, the first one signed already falls inside the renewal window,
		// so one Connect leads to two signings.
		server.certValidityMillis = 10L * 24 * 3600 * 1000;
		StatusActivity status = enrollAndInstall("alice", "secret1");
		ServiceController<VPNService> controller = connect(status);
		assertEquals(2, server.certificatesSigned);
		Thread bridgeThread = controller.get().bridgeThread;
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.ralrotec.officevpn.VPN_DISCONNECT"));
		awaitStopped(bridgeThread);
	}

	@Test
	public void aClockTheCaRefusesLeavesTheVpnDisconnectedAndOffersTheDateSettings() {
		StatusActivity status = enrollAndInstall("alice", "secret1");
		// Lets the enrollment's status answer arrive before the server's clock is moved.
		AppDriver.await(() -> profile().contains("deviceStatus"), 20000);
		// One hour is outside the server's 5-minute CA window, so its CA refuses the request:
		// nothing is signed, no client.p12 is written and nas is never dialled.
		server.clockOffsetMillis = 3600 * 1000L;
		Thread bridgeThread = pressConnect(status).get().bridgeThread;
		awaitStopped(bridgeThread);
		awaitDialog(R.string.suggestTimeDialogTitle);
		assertEquals(0, server.certificatesSigned);
		assertFalse(Arrays.asList(app.fileList()).contains("client.p12"));
		assertEquals(0, nasConnections.size());
	}

	@Test
	public void stateQueryAnswersAndDisconnectEndsTheSession() {
		StatusActivity status = enrollAndInstall("alice", "secret1");
		ServiceController<VPNService> controller = connect(status);
		VPNService service = controller.get();
		Thread bridgeThread = service.bridgeThread;
		// Cleared first, so only answers to VPN_GET_STATE are counted; a set is used because more
		// than one answer may arrive.
		statuses.clear();
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.ralrotec.officevpn.VPN_GET_STATE"));
		AppDriver.idle();
		assertEquals(Collections.singleton("Connected"), new HashSet<>(statuses));

		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.ralrotec.officevpn.VPN_DISCONNECT"));
		awaitStopped(bridgeThread);
		// The session is over once fsm is null and Connect is enabled again.
		AppDriver.await(() -> service.fsm == null && status.connectButton.isEnabled(), 20000);
		assertEquals(app.getString(R.string.not_connected), status.connectionStatusText.getText().toString());
	}

	@Test
	public void aLostConnectionWaitsForNetworkAndDataThenReconnects() throws IOException {
		StatusActivity status = enrollAndInstall("alice", "secret1");
		VPNService service = connect(status).get();
		Thread bridgeThread = service.bridgeThread;
		AppDriver.await(() -> nasConnections.size() == 1, 20000);
		// Closing nas's side drops the tunnel's connection and starts the reconnect path.
		nasConnections.get(0).close();
		awaitStatus(status, R.string.connectStatusConnecting);
		awaitState(service, StateMachine.State.RECONNECT_WAIT_DATA);
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals(app.getString(R.string.notificationConnectionLostTitle), shadowOf(posted.get(0)).getContentTitle());

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager network = shadowOf(connectivity);
		NetworkInfo active = connectivity.getActiveNetworkInfo();
		// A null active network together with CONNECTIVITY_ACTION moves the service to
		// RECONNECT_WAIT_CONNECTIVITY. Restoring the network returns it to RECONNECT_WAIT_DATA,
		// still with one nas connection.
		network.setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		awaitState(service, StateMachine.State.RECONNECT_WAIT_CONNECTIVITY);
		network.setActiveNetworkInfo(active);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		awaitState(service, StateMachine.State.RECONNECT_WAIT_DATA);
		assertEquals(1, nasConnections.size());

		// Writes into the peer end of the last pipe that VpnBuilderShadow handed out; the read end
		// is the tun, so the service sees outgoing traffic. 0x45 opens an IPv4 header (version 4,
		// a 5-word header), and 0, 20 give a total length of 20.
		new FileOutputStream(VpnBuilderShadow.peers.get(VpnBuilderShadow.peers.size() - 1).getFileDescriptor()).write(new byte[] {0x45, 0, 0, 20});
		awaitStatus(status, R.string.connectStatusConnected);
		// The second connection to nas is the reconnect that the data triggered.
		AppDriver.await(() -> nasConnections.size() == 2, 20000);
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.ralrotec.officevpn.VPN_DISCONNECT"));
		awaitStopped(bridgeThread);
	}

	@Test
	public void aServerHangingUpBeforeTheTunnelEndsTheSession() {
		StatusActivity status = enrollAndInstall("alice", "secret1");
		nasHangsUp = true;
		// When nas closes the first connection, the bridge ends without any retry, so exactly one
		// connection is counted.
		awaitStopped(pressConnect(status).get().bridgeThread);
		AppDriver.await(() -> status.connectButton.isEnabled(), 20000);
		assertEquals(1, nasConnections.size());
		assertFalse(statuses.contains("Connected"));
	}

	@Test
	public void aProxyThatRefusesTheTunnelIsNotUsed() throws Exception {
		StatusActivity status = enrollAndInstall("alice", "secret1");
		// Port 0 lets the system pick a free port for the proxy.
		ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getByName("localhost"));
		List<Socket> asked = Collections.synchronizedList(new ArrayList<>());
		// The proxy answers 403 Forbidden to every connection.
		answer(proxy, asked, () -> "HTTP/1.1 403 Forbidden\r\n\r\n".getBytes());
		ProxySelector previous = ProxySelector.getDefault();
		// the VPN server's address has no port; the office servers' have theirs
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(uri.getPort() < 0 ? new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()) : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			Thread bridgeThread = pressConnect(status).get().bridgeThread;
			// Allows 60000 ms, because every connect attempt goes through the refusing proxy
			// first.
			AppDriver.await(() -> !bridgeThread.isAlive(), 60000);
		} finally {
			// The default ProxySelector is shared by the whole JVM, so it is put back, and the
			// proxy closed, even if the wait fails.
			ProxySelector.setDefault(previous);
			proxy.close();
		}
		// Each of the tcpConnectAttempts attempts reached the proxy once, and none of them got a
		// tunnel.
		assertEquals(app.getResources().getInteger(R.integer.tcpConnectAttempts), asked.size());
		assertFalse(statuses.contains("Connected"));
	}

	@Test
	public void aRestrictedUserGetsNoTunnel() {
		StatusActivity status = enrollAndInstall("alice", "secret1");
		// With this set, VpnBuilderShadow's establish throws the SecurityException that a device
		// gives a restricted profile.
		shadowOf(app.getSystemService(UserManager.class)).setIsRestrictedProfile(true);
		awaitStopped(pressConnect(status).get().bridgeThread);
		assertFalse(statuses.contains("Connected"));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.restrictedUsers)));
	}

	@Test
	public void unregisterWhileConnectedDisconnectsFirst() {
		StatusActivity status = enrollAndInstall("alice", "secret1");
		String id = profile().getString("id", null);
		VPNService service = connect(status).get();
		Thread bridgeThread = service.bridgeThread;
		InformationActivity info = openInformation(status);
		info.findViewById(R.id.unregister).performClick();
		press(awaitMessage(R.string.unregisterDialogMessage), AlertDialog.BUTTON_POSITIVE);
		awaitStarted(RegisterActivity.class);
		// The bridge has already stopped by the time RegisterActivity opens, so the disconnect
		// happens before the unregister.
		assertFalse(bridgeThread.isAlive());
		// The server lists the id in unenrolled only after an unenroll request for that device.
		assertTrue(server.unenrolled.contains(id));
	}

	@Test
	public void connectWithNoProfileOpensRegister() {
		// No enrollAndInstall has run here, so the service starts with no stored profile.
		Intent connect = new Intent(app, VPNService.class).setAction("com.ralrotec.officevpn.VPN_CONNECT");
		ServiceController<VPNService> controller = Robolectric.buildService(VPNService.class, connect).create().startCommand(0, 1);
		Intent register = shadowOf(app).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
		assertEquals(app.getPackageName() + ".VPN_REGISTER", register.getAction());
		// The service stops itself and never creates its state machine.
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		assertNull(controller.get().fsm);
	}
}
