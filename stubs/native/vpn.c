/*
 * Stand-in for libvpn, the native library that SysInit loads, which cannot be had.
 *
 * CertUtils$Impl does its work for real with OpenSSL: RSA keys, PKCS#10 requests, random bytes
 * and PKCS#12 files. TLSContext$Impl parses the PKCS#12 with its password and keeps it.
 * SysInit$Impl keeps its settings. Bridge$Impl is a plain stand-in of the VPN engine: it carries
 * no traffic, but walks the engine's states the way VPNService drives them (INIT, CONNECT,
 * VERIFY_SERVER, PAP, IPCP, WAIT_SET_T, OPEN, SHUTDOWN, EXIT) and honours the io wake flag.
 * In CONNECT it waits for the VPN server's first bytes (its hello), in OPEN it counts what comes;
 * in either, the server closing the socket ends the bridge with an IO error. A bridge made on a
 * kept tun holds what the tun gives until it is started.
 */
#include <errno.h>
#include <jni.h>
#include <poll.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include <openssl/evp.h>
#include <openssl/pkcs12.h>
#include <openssl/pkcs7.h>
#include <openssl/rand.h>
#include <openssl/x509.h>

/* ---- helpers ---- */

static jbyteArray to_java(JNIEnv *env, const unsigned char *data, int len)
{
	if (data == NULL || len < 0) return NULL;
	jbyteArray out = (*env)->NewByteArray(env, len);
	if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) data);
	return out;
}

/* A copy of a Java byte array with a closing NUL, or NULL for a null array. */
static unsigned char *from_java(JNIEnv *env, jbyteArray array, int *len)
{
	if (array == NULL) return NULL;
	*len = (*env)->GetArrayLength(env, array);
	unsigned char *copy = malloc(*len + 1);
	(*env)->GetByteArrayRegion(env, array, 0, *len, (jbyte *) copy);
	copy[*len] = 0;
	return copy;
}

static EVP_PKEY *read_key(JNIEnv *env, jbyteArray der)
{
	int len = 0;
	unsigned char *bytes = from_java(env, der, &len);
	if (bytes == NULL) return NULL;
	const unsigned char *p = bytes;
	EVP_PKEY *key = d2i_AutoPrivateKey(NULL, &p, len);
	free(bytes);
	return key;
}

/* ---- SysInit$Impl ---- */

#define MAX_SETTINGS 32
static char *setting_names[MAX_SETTINGS];
static char *setting_values[MAX_SETTINGS];
static int initialised;

JNIEXPORT void JNICALL Java_com_ralrotec_android_SysInit_00024Impl_sysInit(JNIEnv *env, jclass cls)
{
	initialised = 1;
}

JNIEXPORT void JNICALL Java_com_ralrotec_android_SysInit_00024Impl_setSysConf(JNIEnv *env, jclass cls, jstring var, jstring val)
{
	const char *name = (*env)->GetStringUTFChars(env, var, NULL);
	const char *value = (*env)->GetStringUTFChars(env, val, NULL);
	int i;
	for (i = 0; i < MAX_SETTINGS && setting_names[i] != NULL && strcmp(setting_names[i], name) != 0; i++)
		;
	if (i < MAX_SETTINGS) {
		if (setting_names[i] == NULL) setting_names[i] = strdup(name);
		free(setting_values[i]);
		setting_values[i] = strdup(value);
	}
	(*env)->ReleaseStringUTFChars(env, var, name);
	(*env)->ReleaseStringUTFChars(env, val, value);
}

/* ---- CertUtils$Impl ---- */

JNIEXPORT jbyteArray JNICALL Java_com_ralrotec_android_CertUtils_00024Impl_generateKeyPair(JNIEnv *env, jclass cls, jint bits)
{
	EVP_PKEY *key = EVP_RSA_gen(bits);
	if (key == NULL) return NULL;
	unsigned char *der = NULL;
	int len = i2d_PrivateKey(key, &der);
	jbyteArray out = to_java(env, der, len);
	OPENSSL_free(der);
	EVP_PKEY_free(key);
	return out;
}

/* name is "CN=..,O=..,OU=.."; alg names the digest; attrs are not used. */
JNIEXPORT jbyteArray JNICALL Java_com_ralrotec_android_CertUtils_00024Impl_getPKCS10(JNIEnv *env, jclass cls, jbyteArray alg, jbyteArray name, jbyteArray subjectKey, jbyteArray attrs)
{
	jbyteArray out = NULL;
	int len = 0;
	EVP_PKEY *key = read_key(env, subjectKey);
	unsigned char *digest_name = from_java(env, alg, &len);
	unsigned char *subject = from_java(env, name, &len);
	const EVP_MD *digest = EVP_get_digestbyname(digest_name != NULL ? (char *) digest_name : "SHA256");
	X509_REQ *req = X509_REQ_new();
	X509_NAME *x509_name = X509_REQ_get_subject_name(req);
	if (key == NULL || subject == NULL || digest == NULL) goto done;
	for (char *save = NULL, *part = strtok_r((char *) subject, ",", &save); part != NULL; part = strtok_r(NULL, ",", &save)) {
		char *eq = strchr(part, '=');
		if (eq == NULL) goto done;
		*eq = 0;
		if (eq[1] != 0 && !X509_NAME_add_entry_by_txt(x509_name, part, MBSTRING_UTF8, (unsigned char *) eq + 1, -1, -1, 0)) goto done;
	}
	if (X509_REQ_set_version(req, 0) && X509_REQ_set_pubkey(req, key) && X509_REQ_sign(req, key, digest) > 0) {
		unsigned char *der = NULL;
		len = i2d_X509_REQ(req, &der);
		out = to_java(env, der, len);
		OPENSSL_free(der);
	}
done:
	X509_REQ_free(req);
	EVP_PKEY_free(key);
	free(digest_name);
	free(subject);
	return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_ralrotec_android_CertUtils_00024Impl_generateRandomBytes(JNIEnv *env, jclass cls, jint nbytes)
{
	if (nbytes < 0) return NULL;
	unsigned char *bytes = malloc(nbytes + 1);
	jbyteArray out = RAND_bytes(bytes, nbytes) == 1 ? to_java(env, bytes, nbytes) : NULL;
	free(bytes);
	return out;
}

/* A PKCS#12 of the key, the PKCS#7's certificate for that key and the rest as its chain. */
JNIEXPORT jbyteArray JNICALL Java_com_ralrotec_android_CertUtils_00024Impl_getPKCS12(JNIEnv *env, jclass cls, jbyteArray p7, jbyteArray password, jbyteArray subjectKey)
{
	jbyteArray out = NULL;
	int len = 0;
	EVP_PKEY *key = read_key(env, subjectKey);
	unsigned char *p7bytes = from_java(env, p7, &len);
	unsigned char *pass = NULL;
	const unsigned char *p = p7bytes;
	PKCS7 *pkcs7 = p7bytes != NULL ? d2i_PKCS7(NULL, &p, len) : NULL;
	pass = from_java(env, password, &len);
	if (key == NULL || pkcs7 == NULL || pass == NULL || !PKCS7_type_is_signed(pkcs7)) goto done;
	STACK_OF(X509) *certs = pkcs7->d.sign->cert;
	X509 *mine = NULL;
	STACK_OF(X509) *chain = sk_X509_new_null();
	for (int i = 0; i < sk_X509_num(certs); i++) {
		X509 *cert = sk_X509_value(certs, i);
		if (mine == NULL && X509_check_private_key(cert, key)) mine = cert;
		else sk_X509_push(chain, cert);
	}
	if (mine != NULL) {
		PKCS12 *p12 = PKCS12_create((char *) pass, "client", key, mine, chain, 0, 0, 0, 0, 0);
		if (p12 != NULL) {
			unsigned char *der = NULL;
			len = i2d_PKCS12(p12, &der);
			out = to_java(env, der, len);
			OPENSSL_free(der);
			PKCS12_free(p12);
		}
	}
	sk_X509_free(chain);
done:
	PKCS7_free(pkcs7);
	EVP_PKEY_free(key);
	free(p7bytes);
	free(pass);
	return out;
}

/* ---- TLSContext$Impl ---- */

typedef struct {
	EVP_PKEY *key;
	X509 *cert;
	STACK_OF(X509) *chain;
} tls_context;

static void free_context(tls_context *context)
{
	if (context == NULL) return;
	EVP_PKEY_free(context->key);
	X509_free(context->cert);
	sk_X509_pop_free(context->chain, X509_free);
	free(context);
}

JNIEXPORT jlong JNICALL Java_com_ralrotec_android_iot_TLSContext_00024Impl_createHandleFromPKCS12(JNIEnv *env, jclass cls, jbyteArray pkcs12, jbyteArray password)
{
	int len = 0;
	unsigned char *bytes = from_java(env, pkcs12, &len);
	unsigned char *pass = NULL;
	const unsigned char *p = bytes;
	PKCS12 *p12 = bytes != NULL ? d2i_PKCS12(NULL, &p, len) : NULL;
	tls_context *context = NULL;
	pass = from_java(env, password, &len);
	if (p12 != NULL && pass != NULL) {
		context = calloc(1, sizeof(tls_context));
		if (!PKCS12_parse(p12, (char *) pass, &context->key, &context->cert, &context->chain) || context->key == NULL || context->cert == NULL) {
			free_context(context);
			context = NULL;
		}
	}
	PKCS12_free(p12);
	free(bytes);
	free(pass);
	return (jlong) (intptr_t) context;
}

JNIEXPORT void JNICALL Java_com_ralrotec_android_iot_TLSContext_00024Impl_destroyHandle(JNIEnv *env, jclass cls, jlong handle)
{
	free_context((tls_context *) (intptr_t) handle);
}

/* ---- Bridge$Impl ---- */

enum { INIT, CONNECT, VERIFY_SERVER, PAP, PAP_FAILED, IPCP, WAIT_SET_T, OPEN, SHUTDOWN, EXIT };
enum { EXIT_OK, EXIT_VERIFY_SERVER, EXIT_PAP_FAILED, EXIT_IPCP_FAILED, EXIT_IOT_ERROR_IND, EXIT_IOT_IO_ERR, EXIT_IOT_SHUTDOWN, EXIT_IOT_SSL_ERR };
#define INFO_SIZE 140

typedef struct {
	pthread_mutex_t lock;
	pthread_cond_t woken;
	int state, exit_code, wake, continued, t, socket;
	jlong tls;
	char *user, *password;
	unsigned char secondary_dns[16];
	long long tx, rx;
	int drop_percent, held;
} bridge;

#define BRIDGE(handle) ((bridge *) (intptr_t) (handle))

JNIEXPORT jlong JNICALL Java_com_ralrotec_android_iot_Bridge_00024Impl_createHandle(JNIEnv *env, jclass cls)
{
	bridge *b = calloc(1, sizeof(bridge));
	pthread_mutex_init(&b->lock, NULL);
	pthread_cond_init(&b->woken, NULL);
	b->state = INIT;
	b->t = -1;
	b->socket = -1;
	return (jlong) (intptr_t) b;
}

JNIEXPORT void JNICALL Java_com_ralrotec_android_iot_Bridge_00024Impl_destroyHandle(JNIEnv *env, jclass cls, jlong handle)
{
	bridge *b = BRIDGE(handle);
	if (b == NULL) return;
	pthread_mutex_destroy(&b->lock);
	pthread_cond_destroy(&b->woken);
	free(b->user);
	free(b->password);
	free(b);
}

/* The engine needs a TLS context to start a session over the socket. */
JNIEXPORT jint JNICALL Java_com_ralrotec_android_iot_Bridge_00024Impl_start(JNIEnv *env, jclass cls, jlong handle, jlong ctx, jint socket)
{
	bridge *b = BRIDGE(handle);
	if (ctx == 0 || socket < 0) return -1;
	pthread_mutex_lock(&b->lock);
	int result = -1;
	if (b->state == INIT) {
		b->tls = ctx;
		b->socket = socket;
		b->state = CONNECT;
		result = 0;
	}
	pthread_mutex_unlock(&b->lock);
	return result;
}

JNIEXPORT jint JNICALL Java_com_ralrotec_android_iot_Bridge_00024Impl_setIoWake(JNIEnv *env, jclass cls, jlong handle)
{
	bridge *b = BRIDGE(handle);
	pthread_mutex_lock(&b->lock);
	b->wake = 1;
	pthread_cond_broadcast(&b->woken);
	pthread_mutex_unlock(&b->lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ralrotec_android_iot_Bridge_00024Impl_clearIoWake(JNIEnv *env, jclass cls, jlong handle)
{
	bridge *b = BRIDGE(handle);
	pthread_mutex_lock(&b->lock);
	b->wake = 0;
	pthread_mutex_unlock(&b->lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ralrotec_android_iot_Bridge_00024Impl_isSetIoWake(JNIEnv *env, jclass cls, jlong handle)
{
	bridge *b = BRIDGE(handle);
	pthread_mutex_lock(&b->lock);
	int wake = b->wake;
	pthread_mutex_unlock(&b->lock);
	return wake;
}

JNIEXPORT jint JNICALL Java_com_ralrotec_android_iot_Bridge_00024Impl_setT(JNIEnv *env, jclass cls, jlong handle, jint t)
{
	bridge *b = BRIDGE(handle);
	pthread_mutex_lock(&b->lock);
	b->t = t;
	pthread_mutex_unlock(&b->lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ralrotec_android_iot_Bridge_00024Impl_setCredentials(JNIEnv *env, jclass cls, jlong handle, jbyteArray user, jbyteArray password)
{
	bridge *b = BRIDGE(handle);
	int len = 0;
	if (user == NULL || password == NULL) return -1;
	pthread_mutex_lock(&b->lock);
	free(b->user);
	free(b->password);
	b->user = (char *) from_java(env, user, &len);
	b->password = (char *) from_java(env, password, &len);
	pthread_mutex_unlock(&b->lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ralrotec_android_iot_Bridge_00024Impl_setIpcpSecondaryDns(JNIEnv *env, jclass cls, jlong handle, jbyteArray addr)
{
	bridge *b = BRIDGE(handle);
	int len = (*env)->GetArrayLength(env, addr);
	if (len != 4 && len != 16) return -1;
	(*env)->GetByteArrayRegion(env, addr, 0, len, (jbyte *) b->secondary_dns);
	return 0;
}

/* The engine's own check of the server's name; this stand-in trusts any name that is given. */
JNIEXPORT jint JNICALL Java_com_ralrotec_android_iot_Bridge_00024Impl_isServerTrusted(JNIEnv *env, jclass cls, jlong handle, jbyteArray hash)
{
	return hash != NULL && (*env)->GetArrayLength(env, hash) > 0 ? 1 : 0;
}

/*
 * Waits, with the lock dropped while polling, for the wake flag or for the descriptor the state
 * watches: in CONNECT and OPEN the socket (in CONNECT the first bytes move the bridge on, in OPEN
 * bytes count as received; a close exits with IOT_IO_ERR), in INIT before start the tun (its
 * bytes are held, and io returns so the service can reconnect).
 */
static void wait_for_io(bridge *b)
{
	while (!b->wake) {
		int state = b->state;
		int fd = state != INIT ? b->socket : b->socket < 0 ? b->t : -1;
		if (fd < 0) {
			pthread_cond_wait(&b->woken, &b->lock);
			continue;
		}
		struct pollfd watched = { .fd = fd, .events = POLLIN };
		char buffer[4096];
		pthread_mutex_unlock(&b->lock);
		int ready = poll(&watched, 1, 50);
		ssize_t got = ready > 0 ? read(fd, buffer, sizeof buffer) : 0;
		int error = errno;
		pthread_mutex_lock(&b->lock);
		if (ready <= 0 || b->state != state || (got < 0 && (error == EAGAIN || error == EINTR))) continue;
		if (state != INIT && got <= 0) {
			b->exit_code = EXIT_IOT_IO_ERR;
			b->state = EXIT;
			return;
		}
		if (state == OPEN) b->rx += got;
		else if (state == CONNECT) {
			b->state = VERIFY_SERVER;
			return;
		} else if (got > 0) {
			b->held += got;
			return;
		}
	}
}

/*
 * Runs the engine until it has something to report: at once while the wake flag is set; waits
 * for the flag or for io while there is nothing to do (INIT, CONNECT, OPEN); otherwise moves one
 * state on, where VERIFY_SERVER and WAIT_SET_T wait for stateContinue.
 */
JNIEXPORT jint JNICALL Java_com_ralrotec_android_iot_Bridge_00024Impl_io(JNIEnv *env, jclass cls, jlong handle, jint T)
{
	bridge *b = BRIDGE(handle);
	pthread_mutex_lock(&b->lock);
	if (!b->wake) {
		switch (b->state) {
			case INIT:
			case CONNECT:
			case OPEN:
				wait_for_io(b);
				break;
			case VERIFY_SERVER:
				if (b->continued) {
					b->continued = 0;
					b->state = PAP;
				}
				break;
			case PAP:
				b->state = IPCP;
				break;
			case IPCP:
				b->state = WAIT_SET_T;
				break;
			case WAIT_SET_T:
				if (b->continued) {
					b->continued = 0;
					b->state = OPEN;
				}
				break;
			case SHUTDOWN:
				b->exit_code = EXIT_IOT_SHUTDOWN;
				b->state = EXIT;
				break;
			default:
				break;
		}
	}
	pthread_mutex_unlock(&b->lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ralrotec_android_iot_Bridge_00024Impl_stateContinue(JNIEnv *env, jclass cls, jlong handle)
{
	bridge *b = BRIDGE(handle);
	pthread_mutex_lock(&b->lock);
	int result = b->state == VERIFY_SERVER || b->state == WAIT_SET_T ? 0 : -1;
	if (result == 0) b->continued = 1;
	pthread_mutex_unlock(&b->lock);
	return result;
}

JNIEXPORT jint JNICALL Java_com_ralrotec_android_iot_Bridge_00024Impl_exit(JNIEnv *env, jclass cls, jlong handle)
{
	bridge *b = BRIDGE(handle);
	pthread_mutex_lock(&b->lock);
	b->state = EXIT;
	pthread_mutex_unlock(&b->lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ralrotec_android_iot_Bridge_00024Impl_shutdown(JNIEnv *env, jclass cls, jlong handle)
{
	bridge *b = BRIDGE(handle);
	pthread_mutex_lock(&b->lock);
	if (b->state != EXIT) b->state = SHUTDOWN;
	pthread_mutex_unlock(&b->lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ralrotec_android_iot_Bridge_00024Impl_getState(JNIEnv *env, jclass cls, jlong handle)
{
	bridge *b = BRIDGE(handle);
	pthread_mutex_lock(&b->lock);
	int state = b->state;
	pthread_mutex_unlock(&b->lock);
	return state;
}

JNIEXPORT jint JNICALL Java_com_ralrotec_android_iot_Bridge_00024Impl_getExit(JNIEnv *env, jclass cls, jlong handle)
{
	bridge *b = BRIDGE(handle);
	pthread_mutex_lock(&b->lock);
	int code = b->state == EXIT ? b->exit_code : -1;
	pthread_mutex_unlock(&b->lock);
	return code;
}

static void put_be(unsigned char *at, long long value, int bytes)
{
	for (int i = bytes - 1; i >= 0; i--, value >>= 8) at[i] = (unsigned char) (value & 0xff);
}

/* The engine's counters, big-endian: bytes sent at 8, bytes received at 56, drop percent at 136. */
JNIEXPORT jbyteArray JNICALL Java_com_ralrotec_android_iot_Bridge_00024Impl_getIotInfo(JNIEnv *env, jclass cls, jlong handle)
{
	bridge *b = BRIDGE(handle);
	unsigned char info[INFO_SIZE] = {0};
	pthread_mutex_lock(&b->lock);
	put_be(info + 8, b->tx, 8);
	put_be(info + 56, b->rx, 8);
	put_be(info + 136, b->drop_percent, 4);
	pthread_mutex_unlock(&b->lock);
	return to_java(env, info, INFO_SIZE);
}

JNIEXPORT jint JNICALL Java_com_ralrotec_android_iot_Bridge_00024Impl_getHoldQLength(JNIEnv *env, jclass cls, jlong handle)
{
	bridge *b = BRIDGE(handle);
	pthread_mutex_lock(&b->lock);
	int held = b->held;
	pthread_mutex_unlock(&b->lock);
	return held;
}

/* The tunnel's own network: the device's end and the engine's DNS server. */
JNIEXPORT jbyteArray JNICALL Java_com_ralrotec_android_iot_Bridge_00024Impl_getIpcpLocal(JNIEnv *env, jclass cls, jlong handle)
{
	static const unsigned char local[4] = {10, 8, 0, 2};
	return to_java(env, local, 4);
}

JNIEXPORT jbyteArray JNICALL Java_com_ralrotec_android_iot_Bridge_00024Impl_getIpcpPrimaryDns(JNIEnv *env, jclass cls, jlong handle)
{
	static const unsigned char dns[4] = {10, 8, 0, 1};
	return to_java(env, dns, 4);
}
