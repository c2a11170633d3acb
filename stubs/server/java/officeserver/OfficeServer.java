// Stand-in for the office servers, which cannot be had: the management API (request types 1 to 7)
// and the certificate authority that signs the client's CSR, in one small HTTPS server on
// localhost. Its TLS certificate and CA key are made at start; accounts come from accounts.json.
// It answers its own Date header from its own clock, which a test may set off.
package officeserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfficeServer {
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	public static final long CA_TIME_WINDOW_MILLIS = 5 * 60 * 1000L;

	public static class Account {
		public String username, password, adminUsername, mdmnetid;
		public boolean admin, enabled;
		public List<String> manufacturers = new ArrayList<>();
		public JSONObject policy;
		/** When the account's profile last changed, in whole seconds. */
		public long lastUpdate;
	}

	public static class Device {
		public String id, deviceUsername, devicePassword, mdmnetid, manufacturer, model;
		public Account account;
		public String status = "Enabled";
		public long lastFetch;
		public final List<String> results = new ArrayList<>();
		public String unenrollReason;
	}

	public final int port;
	public final Map<String, Account> accounts = new LinkedHashMap<>();
	public final Map<String, Device> devices = new ConcurrentHashMap<>();
	public final List<String> unenrolled = new ArrayList<>();
	/** Added to this machine's clock wherever the server tells or checks the time. */
	public volatile long clockOffsetMillis;
	/** How long the certificates that the CA signs are valid. */
	public volatile long certValidityMillis = 365L * 24 * 3600 * 1000;
	public final X509Certificate certificate;
	public final KeyPair caKeys;
	public final X509Certificate caCertificate;
	public final SSLServerSocket listener;
	public final Thread acceptor;
	public volatile int certificatesSigned;
	/** How long the server takes before it answers a connection. */
	public volatile long answerDelayMillis;

	public OfficeServer(int port) throws Exception {
		this.port = port;
		loadAccounts();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair tlsKeys = generator.generateKeyPair();
		caKeys = generator.generateKeyPair();
		caCertificate = sign(new X500Name("CN=Office VPN CA"), caKeys.getPublic(), new X500Name("CN=Office VPN CA"), 3650L * 24 * 3600 * 1000, false);
		certificate = sign(new X500Name("CN=localhost"), tlsKeys.getPublic(), new X500Name("CN=Office VPN CA"), 3650L * 24 * 3600 * 1000, true);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("server", tlsKeys.getPrivate(), new char[0], new X509Certificate[] {certificate, caCertificate});
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, new char[0]);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		listener = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("localhost"));
		acceptor = new Thread(this::acceptLoop, "office-server");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Stops taking connections: once it returns, a new connection is refused. */
	public void stop() throws IOException, InterruptedException {
		listener.close();
		// The listening socket lives on, and can take a connection, until the acceptor's accept
		// call returns.
		acceptor.join();
	}

	public long now() {
		return System.currentTimeMillis() + clockOffsetMillis;
	}

	/** The protocol's times: UTC, whole seconds. */
	public static SimpleDateFormat utcFormat() {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	public String format(long millis) {
		return utcFormat().format(new Date(millis));
	}

	/** Gives the account a new policy (null for none); its devices then see a newer profile. */
	public synchronized void updatePolicy(String username, JSONObject policy) {
		Account account = accounts.get(username);
		account.policy = policy;
		// the protocol's times have whole seconds: a change is stamped after any fetch made so far
		account.lastUpdate = (now() / 1000 + 1) * 1000;
	}

	public Device deviceOf(String username) {
		for (Device device : devices.values()) {
			if (device.account.username.equals(username)) return device;
		}
		return null;
	}

	public void loadAccounts() throws IOException, JSONException {
		try (InputStream in = OfficeServer.class.getResourceAsStream("/accounts.json"); Scanner scanner = new Scanner(in, "UTF-8")) {
			JSONArray list = new JSONArray(scanner.useDelimiter("\\A").next());
			for (int i = 0; i < list.length(); i++) {
				JSONObject entry = list.getJSONObject(i);
				Account account = new Account();
				account.username = entry.getString("username");
				account.password = entry.getString("password");
				account.adminUsername = entry.getString("adminUsername");
				account.admin = entry.getBoolean("admin");
				account.enabled = entry.getBoolean("enabled");
				account.policy = entry.optJSONObject("policy");
				account.mdmnetid = entry.optString("mdmnetid", null);
				JSONArray manufacturers = entry.getJSONArray("manufacturers");
				for (int j = 0; j < manufacturers.length(); j++) account.manufacturers.add(manufacturers.getString(j));
				account.lastUpdate = (System.currentTimeMillis() / 1000 - 60) * 1000;
				accounts.put(account.username, account);
			}
		}
	}

	public void acceptLoop() {
		while (!listener.isClosed()) {
			try {
				Socket socket = listener.accept();
				if (listener.isClosed()) {
					socket.close();
					break;
				}
				Thread worker = new Thread(() -> serve(socket), "office-server-request");
				worker.setDaemon(true);
				worker.start();
			} catch (IOException e) {
				if (!listener.isClosed()) e.printStackTrace();
			}
		}
	}

	/** One request a connection: reads the request line, the headers and the form body. */
	public void serve(Socket socket) {
		try (Socket s = socket) {
			Thread.sleep(answerDelayMillis);
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] requestLine = readLine(in).split(" ");
			int length = 0;
			for (String line; !(line = readLine(in)).isEmpty(); ) {
				int colon = line.indexOf(':');
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
					length = Integer.parseInt(line.substring(colon + 1).trim());
				}
			}
			byte[] body = in.readNBytes(length);
			String target = requestLine[1];
			int query = target.indexOf('?');
			String path = query < 0 ? target : target.substring(0, query);
			Map<String, String> params = parseForm(query < 0 ? "" : target.substring(query + 1));
			params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
			String answer;
			int code = 200;
			if (path.equals("/api")) {
				answer = api(params);
			} else if (path.equals("/ca")) {
				answer = ca(params);
			} else {
				code = 404;
				answer = error(404, "Not found").toString();
			}
			respond(s.getOutputStream(), code, answer);
		} catch (SocketException e) {
			// the client went away
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void respond(OutputStream out, int code, String body) throws IOException {
		SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\n"
				+ "Date: " + httpDate.format(new Date(now())) + "\r\n"
				+ "Content-Type: application/json; charset=utf-8\r\n"
				+ "Content-Length: " + bytes.length + "\r\n"
				+ "Connection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.US_ASCII));
		out.write(bytes);
		out.flush();
	}

	public static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n'; ) {
			if (c < 0) throw new SocketException("closed");
			if (c != '\r') line.write(c);
		}
		return line.toString("US-ASCII");
	}

	public static Map<String, String> parseForm(String form) throws IOException {
		Map<String, String> values = new HashMap<>();
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return values;
	}

	public static JSONObject error(int code, String message) {
		try {
			return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized String api(Map<String, String> params) throws Exception {
		String type = String.valueOf(params.get("type"));
		if (type.equals("enroll")) return enroll(params).toString();
		Device device = devices.get(String.valueOf(params.get("id")));
		if (device == null) return error(404, "Unknown device").toString();
		if (type.equals("get_status")) {
			return new JSONObject().put("deviceStatus", device.status).put("routedModeEnabled", false)
					.put("allTunnelsDown", false).put("allServersDown", false).put("p2pEnabled", false).toString();
		}
		if (!device.deviceUsername.equals(params.get("deviceUsername")) || !device.devicePassword.equals(params.get("devicePassword"))) {
			return error(404, "Unknown device").toString();
		}
		if (!device.account.enabled) return error(403, "Account disabled").toString();
		switch (type) {
			case "get_info":
				JSONArray caps = new JSONArray().put("vpn");
				if (device.account.admin) caps.put("admin");
				return new JSONObject().put("profileStatus", new JSONObject().put("lastUpdate", format(device.account.lastUpdate))
						.put("lastFetch", format(device.lastFetch))).put("deviceCaps", caps).toString();
			case "get_profile":
				device.lastFetch = Math.max(now(), device.account.lastUpdate);
				return profile(device).toString();
			case "profile_result":
				device.results.add(params.get("result"));
				return new JSONObject().put("recorded", params.get("result")).toString();
			case "get_admin_login":
				if (!device.account.admin) return error(403, "Not an administrator").toString();
				return new JSONObject().put("adminURL", "https://localhost:" + port + "/admin?user=" + device.account.username).toString();
			case "unenroll":
				devices.remove(device.id);
				device.unenrollReason = params.get("reason");
				unenrolled.add(device.id);
				return new JSONObject().put("unenrolled", device.id).toString();
			default:
				return error(400, "Unknown request type").toString();
		}
	}

	public JSONObject enroll(Map<String, String> params) throws JSONException {
		Account account = accounts.get(String.valueOf(params.get("username")));
		// an enrollment link's MDM network id stands for the password
		boolean linked = account != null && account.mdmnetid != null && account.mdmnetid.equals(params.get("mdmnetid"));
		if (account == null || !(linked || account.password.equals(params.get("pwd")))) return error(404, "Invalid credentials");
		if (!account.enabled) return error(403, "Account disabled");
		if (!account.manufacturers.contains(params.get("deviceManufacturer"))) return error(409, "Device type not allowed");
		Device device = new Device();
		device.id = UUID.randomUUID().toString();
		device.account = account;
		device.deviceUsername = account.username + "-" + device.id.substring(0, 8);
		device.devicePassword = UUID.randomUUID().toString();
		device.mdmnetid = params.get("mdmnetid");
		device.manufacturer = params.get("deviceManufacturer");
		device.model = params.get("deviceModel");
		device.lastFetch = Math.max(now(), account.lastUpdate);
		devices.put(device.id, device);
		return profile(device);
	}

	/** The device's profile, nested in the containers that the client flattens. */
	public JSONObject profile(Device device) throws JSONException {
		Account account = device.account;
		JSONObject profile = new JSONObject()
				.put("id", device.id)
				.put("profileID", account.username + "-" + account.lastUpdate / 1000)
				.put("userName", account.username)
				.put("adminUsername", account.adminUsername)
				.put("credentials", new JSONObject().put("deviceUsername", device.deviceUsername).put("devicePassword", device.devicePassword))
				.put("vpn", new JSONObject().put("nasFQDN", "localhost").put("dnsSuffixes", new JSONArray().put("office.test")))
				.put("certEnroll", new JSONObject().put("enrollURL", "https://localhost:" + port + "/ca").put("keySize", 2048)
						.put("subject", new JSONObject().put("cn", device.deviceUsername).put("o", "Office").put("ou", "VPN")));
		if (account.policy != null) profile.put("policy", new JSONObject(account.policy.toString()));
		return new JSONObject().put("profile", profile);
	}

	/** The CA: checks the client's clock, signs its PKCS#10 request and answers a PKCS#7. */
	public String ca(Map<String, String> params) throws Exception {
		long clientTime = utcFormat().parse(params.get("time")).getTime();
		if (Math.abs(clientTime - now()) > CA_TIME_WINDOW_MILLIS) return error(409, "Device time not allowed").toString();
		String csr = params.get("csr").replace("-----BEGIN CERTIFICATE REQUEST-----", "").replace("-----END CERTIFICATE REQUEST-----", "");
		PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(csr));
		X509Certificate client = sign(request.getSubject(), new org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest(request).getPublicKey(),
				new X500Name("CN=Office VPN CA"), certValidityMillis, false);
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addCertificates(new JcaCertStore(Arrays.asList(client, caCertificate)));
		byte[] pkcs7 = generator.generate(new CMSAbsentContent()).getEncoded();
		certificatesSigned++;
		return new JSONObject().put("caResponse", Base64.getEncoder().encodeToString(pkcs7)).toString();
	}

	public X509Certificate sign(X500Name subject, java.security.PublicKey key, X500Name issuer, long validity, boolean localhost) throws Exception {
		long start = now() - 3600 * 1000L;
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(System.nanoTime()),
				new Date(start), new Date(now() + validity), subject, key);
		if (localhost) {
			builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
		}
		X509CertificateHolder holder = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate()));
		return new JcaX509CertificateConverter().getCertificate(holder);
	}
}
