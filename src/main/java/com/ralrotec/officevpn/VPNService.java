/*
 * Runs a VPN whose packet I/O is driven by a Bridge co-routine over a TLS socket to the host in
 * the nasFQDN preference. onStartCommand creates a StateMachine and a BridgeThread. That thread
 * enrolls or renews a client certificate over HTTPS, builds a TLSContext from the stored PKCS12
 * and opens a protected socket with openSocket. It then loops, running bridge.runIo and reacting
 * to the bridge state and the fsm state. The fsm and its lock are shared by BridgeThread,
 * SocketThread workers, revoke and the broadcast receivers, and each of them takes the lock before
 * reading or changing fsm state. Status reaches the UI through local officeVPNstatus broadcasts,
 * and when the thread ends a nullGlobals broadcast makes the main thread clear fsm and
 * bridgeThread.
 */
package com.ralrotec.officevpn;

import static app.api.ProfileUtils.logException;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.StateMachine;
import app.api.config.DnsPolicy;
import app.core.iot.bridge.IotException;
import app.security.cert.CertUtils;

import com.ralrotec.android.SysInit;
import com.ralrotec.android.iot.Bridge;
import com.ralrotec.android.iot.TLSContext;
import com.ralrotec.avpn.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Android VpnService that owns at most one session at a time: fsm, bridgeThread and the cached
 * connection fields are service-wide and are read from the main thread, BridgeThread and
 * SocketThread workers.
 */
public class VPNService extends VpnService {

	// releases the tun device if constructed
	public final void revoke ( StateMachine passedFsm )
	{
		// set once we have waited on the tun release semaphore; the fsm lock has then already been released
		boolean waitedForTunRelease = false;
		// Takes the fsm lock and moves the fsm to CLOSE. For bridges in states 1 to 7 it then
		// hands the lock back and blocks on tunReleaseSemaphore until BridgeThread has passed -1
		// to setTun and called notifyAll. A caller of revoke may therefore wait as long as the
		// bridge needs to let go of the tun.
		try
		{
			if ( passedFsm != null && passedFsm.bridge != null )
			{
				Log.d ( TAG, "doRevoke() about to lock" );
				// The finally block at the end releases this lock, unless the semaphore path has
				// already released it.
				passedFsm.acquireLock();

				Log.d(TAG, "doRevoke() got a lock");

				StateMachine.State state = passedFsm.getState();
				// In INIT only the state changes; no notification is cancelled and the bridge is
				// not woken.
				if ( state == StateMachine.State.INIT )
				{
					passedFsm.state = StateMachine.State.CLOSE;
				}
				else if ( state == StateMachine.State.CLOSE || state == StateMachine.State.EXIT )
				{
					// already going down
					sendStatus ( getString(R.string.connectStatusDisconnected), false );
				}
				else
				{
					// A SocketThread may still be inside openSocket here. stopAll is called on the
					// workers, and because the state also leaves WAIT_S, a worker that finishes
					// later takes its releaseSocket path and closes its own socket.
					if ( state == StateMachine.State.WAIT_S )
					{
						// stop the socket workers
						passedFsm.stopAll();
					}
					// BridgeThread acts on CLOSE the next time it sees ioWake set. It shuts down
					// or exits the bridge and wakes any waiter on tunReleaseSemaphore.
					passedFsm.state = StateMachine.State.CLOSE;

					NotificationManager nm = (NotificationManager) getSystemService ( Context.NOTIFICATION_SERVICE );
					// The same TAG and notificationId pair is used by every notify call in this
					// class, so this removes the connection notification.
					nm.cancel(TAG, notificationId);

					// The numbers are the bridge states named in BridgeThread.stateName.
					switch ( passedFsm.bridge.getState() )
					{
						// In INIT, SHUTDOWN or EXIT there is no tun release to wait for, so waking
						// the bridge is enough for BridgeThread to see CLOSE.
						case 0:
						case 8:
						case 9:
							// INIT, SHUTDOWN or EXIT: just wake the bridge
							passedFsm.bridge.setIoWake();
							break;
						// States CONNECT through OPEN may be holding the tun, so revoke waits
						// until BridgeThread reports that it has passed -1 to setTun.
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
							synchronized (passedFsm.tunReleaseSemaphore) {
								// then wait for the I/O coroutine to release the tun
								Log.d(TAG, "tunRelSem has " + passedFsm.tunReleaseSemaphore.availablePermits() + " permits");
								// Taking a permit is what makes availablePermits zero, the
								// condition BridgeThread tests before it passes -1 to setTun and
								// calls notifyAll. The permit is given back after the wait.
								passedFsm.tunReleaseSemaphore.acquire();
								Log.d(TAG, "tunReleaseSemaphore locked");
								passedFsm.bridge.setIoWake();
								Log.d(TAG, "waiting on tunReleaseSemaphore");
								try {
									// The fsm lock must be given up before waiting, otherwise
									// BridgeThread could not reacquire it after runIo to handle
									// CLOSE and notify this thread.
									passedFsm.lock.release();
								} catch (Exception ignored) {
								}
								try {
									// wait() gives up the monitor of tunReleaseSemaphore, so
									// BridgeThread can enter its own synchronized block on the
									// same object and call notifyAll.
									passedFsm.tunReleaseSemaphore.wait();
									passedFsm.tunReleaseSemaphore.release();
									Log.d(TAG, "done wait()ing on tunReleaseSemaphore");
								} finally {
									// Records that the lock was already released before the wait,
									// so the finally block does not release it a second time.
									waitedForTunRelease = true;
								}
							}
							break;
						default:
							break;
					}
				}
			}
			else
			{
				// there's no fsm or no bridge, so there is nothing to revoke
				sendStatus ( getString(R.string.connectStatusDisconnected), false );
			}
		}
		catch ( InterruptedException ie )
		{
			logException(TAG, ie);
		}
		catch ( IllegalAccessException iae )
		{
			logException(TAG, iae);
		}
		catch ( IotException iote )
		{
			logException(TAG, iote);
		}
		finally
		{
			// Covers every path that did not go through the semaphore wait: the INIT, CLOSE and
			// EXIT branches, states 0, 8 and 9, and exceptions thrown before the wait.
			if ( !waitedForTunRelease && passedFsm != null )
			{
				try {
					passedFsm.lock.release();
				}
				catch (Exception ignored) {}
			}
		}
	}

	/**
	 * Sends a status with no error code. sendStatusDetailed leaves errorState out of the intent
	 * when it is zero.
	 */
	public final void sendStatus(String statusString, boolean suggestNewTime) {
		sendStatusDetailed(statusString, suggestNewTime, 0);
	}

	/**
	 * Broadcasts locally with action officeVPNstatus. Receivers get the status text and the
	 * suggestNewTime flag, and, only for a positive errorState, a string resource id under the
	 * errorState extra.
	 */
	public final void sendStatusDetailed(String statusString, boolean suggestNewTime, int errorState) {
		Log.d(TAG, "Sending via LocalBroadcastManager: vpn status " + statusString);
		Intent localVpnIntent = new Intent("officeVPNstatus");
		localVpnIntent.putExtra("status", statusString);
		localVpnIntent.putExtra("suggestNewTime", suggestNewTime);
		if (errorState > 0) {
			Log.d(TAG, "Sending errorState: " + errorState);
			localVpnIntent.putExtra("errorState", errorState);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(localVpnIntent);
	}

	/**
	 * Used both as the log tag and as the notification tag, so together with notificationId every
	 * notify and cancel in this class addresses one notification.
	 */
	static final String TAG = "com.ralrotec.officevpn.VPNService";

	/**
	 * Thread that owns one VPN session. It prepares the client certificate, opens the first
	 * socket, and then drives the Bridge co-routine until the bridge reaches EXIT with no
	 * reconnect. At the end it releases the tun and any sockets still held.
	 */
	public class BridgeThread extends Thread  {
		/**
		 * Seeded in run from the current time in seconds and incremented before each new bridge,
		 * so successive bridges get different user id suffixes.
		 */
		public int connectionCounter;

		/**
		 * The shared state machine for this session. run sets it to null when the thread ends.
		 */
		public StateMachine fsm;

		public BridgeThread ( StateMachine provFsm )
		{
			fsm = provFsm;
		}

		/**
		 * Generates a private key and CSR from the profile's keySize, cn, o and ou, then posts the
		 * CSR with the current UTC time to enrollURL. On success it stores the returned PKCS7 and
		 * a PKCS12 protected by a fresh random password. Returns true on any failure, and false
		 * only after both files and their sizes have been written.
		 */
		public boolean enrollCertificate() {

			// The profile preferences supply the enrollment inputs and receive the file sizes and
			// the PKCS12 password.
			SharedPreferences  sharedPrefs  = getSharedPreferences(getString(R.string.profileFileName), MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPrefs.edit();

			Log.d ( TAG, "Getting cert" );
			byte[] privateKey = CertUtils.generatePrivateKey(sharedPrefs.getInt("keySize", 0));
			Log.d ( TAG, "key generated");
			byte[] csr        = CertUtils.generateCsr(privateKey, sharedPrefs.getString("cn",""), sharedPrefs.getString("o", ""), sharedPrefs.getString("ou",""));
			Log.d ( TAG, "CSR generated" );
			// Base64.DEFAULT wraps lines, so the encoded CSR contains line breaks, which
			// URLEncoder then percent-encodes with the rest.
			byte[] csrBase64  = Base64.encode(csr, Base64.DEFAULT);

			HttpsURLConnection conn         = null;
			boolean            certError    = true;

			try {
				String enrollUrl = sharedPrefs.getString("enrollURL", "");
				// Uses the system proxy choice for the enrollment URL. Only the first entry is
				// examined, and a DIRECT entry leaves proxyServer and proxyPort empty, which means
				// a direct connection.
				List<Proxy> proxyArray = ProxySelector.getDefault().select(new URI(enrollUrl));
				String proxyServer = "";
				String proxyPort = "";
				if (proxyArray != null) {
					Proxy enrollmentProxy = proxyArray.get(0);
					Proxy.Type proxyType = enrollmentProxy.type();
					if (!proxyType.equals(Proxy.Type.DIRECT)) {
						InetSocketAddress proxyAddress = (InetSocketAddress) enrollmentProxy.address();
						proxyServer = proxyAddress.getHostName();
						proxyPort = "" + proxyAddress.getPort();
					}
				}

				Proxy proxy = null;

				// A non-DIRECT proxy is always used as an HTTP proxy, built from an unresolved
				// address so that no name lookup happens at this point.
				if (!proxyServer.equalsIgnoreCase("") && !proxyPort.equalsIgnoreCase("")) {
					proxy = new Proxy(Proxy.Type.HTTP,
                            InetSocketAddress.createUnresolved(proxyServer, Integer.parseInt(proxyPort)));
				}

				URL url = new URL(enrollUrl);
				// The time field uses the dateFormat resource pattern in UTC. A 409 in the reply
				// means the server rejected this time.
				SimpleDateFormat dateFormatter = new SimpleDateFormat(getString(R.string.dateFormat));
				dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
				String reqTime = dateFormatter.format(new Date(System.currentTimeMillis()));

				Log.d(TAG, "time: " + reqTime);
				// The form body carries the time and the Base64 CSR between PEM request markers.
				// Only the time and the Base64 text are URL-encoded; the markers are sent as they
				// stand.
				String postData = "time=" + URLEncoder.encode(reqTime, "UTF-8")
						+ "&csr=-----BEGIN CERTIFICATE REQUEST-----"
						+ URLEncoder.encode(new String(csrBase64), "UTF-8")
						+ "-----END CERTIFICATE REQUEST-----";

				if (proxy != null) {
					conn = (HttpsURLConnection) url.openConnection(proxy);
				} else {
					conn = (HttpsURLConnection) url.openConnection();
				}
				conn.setDoOutput(true);
				conn.setRequestProperty("User-Agent", userAgent);
				conn.setRequestProperty("Accept", "application/json");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// Fixed-length streaming needs the exact byte count. The count and the write both
				// use postData.getBytes() with the same default charset, so they match.
				conn.setFixedLengthStreamingMode(postData.getBytes().length);

				BufferedOutputStream os = new BufferedOutputStream(conn.getOutputStream());
				os.write(postData.getBytes());
				os.close();

				Log.d(TAG, "CSR sent");
				conn.connect();

				String statusMessage = "" ;
				// Errors can also arrive in a 200 reply: a body containing the word error is
				// treated as a failure and searched for 400, 403 or 409.
				if (conn.getResponseCode() == 200) {
					BufferedReader streamReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
					StringBuilder responseStrBuilder = new StringBuilder();
					String inputStr;
					while ((inputStr = streamReader.readLine()) != null) {
						responseStrBuilder.append(inputStr);
					}
					statusMessage = responseStrBuilder.toString();
					if (!statusMessage.contains("error")) {

						// now we have the PKCS7
						Log.d(TAG, "PKCS7 read");
						// The reply is a JSON object whose caResponse field holds the PKCS7 as
						// unwrapped Base64.
						JSONObject stringObj = (JSONObject) new JSONTokener(statusMessage).nextValue();
						byte[] pkcs7 = Base64.decode(stringObj.getString("caResponse"),Base64.NO_WRAP);

						FileOutputStream outputStream;
						outputStream = openFileOutput(getString(R.string.p7FileName), Context.MODE_PRIVATE);
						outputStream.write(pkcs7);
						outputStream.flush();
						outputStream.close();
						// The size is saved because run sizes its PKCS7 read buffer from
						// PKCS7bytes rather than from the file.
						editor.putInt("PKCS7bytes", pkcs7.length);
						editor.commit();

						Log.d ( TAG, "PKCS7 stored");

						// The password length comes from a resource and falls back to 64 bytes
						// when that value is zero or negative.
						int pkcs12PasswordBytes = getResources().getInteger(R.integer.PKCS12passwordBytes);
						if ( pkcs12PasswordBytes <= 0 )
						{
							pkcs12PasswordBytes = 64;
						}
						byte[] pkcs12Password = new byte[pkcs12PasswordBytes];
						byte[] randomBytes = CertUtils.generateRandomBytes(pkcs12PasswordBytes);
						Log.d(TAG, "CertUtils.generateRandomBytes generated successfully");
						// The Base64 text of the random bytes, not the raw bytes, is the PKCS12
						// password. run reads it back from VPNPassword and passes its bytes to
						// TLSContext.
						String passwordBytesB64 = Base64.encodeToString(randomBytes, Base64.NO_WRAP);
						editor.putString("VPNPassword", passwordBytesB64);
						editor.commit();

						// Save the PKCS12 file
						byte[] pkcs12 = CertUtils.createPkcs12(privateKey, pkcs7, passwordBytesB64.getBytes());
						Log.d ( TAG, "PKCS12 generated" );
						// Any previous PKCS12 is deleted before the new one is written.
						if (Arrays.asList(fileList()).contains(getString(R.string.p12FileName))) {
							deleteFile(getString(R.string.p12FileName));
						}
						FileOutputStream pkcs12OutputStream = openFileOutput(getString(R.string.p12FileName), Context.MODE_PRIVATE);
						pkcs12OutputStream.write(pkcs12);
						pkcs12OutputStream.flush();
						pkcs12OutputStream.close();
						// run sizes its PKCS12 read buffer from this value.
						editor.putInt("PKCS12bytes", pkcs12.length);
						editor.commit();
						Log.d ( TAG, "PKCS12 stored" );
						certError    = false;
					} else {
						Log.d(TAG, "Response from certificate enrollment: [" + statusMessage + "]");
						// The status codes are matched as substrings of the error body. Only 409
						// also tells the UI, through suggestNewTime, that the device time should
						// be changed.
						if (statusMessage.contains("400")) {
							Log.e( TAG, "API 400 Bad Request - problem with certificate enrollment POST");
						} else if (statusMessage.contains("403")) {
							Log.e(TAG, "API 403 Forbidden - Certificate enrollment for the submitted URL not allowed.");
						} else if (statusMessage.contains("409")) {
							Log.e(TAG, "API 409 Conflict - device's time is not allowed for enrollment");
							sendStatus(getString(R.string.connectStatusDisconnected), true);
						}
					}
				} else {
					// Non-200 replies are only logged, and certError stays true.
					statusMessage = "HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage();
					Log.e(TAG, statusMessage);
				}

			} catch ( IOException ioe )
			{
				logException(TAG, ioe);
			} catch (URISyntaxException ue ) {
				logException(TAG, ue);
			} catch (JSONException je) {
				logException(TAG, je);
			} finally
			{
				if (conn != null) {
					conn.disconnect();
				}
			}
			return certError;
		}

		/**
		 * Reads the stored PKCS7 as PEM and picks the certificate with the earliest notAfter. It
		 * saves that expiry to the preferences and returns true when the expiry has passed or
		 * falls inside the startRenewAttemptWindowMs window before it. Expired or not-yet-valid
		 * exceptions also return true; other certificate parse errors return false.
		 */
		public final boolean needsRenewal(byte[] p7bin) {
			SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.profileFileName), MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPrefs.edit();

			// Wrapping the DER bytes in PKCS7 PEM markers lets the X.509 CertificateFactory read
			// the whole chain from text.
			String p7pem = "-----BEGIN PKCS7-----\r\n"
                    + Base64.encodeToString(p7bin, Base64.NO_WRAP)
                    + "\r\n-----END PKCS7-----";
			boolean renew = false;
			try {
				CertificateFactory fact = CertificateFactory.getInstance("X.509");
				Iterator<? extends Certificate> certs = fact.generateCertificates(new ByteArrayInputStream(p7pem.getBytes())).iterator();
				Date validTo = null;
				Date validFrom = null;

				// use the certificate that expires first
				while (certs.hasNext()) {
					X509Certificate cert = (X509Certificate) certs.next();
					// The first certificate seeds both dates. A later certificate replaces them
					// only when it expires strictly earlier.
					if (validTo == null) {
						validTo = cert.getNotAfter();
					}
					if (validFrom == null) {
						validFrom = cert.getNotBefore();
					}
					if (cert.getNotAfter().before(validTo)) {
						validTo = cert.getNotAfter();
						validFrom = cert.getNotBefore();
						// checkValidity runs only for a certificate that replaced an earlier
						// expiry. Its expired or not-yet-valid exception makes the method return
						// true through the catch blocks below.
						cert.checkValidity();
					}
				}

				long validToMillis = validTo.getTime();
				// Example: with validTo on day 100 and a window of 30 days in milliseconds,
				// renewal attempts start on day 70.
				Date renewAttempts = new Date(validTo.getTime() - Long.parseLong(getString(R.string.startRenewAttemptWindowMs)));
				Log.d(TAG, "Cert is valid from:          " + validFrom.toString());
				Log.d(TAG, "It is currently:             " + new Date(System.currentTimeMillis()).toString());
				Log.d(TAG, "Start renewal attempts from: " + renewAttempts);
				Log.d(TAG, "Cert is valid until:         " + validTo.toString());
				// An expiry already passed is checked first. A certificate still valid is renewed
				// early only once the current time is past renewAttempts.
				if (validTo.before(new Date(System.currentTimeMillis()))) {
					Log.d(TAG, "Client certificate has expired, we need to renew.");
					renew = true;
				} else if (new Date(System.currentTimeMillis()).after(renewAttempts)) {
					Log.d(TAG, "Client certificate is within " + TimeUnit.MILLISECONDS.toDays(Long.parseLong(getString(R.string.startRenewAttemptWindowMs))) + " days of expiry, try to renew");
					renew = true;
				} else {
					Log.d(TAG, "Cert is still valid");
				}
				// The expiry is stored both as text and as milliseconds, and only on the path that
				// threw no exception.
				editor.putString("clientCertExpiry", validTo.toString());
				editor.putLong("clientCertExpiryMillis", validToMillis);
				editor.commit();
				return renew;
			} catch (CertificateExpiredException e) {
				Log.e(TAG, "Caught CertificateExpiredException => will attempt to renew certificate");
				return true;
			} catch (CertificateNotYetValidException e) {
				Log.e(TAG, "Caught CertificateNotYetValidException => will attempt to renew certificate");
				return true;
			} catch (CertificateException e) {
				logException(TAG, e);
				return false;
			}
		}

		// restarts the session over a new bridge, keeping the existing tun
		public final void startBridge(ParcelFileDescriptor pFileDescriptor) throws IotException, UnknownHostException
		{
			// get a handle to shared prefs first up
			SharedPreferences sharedPrefs = getSharedPreferences ( getString ( R.string.profileFileName ), MODE_PRIVATE );

			// get a handle to the notification manager for notifiying the user we're reconnecting
			NotificationManager nm = (NotificationManager) getSystemService ( NOTIFICATION_SERVICE );

			// and build a reconnecting notification
			NotificationCompat.Builder b = new NotificationCompat.Builder(VPNService.this);
			// The lost-connection notification stays while the new bridge waits for data or
			// connectivity; tapping it opens StatusActivity.
			b.setContentTitle(getString(R.string.notificationConnectionLostTitle));
			b.setContentText(   getString(R.string.notificationConnectionLostText ));
			b.setOngoing        ( true );
			b.setContentIntent  ( PendingIntent.getActivity ( VPNService.this, 0, new Intent(VPNService.this, StatusActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT ));

			b.setSmallIcon(R.drawable.ic_notification);

			final Notification notification = b.build();
			nm.notify(TAG, notificationId, notification);

			sendStatusDetailed(getString(R.string.connectStatusConnecting), false, 0);

			// create and init a bridge
			Bridge bridge = new Bridge();
			// The new bridge reuses the existing tun descriptor, so the VPN interface stays up
			// while the session is rebuilt.
			bridge.setTun ( pFileDescriptor.getFd() );
			// The user id is the incremented counter in lowercase hex, left-padded with zeros. The
			// loop bound 8 - userId.length() shrinks as zeros are added, so a 6-digit id ends with
			// 8 digits but a 5-digit id ends with 7.
			String userId = Integer.toHexString(++connectionCounter);
			if ( userId.length() < 8 )
			{
				for ( int i = 0; i <= 8 - userId.length(); i++ )
					userId = "0" +userId;
			}
			// Credentials are the userName preference, a '>' and the id, with an empty second
			// argument.
			bridge.setCredentials ( sharedPrefs.getString ( "userName", "" ) + ">" + userId, "" );
			bridge.setSecondaryDns(InetAddress.getByName("255.255.255.255"));
			// Assigned without taking the lock because the only caller is the BridgeThread loop,
			// which already holds it.
			fsm.bridge = bridge;
			// With an active, connected network the fsm waits for held data; otherwise it waits
			// for connectivityReceiver to report a network.
			final ConnectivityManager connectivityManager       = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo currentPhysicalNetworkInfo        = connectivityManager.getActiveNetworkInfo();
			if (currentPhysicalNetworkInfo != null && currentPhysicalNetworkInfo.isAvailable() && currentPhysicalNetworkInfo.isConnected()) {
				fsm.state = StateMachine.State.RECONNECT_WAIT_DATA;
			}
			else {
				fsm.state = StateMachine.State.RECONNECT_WAIT_CONNECTIVITY;
			}
		}

		/**
		 * Sets the bridge system configuration and makes sure a valid certificate exists, then
		 * opens the first socket and runs the bridge loop under the fsm lock. The finally blocks
		 * close the tun and any leftover sockets, report disconnected, release the lock and
		 * broadcast nullGlobals.
		 */
		@Override
		public void run()
		{
			SharedPreferences sharedPrefs   = getSharedPreferences ( getString ( R.string.profileFileName ), MODE_PRIVATE );

			// Seeding from the time in seconds makes the user ids of separate runs differ.
			connectionCounter = (int) (System.currentTimeMillis() / 1000);

			// initialize/override the bridge infrastructure system configuration
			SysInit.setSysConfig ( "bridge.log_level", "1" );
			SysInit.setSysConfig ( "JNIutils.config.debug.class_name", "com/ralrotec/android/Debug" );
			SysInit.initSystem();

			// report back to the activity that it still should display 'connecting'
			sendStatus(getString(R.string.connectStatusConnecting), false);

			boolean certError;
			// Enrollment runs only when no PKCS12 file is stored yet. An existing file is kept
			// until the PKCS7 expiry check below asks for renewal.
			if (!Arrays.asList(fileList()).contains(getString(R.string.p12FileName))) {
				certError = enrollCertificate();
			} else {
				certError = false;
			}

			if (!certError) {
				byte[] certBytes        = null;
				try {
					FileInputStream inputStream = openFileInput(getString(R.string.p7FileName));
					// The buffer is sized from PKCS7bytes saved by enrollCertificate, and a single
					// read() call is made into it.
					certBytes = new byte[sharedPrefs.getInt("PKCS7bytes", 0)];
					inputStream.read(certBytes);
					inputStream.close();
				} catch (FileNotFoundException e) {
					Log.e(TAG, "Couldn't find the PKCS7 to read");
					logException(TAG, e);
					certError = true;
				} catch (IOException e) {
					Log.e(TAG, "Error reading PKCS7");
					logException(TAG, e);
					certError = true;
				}
				// A certificate that is expired or near expiry triggers a new enrollment, whose
				// result replaces certError.
				if (certBytes != null && needsRenewal(certBytes)) {
					certError = enrollCertificate();
				}
			} else {
				try {
					// On enrollment failure the fsm is put into EXIT under the lock. certError
					// stays true, so the session block below is skipped and only the finally
					// cleanup runs.
					fsm.acquireLock();
					fsm.setState(StateMachine.State.EXIT);
				}
				catch ( InterruptedException ie)
				{
					logException(TAG, ie);
				}
				finally {
					fsm.releaseLock();
				}

				// report back to the activity that we want it to display 'disconnected'
				sendStatus(getString(R.string.connectStatusDisconnected), false);
				Log.e(TAG, "We couldn't get a cert to start the bridge");
			}

			ParcelFileDescriptor pFileDescriptor = null;
			// Holds the last socket fd taken from the fsm, so the finally block can close it when
			// it is non-negative.
			int pendingSocket = -1;
			try {
				try {
					if (!certError) {
						// The lock taken here is held for the rest of the session except while
						// runIo runs; the finally block releases it.
						fsm.acquireLock();
						TLSContext tlsContext;
						// A TLS context and the first bridge are made only while the fsm is still
						// in INIT. Otherwise no bridge is set, and the loop below exits on its
						// first pass.
						if (fsm.getState() != StateMachine.State.INIT) {
							tlsContext = null;
						} else {
							// The PKCS12 and the Base64 password from enrollCertificate form the
							// TLS context used for every bridge.start in this run.
							FileInputStream stream = openFileInput(getString(R.string.p12FileName));
							byte[] pkcs12      = new byte[sharedPrefs.getInt("PKCS12bytes", 0)];
							stream.read(pkcs12);
							stream.close();

							byte[] password = sharedPrefs.getString("VPNPassword", "").getBytes();

							// build a new TLSContext from our stored PKCS12 + password
							tlsContext = new TLSContext(pkcs12, password);
							// firstAttempt true makes openSocket resolve the NAS name again and
							// skip the numbered reconnect notification.
							int socket = openSocket(true);
							if (socket >= 0) {
								// The socket is queued as the pending event. The first loop pass
								// in WAIT_S with ioWake set takes it and starts the bridge on it.
								fsm.setPendingEvent(socket);

								// create and init a bridge
								Bridge bridge = new Bridge();
								String userId = Integer.toHexString(++connectionCounter);
								if ( userId.length() < 8 )
								{
									for ( int i = 0; i <= 8 - userId.length(); i++ )
										userId = "0" +userId;
								}
								bridge.setCredentials ( sharedPrefs.getString ( "userName", "" ) + ">" + userId, "" );
								bridge.setSecondaryDns(InetAddress.getByName("255.255.255.255"));
								fsm.setBridge(bridge);
								// Setting ioWake makes the first pass after runIo take the WAIT_S
								// branch and pick up the queued socket.
								fsm.getBridge().setIoWake();
								fsm.setState(StateMachine.State.WAIT_S);
							}
							else {
								Log.e(TAG, "getSocket returned an invalid socket");
								fsm.setState(StateMachine.State.EXIT);
							}
						}

						// create a new system notification for when we're disconnected
						NotificationManager notificationManager     = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						NotificationCompat.Builder disconnectedNotificationBuilder = new NotificationCompat.Builder(VPNService.this);
						disconnectedNotificationBuilder.setContentTitle(getString(R.string.notificationConnectionLostTitle));
						disconnectedNotificationBuilder.setContentText(getString(R.string.notificationConnectionLostText));
						disconnectedNotificationBuilder.setOngoing(true);
						disconnectedNotificationBuilder.setContentIntent(PendingIntent.getActivity(VPNService.this, 0, new Intent(VPNService.this, StatusActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT));
						disconnectedNotificationBuilder.setSmallIcon(R.drawable.ic_notification);
						Notification disconnectedNotification = disconnectedNotificationBuilder.build();

						// the lock is held while this loop runs, except while the bridge co-routine runs
						for ( ;; )
						{
							// A null bridge ends the session. It is either cleared after a final
							// EXIT or was never set because the fsm was not in INIT.
							Bridge bridge = fsm.getBridge();
							if ( bridge == null )
							{
								break;
							}

							// runIo runs without the fsm lock so that revoke, SocketThread workers
							// and the receivers can change the state and set ioWake in the
							// meantime.
							fsm.releaseLock();
							try {
								bridge.runIo(); // co-routine run until it yields
							}
							catch (IotException iotException)
							{
								logException(TAG, iotException);
							}
							fsm.acquireLock();

							Log.d(TAG, "[Bridge is in " + stateName(bridge.getState()) + "]");
							if (bridge.getState() == 9) {
								Log.d(TAG, "[Bridge exit is " + exitCodeName(bridge.getExit()) + "]");
							}
							Log.d(TAG, "[Bridge ioWake is" + (bridge.isIoWakeSet() ? "" : " not") + " set]");
							Log.d (TAG, "[FSM    is in " +fsm.getState().name() + "]");

							// Traffic counters are logged only for bridge states 1 to 7.
							if ( bridge.getState() != 0 && bridge.getState() != 9 && bridge.getState() != 8 )
							{
								Log.i(TAG, "[Tx: " + bridge.getIotInfo().getTxCount() + " Rx: " + bridge.getIotInfo().getRxCount() + "(Dropping " + bridge.getIotInfo().getDropPercent() + "%)]");
							}

							// An ioWake set by another thread is handled before the bridge state.
							// The flag is cleared only after WAIT_S, CLOSE or EXIT has been acted
							// on; the other continue paths leave it set.
							if (bridge.isIoWakeSet()) {
								Log.d(TAG, "isSetIoWake");

								StateMachine.State state = fsm.getState();
								if ( state == StateMachine.State.WAIT_S )
								{
									// a socket may have come in
									pendingSocket = fsm.takePendingEvent();
									if ( pendingSocket == -1 )
									{
										continue;
									}
									notificationManager.cancel(TAG, notificationId);
									// The bridge takes the socket fd together with the TLS
									// context, and the fsm then waits for server verification.
									bridge.start(tlsContext, pendingSocket);
									fsm.setState(StateMachine.State.WAIT_VERIFY);
								}
								else if ( state == StateMachine.State.CLOSE )
								{
									// In CLOSE the bridge is wound down according to its own
									// state. INIT exits directly, while states 1 to 7 are shut
									// down and fall through into the tun release check.
									switch ( bridge.getState() )
									{
										case 0:
											bridge.exit();
											break;
										case 1:
										case 2:
										case 3:
										case 4:
										case 5:
										case 6:
										case 7:
											bridge.shutdown();
										// A bridge that has already reached SHUTDOWN or EXIT
										// needs no shutdown, but revoke may still be waiting.
										case 8:
										case 9:
											// A zero permit count means revoke is blocked in
											// wait() on tunReleaseSemaphore. -1 is passed to setTun,
											// and then the waiter is woken.
											if (fsm.tunReleaseSemaphore.availablePermits() == 0) {
												Log.d(TAG, "tunReleaseSemaphore is locked, setT(-1) and notify");
												bridge.setTun(-1);
												Log.d(TAG, "setT at " + System.currentTimeMillis());
												synchronized (fsm.tunReleaseSemaphore) {
													fsm.tunReleaseSemaphore.notifyAll();
													Log.d(TAG, "notifyAll() done");
												}
											}
											break;
										default:
											break;
									}
									// stopAll is called on the socket workers on every CLOSE pass.
									fsm.stopAll();
								}
								else if ( state == StateMachine.State.EXIT )
								{
									// EXIT reports disconnected and shuts the bridge down. Once
									// the bridge reaches state 9, the switch below clears it and
									// the loop ends.
									sendStatus(getString(R.string.connectStatusDisconnected), false);
									bridge.shutdown();
								}
								else
								{
									// Other fsm states leave ioWake set and run the bridge again.
									continue;
								}

								bridge.clearIoWake();
								continue;
							}

							switch ( bridge.getState() )
							{
								case 0: // BRIDGE_STATE_INIT
								{
									StateMachine.State state = fsm.getState();
									// In RECONNECT_WAIT_DATA a new connection is started only when
									// packets are waiting in the hold queue. An empty queue just
									// keeps the notification up.
									if ( state == StateMachine.State.RECONNECT_WAIT_DATA )
									{
										notificationManager.notify(TAG, notificationId, disconnectedNotification);
										Log.d ( TAG, "Checking hold Q" );
										if ( bridge.getHoldQLength() <= 0 )
										{
											Log.d ( TAG, "No data to send" );
											break;
										}
										Log.d ( TAG, "We have data, moving into a connect" );
										Log.d ( TAG, "Starting another socket thread" );
										// The socket is opened on its own thread because
										// openSocket can block through retries and sleeps. The
										// worker hands the socket back through pendingEvent and
										// ioWake while the fsm is in WAIT_S.
										new SocketThread(VPNService.this.fsm).start();
										fsm.setState(StateMachine.State.WAIT_S);
									}
									else if ( state == StateMachine.State.RECONNECT_WAIT_CONNECTIVITY )
									{
										notificationManager.notify(TAG, notificationId, disconnectedNotification);
									}
									break;
								}

								// The server is checked only in WAIT_VERIFY, against the nasFQDN
								// preference. An untrusted server makes the bridge exit and the
								// fsm go to EXIT.
								case 2: // BRIDGE_STATE_VERIFY_SERVER
								{
									Log.d(TAG, "BRIDGE_STATE_VERIFY_SERVER");
									if (fsm.getState() != StateMachine.State.WAIT_VERIFY) {
										break;
									}
									if (bridge.isServerTrusted(sharedPrefs.getString ( "nasFQDN", ""))) {
										Log.d ( TAG, "server is trusted" );
										bridge.continueState();
										fsm.setState(StateMachine.State.WAIT_T);
									}
									else {
										Log.d ( TAG, "server not trusted, exiting" );
										bridge.exit();
										fsm.setState(StateMachine.State.EXIT);
									}
									break;
								}

								case 4: // BRIDGE_STATE_PAP_FAILED
								{
									Log.d(TAG, "BRIDGE_STATE_PAP_FAILED exiting");
									bridge.exit();
									fsm.setState(StateMachine.State.EXIT);
									break;
								}

								case 6: // BRIDGE_STATE_WAIT_SET_T
								{
									// The tun is built once per run, using the local address the
									// bridge negotiated. Later bridges in the same run reuse it
									// through startBridge.
									if ( pFileDescriptor == null && fsm.getState() == StateMachine.State.WAIT_T )
									{
										// make a TUN
										VpnService.Builder builder = VPNService.this.new Builder();

										Log.d(TAG, "Setting up VPN interface: ");

										Log.d(TAG, "    Adding address " + bridge.getLocalAddress() + "/32");
										builder.addAddress(bridge.getLocalAddress(), 32);

										Log.d(TAG, "    Adding route 0.0.0.0/0");
										// The default route sends all IPv4 traffic into the tun.
										builder.addRoute("0.0.0.0", 0);

										Log.d(TAG, "    Adding DNS server " + bridge.getPrimaryDns());
										// The DNS server and search domains are added only when
										// the injected DnsPolicy does not use the system DNS, and
										// empty suffix entries are skipped.
										if (!component.usesSystemDns()) {
											builder.addDnsServer(bridge.getPrimaryDns());
											Set<String> dnsSuffixes = sharedPrefs.getStringSet("dnsSuffixes", null);
											if (dnsSuffixes != null && dnsSuffixes.size() >= 1) {
												for (String searchDomain : dnsSuffixes) {
													if (!searchDomain.equals("")) {
														Log.d(TAG, "    Adding search domain " + searchDomain);
														builder.addSearchDomain(searchDomain);
													}
												}
											}
										}

										Log.d(TAG, "    Adding session name " + sharedPrefs.getString("userName", ""));
										builder.setSession(sharedPrefs.getString("userName", ""));

										// Defaults to VPNinterfaceError and is narrowed only when
										// the exception message matches a known text.
										int errorState = R.string.VPNinterfaceError;
										try {
											// establish can also return null, which the finally
											// block treats the same as a rejected tun.
											pFileDescriptor = builder.establish();
										} catch ( IllegalStateException ise ) {
											logException(TAG, ise);
											if (ise.getMessage().equalsIgnoreCase("Cannot create interface")) {
												errorState = R.string.noTunDevice;
											}
											sendStatusDetailed(getString(R.string.connectStatusDisconnected), false, errorState);
										} catch ( SecurityException securityException ) {
											logException(TAG, securityException);
											if (securityException.getMessage().equalsIgnoreCase("Restricted users cannot establish VPNs")) {
												errorState = R.string.restrictedUsers;
											}
											sendStatusDetailed(getString(R.string.connectStatusDisconnected), false, errorState);
										} finally {
											if ( pFileDescriptor != null )
											{
												Log.d ( TAG, "VPN interface established" );
												bridge.setTun(pFileDescriptor.getFd());
											}
											else // rejected TUN
											{
												fsm.setState(StateMachine.State.EXIT);
												bridge.setIoWake();
											}
										}
									}
									// Without a tun the fsm stays in EXIT and the bridge is shut
									// down on the next pass.
									if ( pFileDescriptor != null )
									{
										// continueState lets the bridge move on from WAIT_SET_T;
										// the fsm becomes OPEN and the UI is told it is connected.
										bridge.continueState();
										fsm.setState(StateMachine.State.OPEN);
										sendStatus(getString(R.string.connectStatusConnected), false);
									}
									break;
								}

								// At bridge EXIT, the fsm state and the exit code decide between
								// ending the thread and calling startBridge on the tun still held.
								// The continue in a reconnect case skips the setBridge(null)
								// below.
								case 9: // BRIDGE_STATE_EXIT
								{
									int exitCode;
									switch ( fsm.getState() )
									{
										// States that are already going down or waiting to
										// reconnect end the thread.
										case INIT:
										case CLOSE:
										case RECONNECT_WAIT_DATA:
										case RECONNECT_WAIT_CONNECTIVITY:
										case EXIT:
											Log.d ( TAG, "BridgeThread is exiting: BRIDGE_STATE_EXIT && FSM_STATE_" + fsm.getState().name() );
											break;

										// In WAIT_S, IOT_ERROR_IND (4) and IOT_SSL_ERR (7) end the
										// thread; any other exit reconnects if a tun exists, and
										// ends the thread too when none does yet.
										case WAIT_S:
											exitCode = bridge.getExit();
											if ( exitCode != 4 && exitCode != 7 )
											{
												if ( pFileDescriptor != null )
												{
													startBridge(pFileDescriptor);
													continue;
												}
											}
											Log.d ( TAG, "BridgeThread is exiting: BRIDGE_STATE_EXIT && FSM_STATE_WAIT_S && "+exitCodeName ( bridge.getExit() ) );
											break;

										// In WAIT_VERIFY a failed server check (1) also ends the
										// thread, along with codes 4 and 7.
										case WAIT_VERIFY:
											exitCode = bridge.getExit();
											if ( exitCode != 1 && exitCode != 4 && exitCode != 7 )
											{
												if ( pFileDescriptor != null )
												{
													startBridge(pFileDescriptor);
													continue;
												}
											}
											Log.d ( TAG, "BridgeThread is exiting: BRIDGE_STATE_EXIT && FSM_STATE_WAIT_VERIFY && "+exitCodeName ( bridge.getExit() ) );
											break;

										// In WAIT_T, PAP (2) and IPCP (3) failures also end the
										// thread. For example, exit code 5 with a tun held calls
										// startBridge, while exit code 2 ends the thread.
										case WAIT_T:
											exitCode = bridge.getExit();
											if ( exitCode != 2 && exitCode != 3 && exitCode != 4 && exitCode != 7 )
											{
												if ( pFileDescriptor != null )
												{
													startBridge(pFileDescriptor);
													continue;
												}
											}
											Log.d ( TAG, "BridgeThread is exiting: BRIDGE_STATE_EXIT && FSM_STATE_WAIT_T && "+exitCodeName ( bridge.getExit() ) );
											break;

										// Reached only in OPEN. Here only OK (0), IOT_IO_ERR
										// (5), IOT_SHUTDOWN (6) and IOT_SSL_ERR (7) reconnect;
										// other codes end the thread.
										default:
											exitCode = bridge.getExit();
											if ( exitCode != 0 && exitCode != 5 && exitCode != 6 && exitCode != 7 )
											{
												Log.d ( TAG, "BridgeThread is exiting: BRIDGE_STATE_EXIT && DEFAULT-FSM_STATE_"+fsm.getState().name()+" && "+exitCodeName ( bridge.getExit() ) );
												break;
											}
											// reconnect over the tun we still hold
											if ( pFileDescriptor != null )
											{
												startBridge(pFileDescriptor);
											}
											continue;
									}

									// Clearing the bridge makes the loop end at its next null
									// check.
									fsm.setBridge(null);
									break;
								}

								default:
									break;
							}
						}
					}
				} catch ( IotException iotException ) {
					logException(TAG, iotException);
				} catch ( IOException ioe ) {
					logException(TAG, ioe);
				} catch ( InterruptedException ie ) {
					logException(TAG, ie);
				} catch ( IllegalAccessException iae ) {
					logException(TAG, iae);
				} finally {
					// release the tun and any sockets still held
					try {
						// Cleanup closes the tun, the last socket taken, and any socket still
						// queued in the fsm, then reports disconnected and releases the fsm lock.
						if ( pFileDescriptor != null ) {
							pFileDescriptor.close();
						}
						if ( pendingSocket >= 0 ) {
							ParcelFileDescriptor.fromFd(pendingSocket).close();
						}
						fsm.stopAll();
						int unusedSocket = fsm.takePendingEvent();
						if ( unusedSocket >= 0 ) {
							ParcelFileDescriptor.adoptFd(unusedSocket).close();
						}
						sendStatus(getString(R.string.connectStatusDisconnected), false);
						fsm.releaseLock();
					} catch ( IOException ioe ) {
						logException(TAG, ioe);
					}
				}
			} finally {
				// Dropping the fsm reference and broadcasting nullGlobals lets the main thread
				// clear its fields, so the next VPN_CONNECT creates a new fsm and thread.
				fsm = null;
				sendNullGlobals();
			}
		}

		/**
		 * Maps bridge exit codes 0 to 7 to names for the logs; any other value gives an empty
		 * string.
		 */
		public String exitCodeName(int ec)
		{
			switch (ec) {
				case 0:
					return "BRIDGE_EXIT_OK";
				case 1:
					return "BRIDGE_EXIT_VERIFY_SERVER";
				case 2:
					return "BRIDGE_EXIT_PAP_FAILED";
				case 3:
					return "BRIDGE_EXIT_IPCP_FAILED";
				case 4:
					return "BRIDGE_EXIT_IOT_ERROR_IND";
				case 5:
					return "BRIDGE_EXIT_IOT_IO_ERR";
				case 6:
					return "BRIDGE_EXIT_IOT_SHUTDOWN";
				case 7:
					return "BRIDGE_EXIT_IOT_SSL_ERR";
				default:
					return "";
			}
		}

		/**
		 * Maps bridge states 0 to 9 to names for the logs; the numbers match the case labels used
		 * throughout this class.
		 */
		public String stateName(int state)
		{
			switch (state) {
				case 0:
					return "BRIDGE_STATE_INIT";
				case 1:
					return "BRIDGE_STATE_CONNECT";
				case 2:
					return "BRIDGE_STATE_VERIFY_SERVER";
				case 3:
					return "BRIDGE_STATE_PAP";
				case 4:
					return "BRIDGE_STATE_PAP_FAILED";
				case 5:
					return "BRIDGE_STATE_IPCP";
				case 6:
					return "BRIDGE_STATE_WAIT_SET_T";
				case 7:
					return "BRIDGE_STATE_OPEN";
				case 8:
					return "BRIDGE_STATE_SHUTDOWN";
				case 9:
					return "BRIDGE_STATE_EXIT";
				default:
					return "";
			}
		}
	}

	/**
	 * Opens one socket for a reconnect without holding the fsm lock. It hands the socket to the
	 * bridge through pendingEvent when the fsm still wants this worker's socket, and closes it
	 * otherwise.
	 */
	public class SocketThread extends Thread {
		/**
		 * Index returned by fsm.startWorker and compared with fsm.activeIndex to tell whether this
		 * worker is still the current one.
		 */
		public int workerIndex;
		public StateMachine fsm;

		public SocketThread (StateMachine provFsm) { fsm = provFsm; }

		@Override
		public void run() {
			// set when the socket was not handed over to the bridge and has to be closed here
			boolean releaseSocket   = false;
			int socket              = -1;

			try
			{
				fsm.acquireLock();
				// get a number to identify this worker
				workerIndex = fsm.startWorker(getResources().getInteger(R.integer.socketThreadGuardTimeoutSeconds) * 1000);
				fsm.releaseLock();

				// this is the potentially-blocking call
				socket = openSocket(false);

				fsm.acquireLock();
				// The socket is used only if this is the active worker and the fsm is still in
				// WAIT_S. After a revoke or a newer worker, it is closed instead.
				if ( workerIndex == fsm.activeIndex && fsm.getState() == StateMachine.State.WAIT_S )
				{
					// try and forward the socket onto the bridge
					if ( fsm.isStopped ( workerIndex ) || socket < 0 )
					{
						// A stopped worker or a failed open (-1) sends the fsm back to
						// RECONNECT_WAIT_DATA, so BridgeThread starts another worker when data is
						// held.
						fsm.state = StateMachine.State.RECONNECT_WAIT_DATA;
						releaseSocket = true;
					}
					else
					{
						// pendingEvent plus ioWake is the handoff that BridgeThread reads in its
						// WAIT_S branch.
						fsm.pendingEvent = socket;
						fsm.bridge.setIoWake();
					}
				}
				else
				{
					releaseSocket = true;
				}
			}
			catch ( InterruptedException inte )
			{
				logException(TAG, inte);
			}
			catch (IllegalAccessException iae )
			{
				logException(TAG, iae);
			}
			catch ( IotException iote )
			{
				logException(TAG, iote);
			}
			finally
			{
				// Every path reaches this release, including those that returned from the second
				// acquireLock with the lock held.
				fsm.releaseLock();
				if ( releaseSocket )
				{
					// release the socket
					try {
						// adoptFd takes ownership of the raw fd, so close() closes the socket.
						ParcelFileDescriptor.adoptFd(socket).close();
					}
					catch ( IOException ioe )
					{
						logException(TAG, ioe);
					}
				}
				fsm = null;
			}
		}

	}

	/**
	 * Called by the system when VPN permission is revoked. revoke runs on the calling thread and
	 * may block until BridgeThread releases the tun; the time taken is logged.
	 */
	@Override
	public void onRevoke()
	{
		long startTime = System.currentTimeMillis();

		Log.d ( TAG, "onRevoke" );

		revoke(fsm);

		long endTime = System.currentTimeMillis();
		Log.d ( TAG, "onRevoke took " + ( endTime - startTime ) + "ms" );
	}

	/**
	 * Derived in onStartCommand from the app version and the OS release with the dots removed; for
	 * example, version 2.1 and release 9 give 219.
	 */
	public int         notificationId;
	/**
	 * Service-wide fsm shared with BridgeThread, SocketThread workers and the receivers. A
	 * non-null value means a session thread exists; globalsReceiver clears it.
	 */
	public StateMachine    fsm;
	public BridgeThread    bridgeThread;
	/**
	 * DNS policy from the application component; it decides whether the tun gets its own DNS
	 * server and search domains.
	 */
	public DnsPolicy component;
	/**
	 * Network that was active at the last successful connect. openSocket compares its type with
	 * the current network to decide whether to reuse a proxy.
	 */
	public NetworkInfo previousNetwork;
	/**
	 * Whether the last successful socket went through a proxy; globalsReceiver clears it.
	 */
	public boolean connectedThroughProxy;

	/**
	 * Addresses resolved on a first attempt and reused on reconnects, so retries can connect
	 * without a name lookup.
	 */
	public String cachedProxyAddress;
	public int cachedProxyPort;
	public String cachedNasAddress;
	/**
	 * Built in onStartCommand from the UserAgent format with the app version and OS release, and
	 * sent with the enrollment request.
	 */
	public String userAgent;

	/**
	 * Registers local receivers for state queries, disconnect requests and nullGlobals, plus a
	 * system receiver for connectivity changes; onDestroy unregisters all four.
	 */
	@Override
    public void onCreate() {
        Log.d ( TAG, "Starting up" );

		component = ((OfficeVpnApplication) getApplication()).getComponent();

		LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, new IntentFilter("com.ralrotec.officevpn.VPN_GET_STATE"));
		LocalBroadcastManager.getInstance(this).registerReceiver(disconnectReceiver, new IntentFilter("com.ralrotec.officevpn.VPN_DISCONNECT"));
		LocalBroadcastManager.getInstance(this).registerReceiver(globalsReceiver, new IntentFilter("nullGlobals"));
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

	/**
	 * Acts only on VPN_CONNECT. Without a profileID preference it opens RegisterActivity and stops
	 * the service; otherwise it starts one BridgeThread unless an fsm already exists.
	 * START_NOT_STICKY keeps the system from recreating the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences sharedPrefs = getSharedPreferences ( getString ( R.string.profileFileName ), MODE_PRIVATE );

		userAgent = String.format(getString(R.string.UserAgent),getString(R.string.app_version), Build.VERSION.RELEASE);
		notificationId = Integer.parseInt((getString(R.string.app_version) + Build.VERSION.RELEASE).replaceAll("\\.", ""));

		if ( intent.getAction().equalsIgnoreCase("com.ralrotec.officevpn.VPN_CONNECT")) {
			if (!sharedPrefs.contains("profileID")) {
				Log.d ( TAG, "No profile present" );
				Intent registerIntent = new Intent ( this, RegisterActivity.class );
				registerIntent.setAction    ( getPackageName() + ".VPN_REGISTER" );
				registerIntent.putExtra     ( getPackageName() + ".AUTH_FAIL", 1 );
		        registerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        startActivity(registerIntent);
	            stopSelf();

			}
			else {
				Log.d(TAG, "Starting VPNService");
				// A repeated VPN_CONNECT while a session thread is alive does nothing.
				if (fsm == null) {
					Log.d(TAG, "Creating a new FSM");
					fsm = new StateMachine();
					bridgeThread = new BridgeThread(fsm);
					bridgeThread.start();
				}
			}
		}

		return START_NOT_STICKY;
	}

	/**
	 * Moves the fsm to EXIT under the lock and wakes the bridge so BridgeThread handles EXIT.
	 * Exceptions, including those from a null fsm, are only logged.
	 */
	@Override
	public void onDestroy() {
		Log.i ( TAG, "Shutting down VPN" );

		unregisterReceiver(connectivityReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(globalsReceiver);
		try
		{
			fsm.acquireLock();
			fsm.state = StateMachine.State.EXIT;
			if (fsm.bridge != null)
				// trigger any running co-routine to shutdown
				fsm.bridge.setIoWake();
			fsm.stopAll();
		} catch (Exception e) {
			logException(TAG, e);
		}
		finally
		{
			if (fsm != null) {
				fsm.releaseLock();
			}
		}
		sendStatus(getString(R.string.connectStatusDisconnected), false);
		super.onDestroy();
	}

	/**
	 * Answers VPN_GET_STATE by mapping the fsm state to connecting, connected or disconnected.
	 * Without an fsm it reports disconnected, and a lock error gives an empty status.
	 */
	public BroadcastReceiver stateReceiver    = new BroadcastReceiver () {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String currentState = context.getString(R.string.connectStatusDisconnected);

			if (fsm != null)
			{
				try {
					fsm.acquireLock();
					switch (fsm.getState())
					{
						case INIT:
						case WAIT_S:
						case WAIT_VERIFY:
						case WAIT_T:
						case RECONNECT_WAIT_DATA:
						case RECONNECT_WAIT_CONNECTIVITY:
							currentState = getString(R.string.connectStatusConnecting);
							break;
						case OPEN:
							currentState = getString(R.string.connectStatusConnected);
							break;
						case CLOSE:
						case EXIT:
							currentState = getString(R.string.connectStatusDisconnected);
							break;
						default:
							currentState = "";
							break;
					}
				} catch (InterruptedException | IllegalAccessException e) {
					logException(TAG, e);
					currentState = "";
				}
				finally {
					fsm.releaseLock();
				}
			}
			sendStatus(currentState, false);
		}
	};

	/**
	 * Runs revoke on a new thread because revoke can block waiting for the tun release, and local
	 * broadcasts are delivered on the main thread.
	 */
	public BroadcastReceiver disconnectReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			new DisconnectThread(fsm).start();
		}

        public class DisconnectThread extends Thread {
            public StateMachine fsm;

            public DisconnectThread(StateMachine fsm) {this.fsm = fsm;}

            @Override
            public void run() {
            	revoke(fsm);
            }
        }
	};

	/**
	 * Runs on the main thread for the nullGlobals broadcast from BridgeThread, so these fields are
	 * cleared on the thread that onStartCommand reads them from.
	 */
	public BroadcastReceiver globalsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "Setting global FSM = null");
			fsm = null;
			Log.d(TAG, "Setting global BridgeThread = null");
			bridgeThread = null;
			connectedThroughProxy = false;
		}
	};

	/**
	 * Called from BridgeThread when it ends; the receiver, not the sending thread, clears the
	 * fields.
	 */
	public final void sendNullGlobals() {
		Log.d(TAG, "Telling main thread to set nulls");
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("nullGlobals"));
	}

	/**
	 * Moves the fsm between the two reconnect states as the network comes and goes, and leaves
	 * every other state alone. Connectivity counts as present only when the extra does not deny it
	 * and the active network is both available and connected.
	 */
	public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "ConnectivityReceiver.onReceive()");
			if (fsm == null) return;
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if (!noConnectivity) {
				final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				final NetworkInfo currentNetwork = cm.getActiveNetworkInfo();
				if (currentNetwork != null && currentNetwork.isAvailable()) {
					noConnectivity = !currentNetwork.isConnected();
				} else {
					noConnectivity = true;
				}
			}

			try
			{
				fsm.acquireLock();
				// Example: a network returning while the fsm is in RECONNECT_WAIT_CONNECTIVITY
				// moves it to RECONNECT_WAIT_DATA, so the idle bridge starts a socket once data is
				// held.
				if (!noConnectivity && fsm.getState() == StateMachine.State.RECONNECT_WAIT_CONNECTIVITY) {
					fsm.state = StateMachine.State.RECONNECT_WAIT_DATA;
				}
				else if ( noConnectivity && fsm.getState() == StateMachine.State.RECONNECT_WAIT_DATA ) {
					fsm.state = StateMachine.State.RECONNECT_WAIT_CONNECTIVITY;
				}
			}
			catch (InterruptedException ie) {
				logException(TAG, ie);
			}
			catch (IllegalAccessException iae) {
				logException(TAG, iae);
			}
			finally
			{
				fsm.releaseLock();
			}
		}
	};

	// returns a detached, protected socket fd connected to the NAS (possibly via a proxy), or -1
	public final int openSocket(boolean firstAttempt) {
		String remoteHostName = getSharedPreferences ( getString ( R.string.profileFileName ), MODE_PRIVATE ).getString("nasFQDN", "");

		// Up to tcpConnectAttempts tries, with the interval converted from seconds to
		// milliseconds; for example, 3 attempts with a 10-second interval allow three connects at
		// least about ten seconds apart.
		int tcpConnectAttempts          = getResources().getInteger(R.integer.tcpConnectAttempts);
		long tcpConnectAttemptInterval  = getResources().getInteger(R.integer.tcpConnectAttemptIntervalSeconds) * 1000;

		Log.d(TAG, "Retry " + tcpConnectAttempts + " times before giving up");

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		NotificationCompat.Builder b = new NotificationCompat.Builder(VPNService.this);

		int tryCounter = 0;
		String currentProxyServer = "";
		long tryResolveTime = 0;
		boolean currentlyConnectedThroughProxy = false;
		String currentProxyPort = "";

		while ( tryCounter < tcpConnectAttempts )
		{
			try {
				int attemptNumber = tryCounter + 1;
				Log.d(TAG, "--- starting connect attempt ---\nConnect attempt " + attemptNumber + " of " + tcpConnectAttempts);

				ProxySelector proxySelector = ProxySelector.getDefault();
				// The system proxy choice for https to the NAS is checked on every try. Once a
				// non-DIRECT proxy has been seen, the flag stays set for the remaining tries of
				// this call.
				List<Proxy> proxyArray = proxySelector.select(new URI("https://" + remoteHostName));
				if (proxyArray != null) {
					Proxy nasProxy = proxyArray.get(0);
					Proxy.Type proxyType = nasProxy.type();
					if (proxyType != Proxy.Type.DIRECT) {
						currentlyConnectedThroughProxy = true;
						currentProxyServer = ((InetSocketAddress) nasProxy.address()).getHostName();
						currentProxyPort = "" + ((InetSocketAddress) nasProxy.address()).getPort();
					}
				}

				// A first attempt resolves and caches the NAS address. Retries instead show a
				// numbered reconnect notification and record the time used for the interval wait.
				if (firstAttempt) {
					InetAddress nasAddress = InetAddress.getByName(remoteHostName);
					cachedNasAddress = new InetSocketAddress(nasAddress, 443).getAddress().getHostAddress();
				} else {
					b.setContentTitle(String.format(getString(R.string.notificationReconnectNumberTitle), attemptNumber, tcpConnectAttempts));
					b.setContentText(getString(R.string.notificationConnectingMessage));
					b.setOngoing(true);
					b.setContentIntent(PendingIntent.getActivity(VPNService.this, 0, new Intent(VPNService.this, StatusActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT));
					b.setSmallIcon(R.drawable.ic_notification);

					// update the notification
					notificationManager.notify(TAG, notificationId, b.build());

					tryResolveTime = System.currentTimeMillis();
				}

				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo currentVpnNetwork = connectivityManager.getActiveNetworkInfo();
				boolean previousVpnNetworkWasSame = false;
				// Network types are compared so that a proxy remembered from an earlier connection
				// is reused only on the same kind of network.
				if (previousNetwork != null && currentVpnNetwork != null) {
					previousVpnNetworkWasSame = previousNetwork.getType() == currentVpnNetwork.getType();
				}

				Log.d(TAG,    "ni.toString() == " + (currentVpnNetwork != null ? currentVpnNetwork.toString() : "null") +
			                  "\nproxy == " + currentlyConnectedThroughProxy +
			                  "\nconnectedThroughProxy == " + connectedThroughProxy +
			                  "\nfirstAttempt == " + firstAttempt +
			                  "\ncachedNas == " + cachedNasAddress +
			                  "\ncachedProxyServer == " + cachedProxyAddress +
			                  "\npreviouslyConnectedOn.getType() == currentNetwork.getType() == " + previousVpnNetworkWasSame);

				// go through a proxy if one is configured now, or if the last connection on this kind of network used one
				boolean useProxy = currentlyConnectedThroughProxy || (connectedThroughProxy && previousVpnNetworkWasSame);

				InetSocketAddress address;
				if (!useProxy) {
					// Retries reuse the cached NAS IP, so no DNS lookup is needed while the
					// network is changing.
					if (!firstAttempt && cachedNasAddress != null) {
						address = new InetSocketAddress(cachedNasAddress, 443);
						Log.d(TAG, "Using cached nasFQDN address of " + cachedNasAddress + " for " + remoteHostName);
					} else {
						address = new InetSocketAddress(InetAddress.getByName(remoteHostName), 443);
						cachedNasAddress = address.getAddress().getHostAddress();
						Log.d(TAG, "Caching NAS " + cachedNasAddress);
					}
				} else if (!firstAttempt && cachedProxyAddress != null) {
					address = new InetSocketAddress(cachedProxyAddress, cachedProxyPort);
					Log.d(TAG, "Using cached proxy address of " + cachedProxyAddress + " for " + remoteHostName);
				} else {
					// Resolves the proxy named by the system selector and caches its IP and port
					// for later retries.
					address = new InetSocketAddress(currentProxyServer, Integer.parseInt(currentProxyPort));
					cachedProxyAddress = address.getAddress().getHostAddress();
					cachedProxyPort = address.getPort();
					Log.d(TAG, "Caching proxy " + cachedProxyAddress + ":" + cachedProxyPort);
					Log.d(TAG, "Attempting to connect to " + address.toString() + " to reach " + remoteHostName);
				}

				Log.d(TAG, "Attempting to connect to " + address.toString());
				SocketChannel channel = SocketChannel.open();
				// protect keeps this socket's traffic out of the tun so it reaches the server over
				// the physical network. A failure ends all attempts with -1.
				if (!protect(channel.socket())) {
					Log.e(TAG, "Unable to protect a socket");
					channel.close();
					return -1;
				}
				// connect blocks until it completes; non-blocking mode is set only afterwards, for
				// the proxy reads.
				channel.connect(address);
				channel.configureBlocking(false);

				if (useProxy) {
					Log.d(TAG, "Sending CONNECT to " + address.toString() + " for " + remoteHostName);
					// An HTTP CONNECT asks the proxy for a tunnel to the NAS on port 443.
					channel.write(ByteBuffer.wrap(("CONNECT " + remoteHostName + ":443 HTTP/1.1\r\nHost: " + remoteHostName + ":443\r\n\r\n").getBytes()));
					ByteBuffer buffer = ByteBuffer.allocate(1024);
					CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
					channel.read(buffer);
					((Buffer) buffer).flip();
					decoder.decode(buffer);
					((Buffer) buffer).clear();
					// The reads poll without waiting until the reply contains 200 Connection
					// established followed by something other than a bare header end, or until
					// proxyConnectTimeoutSeconds has passed.
					long proxyConnectTimeout = getResources().getInteger(R.integer.proxyConnectTimeoutSeconds) * 1000;
					long startTime = System.currentTimeMillis();
					boolean timedOut = false;
					boolean gotReply = false;
					while (!timedOut && !gotReply) {
						channel.read(buffer);
						((Buffer) buffer).flip();
						CharBuffer reply = decoder.decode(buffer);
						((Buffer) buffer).clear();
						if (reply.toString().contains("200 Connection established")) {
							Log.d(TAG, "Got 200 over proxy");
							// keep reading while only the end of the headers comes in
							while (!timedOut && !gotReply) {
								channel.read(buffer);
								((Buffer) buffer).flip();
								CharBuffer rest = decoder.decode(buffer);
								((Buffer) buffer).clear();
								if (!rest.toString().equals("\r\n\r\n")) {
									gotReply = true;
									break;
								}
								timedOut = System.currentTimeMillis() - startTime > proxyConnectTimeout;
							}
						}
						timedOut = System.currentTimeMillis() - startTime > proxyConnectTimeout;
					}
					Log.d(TAG, "Connecting through proxy took " + (System.currentTimeMillis() - startTime) + "ms");
					// A proxy that refuses or does not answer in time gives no tunnel; the closed
					// channel counts as a failed attempt.
					if (timedOut) {
						Log.d(TAG, "Timed out talking to " + address.toString());
						channel.close();
					}
				}

				// A proxy channel that timed out was closed above, so it fails this check.
				if (channel.isConnected()) {
					// Records whether this connect used a proxy and on which network, for the
					// useProxy choice on the next call.
					connectedThroughProxy = currentlyConnectedThroughProxy;
					previousNetwork = connectivityManager.getActiveNetworkInfo();
					Log.d(TAG, "--- end of connect attempt, successful ---");
					// fromSocket duplicates the socket's fd. The copy is detached and returned to
					// the caller, and the channel closes the original.
					int socketFd = ParcelFileDescriptor.fromSocket(channel.socket()).detachFd();
					channel.close();
					return socketFd;
				}

				Log.d(TAG, "socket connect failed");
				channel.close();
				// The wait applies only after the first try and is measured from tryResolveTime.
				// On first-attempt calls tryResolveTime stays 0, so the elapsed time exceeds the
				// interval and no sleep happens.
				if (tryCounter > 0) {
					long timeSinceLastAttempt = System.currentTimeMillis() - tryResolveTime;
					Log.d(TAG, "timeSinceLastAttempt == " + timeSinceLastAttempt + "ms");
					long remaining = tcpConnectAttemptInterval - timeSinceLastAttempt;
					if (timeSinceLastAttempt > 0L && timeSinceLastAttempt < tcpConnectAttemptInterval) {
						// round the remaining wait up to whole seconds and count them down in the notification
						long sleepMillis = 1000L - remaining % 1000L + remaining;
						Log.d(TAG, "Sleeping for " + sleepMillis + "ms before trying to connect again");
						for (long secondsLeft = sleepMillis / 1000L; secondsLeft > 0L; secondsLeft--) {
							int seconds = (int) secondsLeft;
							b.setContentText(getString(R.string.notificationRetryingWaitMessage)
									+ getResources().getQuantityString(R.plurals.seconds, seconds, seconds));
							notificationManager.notify(TAG, notificationId, b.build());
							Thread.sleep(1000L);
						}
					}
				}
				b.setContentText(getString(R.string.notificationConnectingMessage));
				notificationManager.notify(TAG, notificationId, b.build());
				Log.d(TAG, "--- end of connect attempt, retrying ---");

			} catch ( SocketTimeoutException ste )
			{
				Log.e(TAG, "Timed out connecting to server");
				logException(TAG, ste);
			}
			catch ( IOException | URISyntaxException | InterruptedException e )
			{
				logException(TAG, e);
			}
			catch (AssertionError ae) {
				Log.e(TAG, ae.toString());
				for (StackTraceElement element : ae.getStackTrace()) {
					Log.e(TAG, "\tat " + element.toString());
				}
				if (ae.getCause() != null) {
					Log.e(TAG, "Caused by: " + ae.getCause().toString());
					for (StackTraceElement element : ae.getCause().getStackTrace()) {
						Log.e(TAG, "\tat " + element.toString());
					}
				}
			}
			// Every try, whether it failed normally or threw, counts toward tcpConnectAttempts.
			tryCounter++;
		}

		// Returned after every attempt has failed; a SocketThread then moves the fsm back to
		// RECONNECT_WAIT_DATA, while BridgeThread's first open puts the fsm into EXIT.
		return -1;
	}

}
