/*
 * Stand-in for the native FlvFramework library (libFlvFramework.so) that
 * com.lanrotor.flvframework.FLV_Connection loads, which can't be had here. It is not RTMP and
 * codes nothing: it carries JSON calls and raw PCM (as the codec context of WBXVoip asks: no
 * codec) over a small framed TCP protocol to the telephony service of the stand-in conference
 * server (stubs/server, Telephony.java). Only the natives that the app reaches are here:
 * FLV_Connect, FLV_Close, FLV_Call, FLV_AddCallbackHandler, FLV_Publish, FLV_Play, FLV_Write,
 * FLV_Read and FLV_CloseStream; JNI binds natives lazily, so the others are left out.
 *
 * Callbacks (the connection's logger and statusHandler, the streams' statusHandler, the
 * FLV_Handler of a call reply or of a server invoke) run on the connection's own reader thread,
 * attached to the JVM; no lock is held while Java code runs, so a callback may call back in.
 * Handles are slot numbers with a generation: 0, stale and closed handles fail cleanly.
 *
 * Frame, both ways: u32 length of the rest | u8 type | u32 id | u16 name length | name | payload,
 * big-endian. Client to server: 'H' hello (name = the URI's application, "telephony"), 'C' call
 * (id = reply id or 0, name = method, payload = JSON, empty for null), 'P' publish and 'L' play
 * (id = stream, name = stream name, payload = sample rate, or WIDTHxHEIGHT for a video context),
 * 'D' PCM (or an NV21 video frame) of a published stream, 'X' a stream closed. Server to client: 'R' reply (id = call), 'I' invoke (name = method, payload =
 * JSON), 'S' status (id = stream, 0 = the connection; payload = JSON), 'D' PCM of a played stream.
 *
 * Built by pom.xml with gcc -shared -fPIC -pthread and the JDK's include folders.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

/* Positions of FLV_ErrorCode and FLV_LogLevel. */
enum { OK = 0, E_INVALID_ARGUMENT = 2, E_URI_FORMAT = 3, E_CONNECT_FAILED = 4, E_CONNECT_PROXY = 6,
	E_DISCONNECTED = 9, E_CALL_FAILED = 12, E_PUBLISH_FAILED = 13, E_PLAY_FAILED = 15,
	E_STREAM_CREATION_FAILED = 17 };
enum { LOG_ERROR = 1, LOG_WARNING = 2, LOG_INFO = 3, LOG_DEBUG = 4 };

#define MAX_CONNS 32
#define MAX_STREAMS 64
#define MAX_HANDLERS 16
#define MAX_PENDING 64
#define MAX_FRAME (16 << 20)
#define PLAY_BUFFER_MAX 176400 /* 2 s of 44.1 kHz mono S16; older samples are dropped */
#define READ_MAX 8820 /* one Read gives at most 100 ms */
#define READ_WAIT_MS 100

typedef struct {
	int used, closing, dead, free_on_exit;
	uint32_t gen, next_id;
	int fd;
	pthread_t reader;
	pthread_mutex_t write_lock;
	jobject self; /* FLV_Connection */
	jmethodID logger, status;
	int nhandlers;
	char *method[MAX_HANDLERS];
	jobject handler[MAX_HANDLERS];
	jmethodID handler_mid[MAX_HANDLERS];
	uint32_t pending_id[MAX_PENDING]; /* 0 = free */
	jobject pending[MAX_PENDING];
	jmethodID pending_mid[MAX_PENDING];
} conn_t;

typedef struct {
	int used, play, conn;
	uint32_t gen, id;
	jobject self; /* FLV_Stream */
	jmethodID status;
	unsigned char *buf;
	size_t len;
	pthread_cond_t data;
} stream_t;

static JavaVM *vm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static uint32_t generation;
static conn_t conns[MAX_CONNS];
static stream_t streams[MAX_STREAMS];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved)
{
	(void) reserved;
	vm = jvm;
	pthread_condattr_t attr;
	pthread_condattr_init(&attr);
	pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
	for (int i = 0; i < MAX_STREAMS; i++) pthread_cond_init(&streams[i].data, &attr);
	for (int i = 0; i < MAX_CONNS; i++) pthread_mutex_init(&conns[i].write_lock, NULL);
	return JNI_VERSION_1_6;
}

/* ------------------------------------------------------------------ helpers */

static jint fail(JNIEnv *env, jobjectArray err, jint code, const char *msg)
{
	(*env)->ExceptionClear(env);
	if (err != NULL && (*env)->GetArrayLength(env, err) > 0)
		(*env)->SetObjectArrayElement(env, err, 0, (*env)->NewStringUTF(env, msg));
	return code;
}

static jlong handle(uint32_t gen, int index)
{
	return ((jlong) gen << 32) | (jlong) (index + 1);
}

static int slot(jlong h, int max)
{
	long i = (long) (h & 0xffffffffL) - 1;
	return i < 0 || i >= max ? -1 : (int) i;
}

/* With the lock held: the live connection of handle h, or NULL. */
static conn_t *conn_of(jlong h)
{
	int i = slot(h, MAX_CONNS);
	if (i < 0) return NULL;
	conn_t *c = &conns[i];
	return c->used && !c->closing && !c->dead && c->gen == (uint32_t) (h >> 32) ? c : NULL;
}

static stream_t *stream_of(jlong h)
{
	int i = slot(h, MAX_STREAMS);
	if (i < 0) return NULL;
	stream_t *s = &streams[i];
	return s->used && s->gen == (uint32_t) (h >> 32) ? s : NULL;
}

static jmethodID method_of(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jclass k = (*env)->GetObjectClass(env, obj);
	jmethodID m = (*env)->GetMethodID(env, k, name, sig);
	(*env)->DeleteLocalRef(env, k);
	(*env)->ExceptionClear(env);
	return m;
}

static jmethodID named_method(JNIEnv *env, jobject obj, jstring name, const char *sig)
{
	if (name == NULL) return NULL;
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	jmethodID m = method_of(env, obj, n, sig);
	(*env)->ReleaseStringUTFChars(env, name, n);
	return m;
}

/* Calls obj.m(json); a Java exception is reported and cleared. */
static void call_json(JNIEnv *env, jobject obj, jmethodID m, const char *json)
{
	if (obj == NULL || m == NULL) return;
	jstring s = (*env)->NewStringUTF(env, json);
	(*env)->CallVoidMethod(env, obj, m, s);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, s);
}

static void jlog(JNIEnv *env, jobject self, jmethodID logger, int level, const char *fmt, ...)
{
	if (self == NULL || logger == NULL) return;
	char msg[512];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(msg, sizeof msg, fmt, ap);
	va_end(ap);
	jstring s = (*env)->NewStringUTF(env, msg);
	(*env)->CallVoidMethod(env, self, logger, (jint) level, s);
	(*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, s);
}

/* Logs through connection i from any thread (a local reference keeps it alive meanwhile). */
static void conn_log(JNIEnv *env, int i, int level, const char *what, const char *detail)
{
	pthread_mutex_lock(&lock);
	jobject self = conns[i].used ? (*env)->NewLocalRef(env, conns[i].self) : NULL;
	jmethodID logger = conns[i].logger;
	pthread_mutex_unlock(&lock);
	jlog(env, self, logger, level, "%s%s", what, detail == NULL ? "" : detail);
	if (self != NULL) (*env)->DeleteLocalRef(env, self);
}

static void put32(unsigned char *p, uint32_t v)
{
	p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static uint32_t get32(const unsigned char *p)
{
	return (uint32_t) p[0] << 24 | (uint32_t) p[1] << 16 | (uint32_t) p[2] << 8 | p[3];
}

static int send_all(int fd, const void *p, size_t n)
{
	const char *b = p;
	while (n > 0) {
		ssize_t k = send(fd, b, n, MSG_NOSIGNAL);
		if (k < 0 && errno == EINTR) continue;
		if (k <= 0) return -1;
		b += k;
		n -= (size_t) k;
	}
	return 0;
}

static int recv_all(int fd, void *p, size_t n)
{
	char *b = p;
	while (n > 0) {
		ssize_t k = recv(fd, b, n, 0);
		if (k < 0 && errno == EINTR) continue;
		if (k <= 0) return -1;
		b += k;
		n -= (size_t) k;
	}
	return 0;
}

/* Sends one frame on connection i of generation gen; -1 when it is gone. */
static int send_frame(int i, uint32_t gen, char type, uint32_t id, const char *name, const void *payload, size_t len)
{
	conn_t *c = &conns[i];
	size_t nlen = name == NULL ? 0 : strlen(name);
	if (nlen > 0xffff) return -1;
	unsigned char head[11];
	put32(head, (uint32_t) (7 + nlen + len));
	head[4] = (unsigned char) type;
	put32(head + 5, id);
	head[9] = (unsigned char) (nlen >> 8);
	head[10] = (unsigned char) nlen;
	pthread_mutex_lock(&c->write_lock);
	int r = c->fd < 0 || c->gen != gen || send_all(c->fd, head, sizeof head) || send_all(c->fd, name, nlen)
			|| send_all(c->fd, payload, len) ? -1 : 0;
	pthread_mutex_unlock(&c->write_lock);
	return r;
}

/* With the lock held: wakes the readers of connection i's play streams. */
static void wake_streams(int i)
{
	for (int s = 0; s < MAX_STREAMS; s++)
		if (streams[s].used && streams[s].conn == i) pthread_cond_broadcast(&streams[s].data);
}

static void free_stream(JNIEnv *env, stream_t *s)
{
	(*env)->DeleteGlobalRef(env, s->self);
	free(s->buf);
	s->buf = NULL;
	s->len = 0;
	s->self = NULL;
	s->used = 0;
	pthread_cond_broadcast(&s->data);
}

/* Frees connection i once its reader has ended: socket, references, streams left open. */
static void release(JNIEnv *env, int i)
{
	conn_t *c = &conns[i];
	pthread_mutex_lock(&c->write_lock);
	close(c->fd);
	c->fd = -1;
	pthread_mutex_unlock(&c->write_lock);
	pthread_mutex_lock(&lock);
	for (int s = 0; s < MAX_STREAMS; s++)
		if (streams[s].used && streams[s].conn == i) free_stream(env, &streams[s]);
	for (int h = 0; h < c->nhandlers; h++) {
		free(c->method[h]);
		(*env)->DeleteGlobalRef(env, c->handler[h]);
	}
	c->nhandlers = 0;
	for (int p = 0; p < MAX_PENDING; p++)
		if (c->pending_id[p] != 0) {
			(*env)->DeleteGlobalRef(env, c->pending[p]);
			c->pending_id[p] = 0;
		}
	(*env)->DeleteGlobalRef(env, c->self);
	c->self = NULL;
	c->used = 0;
	pthread_mutex_unlock(&lock);
}

/* ------------------------------------------------------------------ reader thread */

static void handle_frame(JNIEnv *env, int i, unsigned char *f, uint32_t n)
{
	char type = (char) f[0];
	uint32_t id = get32(f + 1);
	size_t nlen = (size_t) f[5] << 8 | f[6];
	if (7 + nlen > n) return;
	char name[256];
	snprintf(name, sizeof name, "%.*s", (int) nlen, (char *) f + 7);
	const char *payload = (char *) f + 7 + nlen; /* the frame is NUL-terminated */
	size_t plen = n - 7 - nlen;
	conn_t *c = &conns[i];
	jobject targets[MAX_HANDLERS];
	jmethodID mids[MAX_HANDLERS];
	int count = 0;

	pthread_mutex_lock(&lock);
	if (type == 'D' || type == 'S') {
		for (int s = 0; s < MAX_STREAMS && id != 0; s++) {
			stream_t *st = &streams[s];
			if (!st->used || st->conn != i || st->id != id) continue;
			if (type == 'S') {
				targets[count] = (*env)->NewLocalRef(env, st->self);
				mids[count++] = st->status;
			} else if (st->play) {
				if (st->buf == NULL && (st->buf = malloc(PLAY_BUFFER_MAX)) == NULL) continue;
				if (st->len + plen > PLAY_BUFFER_MAX) { /* the app reads too slowly: drop the oldest */
					size_t drop = st->len + plen - PLAY_BUFFER_MAX < st->len ? st->len + plen - PLAY_BUFFER_MAX : st->len;
					memmove(st->buf, st->buf + drop, st->len - drop);
					st->len -= drop;
				}
				size_t take = plen < PLAY_BUFFER_MAX ? plen : PLAY_BUFFER_MAX;
				memcpy(st->buf + st->len, payload + plen - take, take);
				st->len += take;
				pthread_cond_broadcast(&st->data);
			}
		}
		if (type == 'S' && id == 0) {
			targets[count] = (*env)->NewLocalRef(env, c->self);
			mids[count++] = c->status;
		}
	} else if (type == 'R') {
		for (int p = 0; p < MAX_PENDING; p++)
			if (id != 0 && c->pending_id[p] == id) {
				targets[count] = (*env)->NewLocalRef(env, c->pending[p]);
				mids[count++] = c->pending_mid[p];
				(*env)->DeleteGlobalRef(env, c->pending[p]);
				c->pending_id[p] = 0;
			}
	} else if (type == 'I') {
		for (int h = 0; h < c->nhandlers; h++)
			if (strcmp(c->method[h], name) == 0) {
				targets[count] = (*env)->NewLocalRef(env, c->handler[h]);
				mids[count++] = c->handler_mid[h];
			}
	}
	pthread_mutex_unlock(&lock);

	if (type == 'I' || type == 'R') conn_log(env, i, LOG_DEBUG, type == 'I' ? "invoke from the server: " : "reply: ", type == 'I' ? name : payload);
	for (int k = 0; k < count; k++) {
		call_json(env, targets[k], mids[k], payload);
		(*env)->DeleteLocalRef(env, targets[k]);
	}
}

static void *reader(void *arg)
{
	int i = (int) (intptr_t) arg;
	conn_t *c = &conns[i];
	JNIEnv *env;
	JavaVMAttachArgs args = { JNI_VERSION_1_6, "FLV reader", NULL };
	if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, &args) != JNI_OK) return NULL;
	int fd = c->fd; /* only this thread's release closes it */
	unsigned char head[4];
	while (recv_all(fd, head, 4) == 0) {
		uint32_t n = get32(head);
		if (n < 7 || n > MAX_FRAME) break;
		unsigned char *f = malloc(n + 1);
		if (f == NULL || recv_all(fd, f, n) != 0) {
			free(f);
			break;
		}
		f[n] = 0;
		handle_frame(env, i, f, n);
		free(f);
	}
	pthread_mutex_lock(&lock);
	int remote = !c->closing;
	c->dead = 1;
	wake_streams(i);
	jobject self = remote ? (*env)->NewLocalRef(env, c->self) : NULL;
	jmethodID status = c->status;
	pthread_mutex_unlock(&lock);
	if (remote) { /* the server ended it: the app hears it as the connection's status */
		conn_log(env, i, LOG_WARNING, "connection closed by the server", NULL);
		call_json(env, self, status, "{\"level\":\"status\",\"code\":\"NetConnection.Connect.Closed\",\"value\":\"NetConnection.Connect.Closed\"}");
		(*env)->DeleteLocalRef(env, self);
	}
	pthread_mutex_lock(&lock);
	int free_here = c->free_on_exit; /* FLV_Close was called on this thread */
	pthread_mutex_unlock(&lock);
	if (free_here) {
		release(env, i);
		pthread_detach(pthread_self());
	}
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

/* ------------------------------------------------------------------ FLV_Connection */

JNIEXPORT jint JNICALL Java_com_lanrotor_flvframework_FLV_1Connection_FLV_1Connect(JNIEnv *env, jclass cls,
		jobjectArray err, jobject conn, jstring loggerName, jstring uri, jobjectArray proxy, jstring statusHandler,
		jlongArray nativeConn)
{
	(void) cls;
	if (conn == NULL || uri == NULL || nativeConn == NULL) return fail(env, err, E_INVALID_ARGUMENT, "missing argument");
	jmethodID logger = named_method(env, conn, loggerName, "(ILjava/lang/String;)V");
	jmethodID status = named_method(env, conn, statusHandler, "(Ljava/lang/String;)V");
	if (proxy != NULL && (*env)->GetArrayLength(env, proxy) > 1 && (*env)->GetObjectArrayElement(env, proxy, 1) != NULL)
		return fail(env, err, E_CONNECT_PROXY, "the stand-in connects directly: no proxy");

	/* protocol://host[:port]/application */
	char host[256], port[16] = "1935", app[128];
	const char *u = (*env)->GetStringUTFChars(env, uri, NULL);
	const char *h = strstr(u, "://");
	const char *slash = h == NULL ? NULL : strchr(h + 3, '/');
	int ok = slash != NULL && slash > h + 3 && slash[1] != 0 && (size_t) (slash - h - 3) < sizeof host
			&& strlen(slash + 1) < sizeof app;
	if (ok) {
		snprintf(host, sizeof host, "%.*s", (int) (slash - h - 3), h + 3);
		snprintf(app, sizeof app, "%s", slash + 1);
		char *colon = strrchr(host, ':');
		if (colon != NULL) {
			snprintf(port, sizeof port, "%s", colon + 1);
			*colon = 0;
		}
	}
	(*env)->ReleaseStringUTFChars(env, uri, u);
	if (!ok) return fail(env, err, E_URI_FORMAT, "the URI is not protocol://host[:port]/application");

	struct addrinfo hints = { 0 }, *res, *a;
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	int fd = -1;
	if (getaddrinfo(host, port, &hints, &res) == 0) {
		for (a = res; a != NULL && fd < 0; a = a->ai_next) {
			fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
			if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
				close(fd);
				fd = -1;
			}
		}
		freeaddrinfo(res);
	}
	if (fd < 0) {
		char msg[400];
		snprintf(msg, sizeof msg, "cannot connect to %s:%s", host, port);
		return fail(env, err, E_CONNECT_FAILED, msg);
	}
	int one = 1;
	setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);

	pthread_mutex_lock(&lock);
	int i = 0;
	while (i < MAX_CONNS && conns[i].used) i++;
	if (i == MAX_CONNS) {
		pthread_mutex_unlock(&lock);
		close(fd);
		return fail(env, err, E_CONNECT_FAILED, "too many connections");
	}
	conn_t *c = &conns[i];
	c->used = 1;
	c->closing = c->dead = c->free_on_exit = 0;
	c->gen = ++generation;
	c->next_id = 1;
	c->fd = fd;
	c->self = (*env)->NewGlobalRef(env, conn);
	c->logger = logger;
	c->status = status;
	uint32_t gen = c->gen;
	pthread_mutex_unlock(&lock);

	if (send_frame(i, gen, 'H', 0, app, NULL, 0) != 0
			|| pthread_create(&c->reader, NULL, reader, (void *) (intptr_t) i) != 0) {
		pthread_mutex_lock(&lock);
		c->closing = 1;
		pthread_mutex_unlock(&lock);
		release(env, i);
		return fail(env, err, E_CONNECT_FAILED, "cannot start the connection");
	}
	jlog(env, conn, logger, LOG_INFO, "connected to %s:%s/%s", host, port, app);
	jlong hd = handle(gen, i);
	(*env)->SetLongArrayRegion(env, nativeConn, 0, 1, &hd);
	return OK;
}

JNIEXPORT jint JNICALL Java_com_lanrotor_flvframework_FLV_1Connection_FLV_1Close(JNIEnv *env, jclass cls,
		jobjectArray err, jlong nativeConn)
{
	(void) cls;
	pthread_mutex_lock(&lock);
	int i = slot(nativeConn, MAX_CONNS);
	conn_t *c = i < 0 ? NULL : &conns[i];
	if (c == NULL || !c->used || c->closing || c->gen != (uint32_t) (nativeConn >> 32)) {
		pthread_mutex_unlock(&lock);
		return fail(env, err, E_INVALID_ARGUMENT, "no such connection");
	}
	c->closing = 1;
	int on_reader = pthread_equal(pthread_self(), c->reader);
	c->free_on_exit = on_reader;
	shutdown(c->fd, SHUT_RDWR);
	wake_streams(i);
	pthread_mutex_unlock(&lock);
	if (!on_reader) {
		pthread_join(c->reader, NULL);
		release(env, i);
	}
	return OK;
}

JNIEXPORT jint JNICALL Java_com_lanrotor_flvframework_FLV_1Connection_FLV_1Call(JNIEnv *env, jclass cls,
		jobjectArray err, jlong nativeConn, jstring method, jstring json, jobject callback)
{
	(void) cls;
	if (method == NULL) return fail(env, err, E_INVALID_ARGUMENT, "no method");
	jmethodID mid = callback == NULL ? NULL : method_of(env, callback, "handler", "(Ljava/lang/String;)V");
	if (callback != NULL && mid == NULL) return fail(env, err, E_INVALID_ARGUMENT, "the callback has no handler(String)");
	pthread_mutex_lock(&lock);
	conn_t *c = conn_of(nativeConn);
	if (c == NULL) {
		pthread_mutex_unlock(&lock);
		return fail(env, err, E_DISCONNECTED, "not connected");
	}
	int i = slot(nativeConn, MAX_CONNS);
	uint32_t gen = c->gen, id = 0;
	if (callback != NULL) {
		int p = 0;
		while (p < MAX_PENDING && c->pending_id[p] != 0) p++;
		if (p == MAX_PENDING) {
			pthread_mutex_unlock(&lock);
			return fail(env, err, E_CALL_FAILED, "too many calls waiting for a reply");
		}
		id = c->next_id++;
		c->pending_id[p] = id;
		c->pending[p] = (*env)->NewGlobalRef(env, callback);
		c->pending_mid[p] = mid;
	}
	pthread_mutex_unlock(&lock);

	const char *m = (*env)->GetStringUTFChars(env, method, NULL);
	const char *j = json == NULL ? NULL : (*env)->GetStringUTFChars(env, json, NULL);
	conn_log(env, i, LOG_DEBUG, "call: ", m);
	int r = send_frame(i, gen, 'C', id, m, j, j == NULL ? 0 : strlen(j));
	if (j != NULL) (*env)->ReleaseStringUTFChars(env, json, j);
	(*env)->ReleaseStringUTFChars(env, method, m);
	return r == 0 ? OK : fail(env, err, E_DISCONNECTED, "the connection is lost");
}

JNIEXPORT jint JNICALL Java_com_lanrotor_flvframework_FLV_1Connection_FLV_1AddCallbackHandler(JNIEnv *env,
		jclass cls, jobjectArray err, jlong nativeConn, jstring method, jobject callback)
{
	(void) cls;
	if (method == NULL || callback == NULL) return fail(env, err, E_INVALID_ARGUMENT, "missing argument");
	jmethodID mid = method_of(env, callback, "handler", "(Ljava/lang/String;)V");
	if (mid == NULL) return fail(env, err, E_INVALID_ARGUMENT, "the callback has no handler(String)");
	const char *m = (*env)->GetStringUTFChars(env, method, NULL);
	char *name = strdup(m);
	(*env)->ReleaseStringUTFChars(env, method, m);
	pthread_mutex_lock(&lock);
	conn_t *c = conn_of(nativeConn);
	if (c == NULL || c->nhandlers == MAX_HANDLERS || name == NULL) {
		pthread_mutex_unlock(&lock);
		free(name);
		return c == NULL ? fail(env, err, E_DISCONNECTED, "not connected") : fail(env, err, E_CALL_FAILED, "too many handlers");
	}
	c->method[c->nhandlers] = name;
	c->handler[c->nhandlers] = (*env)->NewGlobalRef(env, callback);
	c->handler_mid[c->nhandlers++] = mid;
	pthread_mutex_unlock(&lock);
	return OK;
}

/* Publish and Play: a stream slot, then 'P' or 'L' to the server, whose status comes later. */
static jint open_stream(JNIEnv *env, jobjectArray err, jlong nativeConn, jobject ctx, jstring name,
		jstring statusHandler, jintArray codec, jlongArray nativeStream, int play)
{
	jint failed = play ? E_PLAY_FAILED : E_PUBLISH_FAILED;
	if (ctx == NULL || name == NULL || nativeStream == NULL) return fail(env, err, E_INVALID_ARGUMENT, "missing argument");
	jmethodID status = named_method(env, ctx, statusHandler, "(Ljava/lang/String;)V");
	jint ints[7] = {0};
	jsize count = codec == NULL ? 0 : (*env)->GetArrayLength(env, codec);
	if (count > 0) (*env)->GetIntArrayRegion(env, codec, 0, count < 7 ? count : 7, ints);

	pthread_mutex_lock(&lock);
	conn_t *c = conn_of(nativeConn);
	int s = 0;
	while (s < MAX_STREAMS && streams[s].used) s++;
	if (c == NULL || s == MAX_STREAMS) {
		pthread_mutex_unlock(&lock);
		return c == NULL ? fail(env, err, E_DISCONNECTED, "not connected") : fail(env, err, E_STREAM_CREATION_FAILED, "too many streams");
	}
	stream_t *st = &streams[s];
	st->used = 1;
	st->play = play;
	st->conn = slot(nativeConn, MAX_CONNS);
	st->gen = ++generation;
	st->id = c->next_id++;
	st->self = (*env)->NewGlobalRef(env, ctx);
	st->status = status;
	st->len = 0;
	uint32_t gen = c->gen, id = st->id, sgen = st->gen;
	int i = st->conn;
	pthread_mutex_unlock(&lock);

	char payload[32];
	if (ints[5] > 0) snprintf(payload, sizeof payload, "%dx%d", (int) ints[5], (int) ints[6]);
	else snprintf(payload, sizeof payload, "%d", (int) ints[2]);
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	conn_log(env, i, LOG_DEBUG, play ? "play: " : "publish: ", n);
	int r = send_frame(i, gen, play ? 'L' : 'P', id, n, payload, strlen(payload));
	(*env)->ReleaseStringUTFChars(env, name, n);
	if (r != 0) {
		pthread_mutex_lock(&lock);
		if (st->used && st->gen == sgen) free_stream(env, st);
		pthread_mutex_unlock(&lock);
		return fail(env, err, failed, "the connection is lost");
	}
	jlong hd = handle(sgen, s);
	(*env)->SetLongArrayRegion(env, nativeStream, 0, 1, &hd);
	return OK;
}

JNIEXPORT jint JNICALL Java_com_lanrotor_flvframework_FLV_1Connection_FLV_1Publish(JNIEnv *env, jclass cls,
		jobjectArray err, jlong nativeConn, jobject ctx, jstring name, jstring statusHandler, jintArray audio,
		jintArray video, jlongArray nativeStream)
{
	(void) cls;
	return open_stream(env, err, nativeConn, ctx, name, statusHandler, video != NULL ? video : audio, nativeStream, 0);
}

JNIEXPORT jint JNICALL Java_com_lanrotor_flvframework_FLV_1Connection_FLV_1Play(JNIEnv *env, jclass cls,
		jobjectArray err, jlong nativeConn, jobject ctx, jstring name, jstring statusHandler, jintArray codec,
		jlongArray nativeStream)
{
	(void) cls;
	return open_stream(env, err, nativeConn, ctx, name, statusHandler, codec, nativeStream, 1);
}

/* ------------------------------------------------------------------ streams */

JNIEXPORT jint JNICALL Java_com_lanrotor_flvframework_FLV_1Stream_FLV_1CloseStream(JNIEnv *env, jclass cls,
		jobjectArray err, jlong nativeStream)
{
	(void) cls;
	pthread_mutex_lock(&lock);
	stream_t *st = stream_of(nativeStream);
	if (st == NULL) {
		pthread_mutex_unlock(&lock);
		return fail(env, err, E_INVALID_ARGUMENT, "no such stream");
	}
	int i = st->conn;
	uint32_t id = st->id, gen = conns[i].gen;
	int alive = !conns[i].closing && !conns[i].dead;
	free_stream(env, st);
	pthread_mutex_unlock(&lock);
	if (alive) send_frame(i, gen, 'X', id, NULL, NULL, 0);
	return OK;
}

JNIEXPORT jint JNICALL Java_com_lanrotor_flvframework_FLV_1PublishStream_FLV_1Write(JNIEnv *env, jclass cls,
		jobjectArray err, jlong nativeStream, jbyteArray data)
{
	(void) cls;
	if (data == NULL) return fail(env, err, E_INVALID_ARGUMENT, "no data");
	pthread_mutex_lock(&lock);
	stream_t *st = stream_of(nativeStream);
	int i = st == NULL ? -1 : st->conn;
	int ok = st != NULL && !st->play && !conns[i].closing && !conns[i].dead;
	uint32_t id = ok ? st->id : 0, gen = ok ? conns[i].gen : 0;
	pthread_mutex_unlock(&lock);
	if (!ok) return fail(env, err, st == NULL || st->play ? E_INVALID_ARGUMENT : E_DISCONNECTED, "not an open publish stream");

	jsize n = (*env)->GetArrayLength(env, data);
	jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
	int r = send_frame(i, gen, 'D', id, NULL, b, (size_t) n);
	(*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
	return r == 0 ? OK : fail(env, err, E_DISCONNECTED, "the connection is lost");
}

/* Waits up to READ_WAIT_MS for samples; always gives an array, empty when none came. */
JNIEXPORT jint JNICALL Java_com_lanrotor_flvframework_FLV_1PlayStream_FLV_1Read(JNIEnv *env, jclass cls,
		jobjectArray err, jlong nativeStream, jobjectArray data)
{
	(void) cls;
	if (data == NULL) return fail(env, err, E_INVALID_ARGUMENT, "no data array");
	struct timespec until;
	clock_gettime(CLOCK_MONOTONIC, &until);
	until.tv_nsec += READ_WAIT_MS * 1000000L;
	until.tv_sec += until.tv_nsec / 1000000000L;
	until.tv_nsec %= 1000000000L;

	pthread_mutex_lock(&lock);
	stream_t *st = stream_of(nativeStream);
	if (st == NULL || !st->play) {
		pthread_mutex_unlock(&lock);
		return fail(env, err, E_INVALID_ARGUMENT, "not an open play stream");
	}
	uint32_t sgen = st->gen;
	conn_t *c = &conns[st->conn];
	while (st->used && st->gen == sgen && st->len == 0 && !c->closing && !c->dead)
		if (pthread_cond_timedwait(&st->data, &lock, &until) == ETIMEDOUT) break;
	if (!st->used || st->gen != sgen || (st->len == 0 && (c->closing || c->dead))) {
		pthread_mutex_unlock(&lock);
		return fail(env, err, E_DISCONNECTED, "the stream is closed");
	}
	size_t n = st->len < READ_MAX ? st->len : READ_MAX;
	unsigned char chunk[READ_MAX];
	memcpy(chunk, st->buf, n);
	memmove(st->buf, st->buf + n, st->len - n);
	st->len -= n;
	pthread_mutex_unlock(&lock);

	jbyteArray out = (*env)->NewByteArray(env, (jsize) n);
	if (out == NULL) return fail(env, err, E_DISCONNECTED, "out of memory");
	(*env)->SetByteArrayRegion(env, out, 0, (jsize) n, (jbyte *) chunk);
	(*env)->SetObjectArrayElement(env, data, 0, out);
	return OK;
}
