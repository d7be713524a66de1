/*
 * Stand-in for the native engine library "RPSNativeFacade" (libRPSNativeFacade.so) that the RPS web
 * service loads: the data store, dedup, merge, replication and catalog engine and the Windows
 * registry, none of which can be had here. It answers every native method of RPSWSJNI,
 * WindowsRegistry and WinRegistry. Plain, but what the program puts in and reads back later is kept
 * in files under the folder named by the Java system property "rps.native.home" (default
 * "rps-native" in the working directory), so it lasts across a restart:
 *   registry.txt        registry keys and values, one per line, '#' starts a comment:
 *                         key\path|ValueName|value     a value (text to the end of the line)
 *                         key\path                     a key without values
 *                       keys and names compare without case; backslashes are single and literal.
 *                       The product root is "SOFTWARE\RPS" (GetRegRootPathByProduct), e.g.
 *                         SOFTWARE\RPS\InstallPath|Path|/opt/rps/
 *                         SOFTWARE\RPS\WebService|Port|8014
 *                         SOFTWARE\RPS\WebService|URL|http://localhost:8014/
 *   datastores/<uuid>.xml, .state   data store settings (JAXB form) and running state
 *   jobid.txt, jobs.txt  the job id counter; jobs it was asked to run (their monitors advance to
 *                       done RUN_MS after the start, a replication's when its transfer ends), cancels
 *   activity.txt        activity log entries; jobhistory/<id>.xml job history (an open row is
 *                       ended when its job's monitor is read done)
 *   passwords.txt       saved passwords (encoded); volumes.txt volumes of the disk pool
 *   revrep.txt, archived.txt, clientstops.txt  sessions reverse replication left, sessions file
 *                       copy/archive took, stop commands sent to in-bound replication jobs
 *   catalog/<queue type>/<queue>/  catalog job scripts waiting; a catalog job takes them out and
 *                       notes in catalogs.txt (jobId|session|destination) the sessions it catalogued
 * A replication that names a target RPS is handed to the engine of that server: this one connects to
 * the script's RemoteServer:RemotePort and sends the in-bound job's fields and its receive folder
 * (RemoteDestinationRootPath; a script without an account carries this server's admin account, as a
 * reverse replication is received here); the target engine listens on its replication transport port
 * (registry SOFTWARE\RPS\RPSReplication|ReplicationTransportPort, 7788 without it, as the program reads
 * it) while its client job shared queue exists, and gives each job that arrives to
 * RPSWaitForNewClientJobArrival. Its stop code goes back to the source (82: waiting, the connection
 * stays); told to run, it sends the names its receive folder holds, the source sends the sessions
 * (S<number> under DestinationRootPath, with their files) it does not hold, and the target writes them.
 * Both jobs run until that ends: finished when all was written, failed on a stop code or a broken
 * connection. The wire is plain: fields "<length>:<bytes>" (-1: none), a file's bytes after its length.
 * The nodes of a data store (or of a share folder) are read from disk: each folder "<path>\<name>"
 * (as the program joins paths, a sibling of the path here) or "<path>/<name>" that holds sessions
 * (S<number>); the name is the host name, or "<host>[<node uuid>]" to give the node's uuid too.
 * A session's time, status and period flag are read from its session.txt (time=, status=, period=,
 * job= lines, as the agent's backup writes them). A file copy or archive to a drive copies the
 * session's files to "<destination>\<node folder>/S<number>", which the archive browse lists.
 * Delete nodes removes the listed nodes' folders from the store; a file copy purge removes from the
 * drive destination the copies (S<number>) older than the newest ones the retention count keeps;
 * the sizes (a store's status, its nodes, getDataSizesFromStorage) are the bytes of the files in
 * the sessions.
 * Strings are "encrypted" as '~' and the hex of their bytes xor 0x5A (the stand-in's own format);
 * decrypt gives back any other string unchanged. What it cannot know it answers as an engine with
 * nothing in it would: empty lists, zero sizes, success codes. The subscription check refuses.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <limits.h>
#include <netdb.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <sys/sysinfo.h>
#include <sys/time.h>
#include <unistd.h>

#define RUN_MS 2000LL
#define REG_ROOT "SOFTWARE\\RPS"
#define PK "com/ca/arcflash/"
#define DSI PK "rps/webservice/data/ds/DataStoreSettingInfo"
#define DSE PK "rps/webservice/data/ds/DataStoreStatusListElem"
#define STR "Ljava/lang/String;"
#define RPS(t, n) JNIEXPORT t JNICALL Java_com_ca_arcflash_rps_jni_RPSWSJNI_##n
/* natives that only answer a constant */
#define CONST(t, n, v, ...) RPS(t, n)(JNIEnv *e, jclass c, ##__VA_ARGS__) { return v; }

static pthread_mutex_t mu = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
/* local reference frame around a loop body or a large answer: PUSH; ... x = POP(x); */
#define PUSH (*e)->PushLocalFrame(e, 256)
#define POP(x) (*e)->PopLocalFrame(e, x)
#define LOCK pthread_mutex_lock(&mu)
#define UNLOCK pthread_mutex_unlock(&mu)

/* ---------- JNI helpers ---------- */
static int exc(JNIEnv *e) {
	if (!(*e)->ExceptionCheck(e)) return 0;
	(*e)->ExceptionDescribe(e); /* prints and clears */
	return 1;
}
static jclass cls(JNIEnv *e, const char *n) {
	jclass c = (*e)->FindClass(e, n);
	if (!c) (*e)->ExceptionClear(e);
	return c;
}
static char *cs(JNIEnv *e, jstring s) {
	if (!s) return NULL;
	const char *u = (*e)->GetStringUTFChars(e, s, NULL);
	char *r = strdup(u ? u : "");
	if (u) (*e)->ReleaseStringUTFChars(e, s, u);
	return r;
}
static jstring js(JNIEnv *e, const char *s) { return s ? (*e)->NewStringUTF(e, s) : NULL; }
static jobject newobj(JNIEnv *e, const char *n) {
	jclass c = cls(e, n);
	if (!c) return NULL;
	jmethodID m = (*e)->GetMethodID(e, c, "<init>", "()V");
	if (!m) { (*e)->ExceptionClear(e); return NULL; }
	jobject o = (*e)->NewObject(e, c, m);
	return exc(e) ? NULL : o;
}
static jmethodID mid(JNIEnv *e, jobject o, const char *n, const char *sig) {
	if (!o) return NULL;
	jclass c = (*e)->GetObjectClass(e, o);
	jmethodID m = (*e)->GetMethodID(e, c, n, sig);
	if (!m) (*e)->ExceptionClear(e);
	(*e)->DeleteLocalRef(e, c);
	return m;
}
/* the field behind an accessor (setFoo/getFoo/isFoo -> foo or Foo), for classes without it */
static jfieldID fid(JNIEnv *e, jobject o, const char *acc, const char *sig) {
	char f[128];
	snprintf(f, sizeof f, "%s", acc + (acc[0] == 'i' ? 2 : 3));
	jclass c = (*e)->GetObjectClass(e, o);
	jfieldID id = (*e)->GetFieldID(e, c, f, sig);
	if (!id) { (*e)->ExceptionClear(e); f[0] |= 32; id = (*e)->GetFieldID(e, c, f, sig); }
	if (!id) (*e)->ExceptionClear(e);
	(*e)->DeleteLocalRef(e, c);
	return id;
}
/* calls a one-argument setter, or sets its field when the class has no such setter */
static void call(JNIEnv *e, jobject o, const char *n, const char *sig, ...) {
	if (!o) return;
	jmethodID m = mid(e, o, n, sig);
	va_list ap;
	va_start(ap, sig);
	if (m) (*e)->CallVoidMethodV(e, o, m, ap);
	else {
		char fs[256];
		snprintf(fs, sizeof fs, "%.*s", (int)(strchr(sig, ')') - sig - 1), sig + 1);
		jfieldID f = fid(e, o, n, fs);
		if (f) switch (fs[0]) {
			case 'J': (*e)->SetLongField(e, o, f, va_arg(ap, jlong)); break;
			case 'I': (*e)->SetIntField(e, o, f, va_arg(ap, jint)); break;
			case 'Z': (*e)->SetBooleanField(e, o, f, (jboolean)va_arg(ap, int)); break;
			case 'F': (*e)->SetFloatField(e, o, f, (jfloat)va_arg(ap, double)); break;
			default: (*e)->SetObjectField(e, o, f, va_arg(ap, jobject));
		}
	}
	va_end(ap);
	exc(e);
}
#define SETJ(o, n, v) call(e, o, n, "(J)V", (jlong)(v))
#define SETI(o, n, v) call(e, o, n, "(I)V", (jint)(v))
#define SETZ(o, n, v) call(e, o, n, "(Z)V", (jboolean)(v))
#define SETS(o, n, v) call(e, o, n, "(" STR ")V", js(e, v))
/* getters, read from the field when the class has no such getter */
static jlong getj(JNIEnv *e, jobject o, const char *n) {
	jmethodID m = mid(e, o, n, "()J");
	jfieldID f = o && !m ? fid(e, o, n, "J") : NULL;
	jlong r = m ? (*e)->CallLongMethod(e, o, m) : f ? (*e)->GetLongField(e, o, f) : 0;
	return exc(e) ? 0 : r;
}
static jint geti(JNIEnv *e, jobject o, const char *n) {
	jmethodID m = mid(e, o, n, "()I");
	jfieldID f = o && !m ? fid(e, o, n, "I") : NULL;
	jint r = m ? (*e)->CallIntMethod(e, o, m) : f ? (*e)->GetIntField(e, o, f) : 0;
	return exc(e) ? 0 : r;
}
static jobject geto(JNIEnv *e, jobject o, const char *n, const char *sig) {
	jmethodID m = mid(e, o, n, sig);
	jfieldID f = o && !m ? fid(e, o, n, sig + 2) : NULL;
	jobject r = m ? (*e)->CallObjectMethod(e, o, m) : f ? (*e)->GetObjectField(e, o, f) : NULL;
	return exc(e) ? NULL : r;
}
static char *gets_(JNIEnv *e, jobject o, const char *n) { return cs(e, geto(e, o, n, "()" STR)); }
static void ladd(JNIEnv *e, jobject list, jobject x) {
	jmethodID m = mid(e, list, "add", "(Ljava/lang/Object;)Z");
	if (m) (*e)->CallBooleanMethod(e, list, m, x);
	exc(e);
}
static jobjectArray arr(JNIEnv *e, const char *n, int len) {
	jclass c = cls(e, n);
	return c ? (*e)->NewObjectArray(e, len, c, NULL) : NULL;
}
static jobject jfile(JNIEnv *e, const char *p) {
	jclass c = cls(e, "java/io/File");
	return (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "(" STR ")V"), js(e, p));
}
/* objects kept as XML through javax.xml.bind.JAXB, the binding the program's data classes carry */
static jobject xml_load(JNIEnv *e, const char *path, const char *cn) {
	jclass j = cls(e, "javax/xml/bind/JAXB"), c = cls(e, cn);
	if (!j || !c || access(path, R_OK)) return NULL;
	jmethodID m = (*e)->GetStaticMethodID(e, j, "unmarshal", "(Ljava/io/File;Ljava/lang/Class;)Ljava/lang/Object;");
	jobject r = (*e)->CallStaticObjectMethod(e, j, m, jfile(e, path), c);
	return exc(e) ? NULL : r;
}
static jobject xml_parse(JNIEnv *e, const char *xml, const char *cn) {
	jclass j = cls(e, "javax/xml/bind/JAXB"), c = cls(e, cn), sr = cls(e, "java/io/StringReader");
	if (!j || !c) return NULL;
	jobject rd = (*e)->NewObject(e, sr, (*e)->GetMethodID(e, sr, "<init>", "(" STR ")V"), js(e, xml));
	jmethodID m = (*e)->GetStaticMethodID(e, j, "unmarshal", "(Ljava/io/Reader;Ljava/lang/Class;)Ljava/lang/Object;");
	jobject r = (*e)->CallStaticObjectMethod(e, j, m, rd, c);
	return exc(e) ? NULL : r;
}
static int xml_save(JNIEnv *e, jobject o, const char *path) {
	jclass j = cls(e, "javax/xml/bind/JAXB");
	if (!j || !o) return -1;
	jmethodID m = (*e)->GetStaticMethodID(e, j, "marshal", "(Ljava/lang/Object;Ljava/io/File;)V");
	(*e)->CallStaticVoidMethod(e, j, m, o, jfile(e, path));
	return exc(e) ? -1 : 0;
}

/* ---------- files ---------- */
static void mkdirs(const char *p) {
	char b[PATH_MAX];
	snprintf(b, sizeof b, "%s", p);
	for (char *s = b + 1; *s; s++)
		if (*s == '/') { *s = 0; mkdir(b, 0755); *s = '/'; }
	mkdir(b, 0755);
}
/* path under the home folder (System property rps.native.home, read on every call) */
static char *P(JNIEnv *e, char *buf, const char *fmt, ...) {
	jclass s = cls(e, "java/lang/System");
	jstring v = (*e)->CallStaticObjectMethod(e, s, (*e)->GetStaticMethodID(e, s, "getProperty",
			"(" STR STR ")" STR), js(e, "rps.native.home"), js(e, "rps-native"));
	char *h = exc(e) ? strdup("rps-native") : cs(e, v);
	(*e)->DeleteLocalRef(e, s);
	if (v) (*e)->DeleteLocalRef(e, v);
	mkdirs(h);
	int n = snprintf(buf, PATH_MAX, "%s/", h);
	free(h);
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(buf + n, PATH_MAX - n, fmt, ap);
	va_end(ap);
	char *sl = strrchr(buf + n, '/');
	if (sl) { *sl = 0; mkdirs(buf); *sl = '/'; }
	return buf;
}
/* a folder under the home folder, created */
static char *D(JNIEnv *e, char *buf, const char *name) {
	P(e, buf, "%s/x", name);
	*strrchr(buf, '/') = 0;
	return buf;
}
static char *slurp(const char *p) {
	FILE *f = fopen(p, "rb");
	if (!f) return NULL;
	fseek(f, 0, SEEK_END);
	long n = ftell(f);
	rewind(f);
	char *b = malloc(n + 1);
	b[fread(b, 1, n, f)] = 0;
	fclose(f);
	return b;
}
static int spit(const char *p, const char *s) {
	char t[PATH_MAX + 8];
	snprintf(t, sizeof t, "%s.tmp", p);
	FILE *f = fopen(t, "wb");
	if (!f) return -1;
	fputs(s, f);
	fclose(f);
	return rename(t, p);
}
static void append(const char *p, const char *s) {
	FILE *f = fopen(p, "ab");
	if (f) { fputs(s, f); fclose(f); }
}
static long long now_ms(void) {
	struct timeval tv;
	gettimeofday(&tv, NULL);
	return tv.tv_sec * 1000LL + tv.tv_usec / 1000;
}
static long long next_id(JNIEnv *e, const char *file) {
	char p[PATH_MAX], v[32];
	LOCK;
	char *s = slurp(P(e, p, "%s", file));
	long long id = (s ? atoll(s) : 0) + 1;
	free(s);
	snprintf(v, sizeof v, "%lld\n", id);
	spit(p, v);
	UNLOCK;
	return id;
}
static void uuid(char out[40]) {
	FILE *f = fopen("/proc/sys/kernel/random/uuid", "r");
	out[0] = 0;
	if (f) { if (!fgets(out, 40, f)) out[0] = 0; fclose(f); }
	out[strcspn(out, "\r\n")] = 0;
}
static void lower(char *s) { for (; s && *s; s++) if (*s >= 'A' && *s <= 'Z') *s += 32; }
/* next line of a buffer (modified in place); NULL at the end */
static char *nextline(char **cur) {
	char *s = *cur;
	if (!s || !*s) return NULL;
	char *nl = strchr(s, '\n');
	if (nl) { *nl = 0; *cur = nl + 1; } else *cur = s + strlen(s);
	s[strcspn(s, "\r")] = 0;
	return s;
}
/* total and free bytes of the file system holding path (or its nearest existing parent, or home) */
static void space(JNIEnv *e, const char *path, unsigned long long *tot, unsigned long long *fr) {
	char b[PATH_MAX];
	struct statvfs v;
	snprintf(b, sizeof b, "%s", path ? path : "");
	while (b[0] && statvfs(b, &v)) { char *s = strrchr(b, '/'); if (!s) b[0] = 0; else *s = 0; }
	if (!b[0] && statvfs(P(e, b, "."), &v)) { *tot = *fr = 0; return; }
	*tot = (unsigned long long)v.f_blocks * v.f_frsize;
	*fr = (unsigned long long)v.f_bavail * v.f_frsize;
}

/* ---------- encoding (the stand-in's "encryption") ---------- */
static char *enc(const char *s) {
	if (!s || !*s) return strdup(s ? s : "");
	size_t n = strlen(s);
	char *r = malloc(2 * n + 2);
	r[0] = '~';
	for (size_t i = 0; i < n; i++) sprintf(r + 1 + 2 * i, "%02x", (unsigned char)s[i] ^ 0x5A);
	return r;
}
static char *dec(const char *s) {
	size_t n = s ? strlen(s) : 0;
	if (n < 3 || s[0] != '~' || (n - 1) % 2 || strspn(s + 1, "0123456789abcdef") != n - 1)
		return strdup(s ? s : "");
	char *r = malloc(n / 2 + 1);
	size_t i = 0;
	for (; i < (n - 1) / 2; i++) { unsigned v; sscanf(s + 1 + 2 * i, "%2x", &v); r[i] = (char)(v ^ 0x5A); }
	r[i] = 0;
	return r;
}
static jstring jenc(JNIEnv *e, jstring s, int d) {
	if (!s) return NULL;
	char *a = cs(e, s), *b = d ? dec(a) : enc(a);
	jstring r = js(e, b);
	free(a); free(b);
	return r;
}
CONST(jstring, RPSEncryptString, jenc(e, s, 0), jstring s)
CONST(jstring, RPSDecryptString, jenc(e, s, 1), jstring s)
CONST(jstring, RPSEcryptStringWithEarlyVersion, jenc(e, s, 0), jstring s)
CONST(jstring, RPSDecryptStringWithEarlyVersion, jenc(e, s, 1), jstring s)
CONST(jstring, encrypt, jenc(e, s, 0), jstring s)
CONST(jstring, decrypt, jenc(e, s, 1), jstring s)
RPS(jboolean, RPSValidateSessPasswordByHash)(JNIEnv *e, jclass c, jstring a, jstring b) {
	char *x = cs(e, a), *y = cs(e, b), *dx = dec(x), *dy = dec(y);
	jboolean r = x && y && !strcmp(dx, dy);
	free(x); free(y); free(dx); free(dy);
	return r;
}

/* ---------- registry ---------- */
static void knorm(const char *k, char *o) {
	char *d = o;
	for (; k && *k; k++)
		if (*k != '\\' || (d > o && d[-1] != '\\')) *d++ = *k;
	while (d > o && d[-1] == '\\') d--;
	*d = 0;
}
/* finds key k (normalised) and value name n (NULL: any line of the key or below it) */
static char *reg_find(JNIEnv *e, const char *k, const char *n, int *found) {
	char p[PATH_MAX], lk[4096], *txt = slurp(P(e, p, "registry.txt")), *cur = txt, *l, *val = NULL;
	size_t kl = strlen(k);
	*found = 0;
	while ((l = nextline(&cur))) {
		if (*l == '#' || !*l) continue;
		char *b1 = strchr(l, '|'), *b2 = b1 ? strchr(b1 + 1, '|') : NULL;
		if (b1) *b1 = 0;
		knorm(l, lk);
		if (!n) {
			if (!strcasecmp(lk, k) || (!strncasecmp(lk, k, kl) && lk[kl] == '\\') || !kl) *found = 1;
		} else if (b2 && !strcasecmp(lk, k)) {
			*b2 = 0;
			if (!strcasecmp(b1 + 1, n)) { free(val); val = strdup(b2 + 1); *found = 1; }
		}
	}
	free(txt);
	return val;
}
static int reg_set(JNIEnv *e, const char *k, const char *n, const char *v) {
	char p[PATH_MAX], lk[4096], *txt = slurp(P(e, p, "registry.txt")), *cur = txt, *l;
	size_t cap = (txt ? strlen(txt) : 0) + strlen(k) + strlen(n ? n : "") + strlen(v ? v : "") + 8;
	char *out = calloc(1, cap), *o = out;
	while ((l = nextline(&cur))) {
		char *b1 = strchr(l, '|'), *b2 = b1 ? strchr(b1 + 1, '|') : NULL, keep = 1;
		if (b2 && n) {
			*b1 = 0; knorm(l, lk); *b1 = '|';
			*b2 = 0; keep = strcasecmp(lk, k) || strcasecmp(b1 + 1, n); *b2 = '|';
		}
		if (keep) o += sprintf(o, "%s\n", l);
	}
	if (n) {
		o += sprintf(o, "%s|%s|", k, n);
		for (const char *s = v ? v : ""; *s; s++) *o++ = (*s == '\n' || *s == '\r') ? ' ' : *s;
		*o++ = '\n';
	} else o += sprintf(o, "%s\n", k);
	*o = 0;
	int r = spit(p, out);
	free(txt); free(out);
	return r ? 1 : 0;
}
#define NH 4096
static char *hkey[NH];
static int hnext;
static int hopen(const char *k) {
	LOCK;
	int i = 0;
	while (i < NH && hkey[(hnext + i) % NH]) i++;
	int h = (hnext + (i < NH ? i : 0)) % NH;
	free(hkey[h]);
	hkey[h] = strdup(k);
	hnext = h + 1;
	UNLOCK;
	return h + 1;
}
static char *hget(int h) { return h > 0 && h <= NH ? hkey[h - 1] : NULL; }
static jstring reg_get(JNIEnv *e, const char *k, jstring name) {
	char *n = cs(e, name), nk[4096];
	int f;
	knorm(k, nk);
	LOCK;
	char *v = reg_find(e, nk, n ? n : "", &f);
	UNLOCK;
	jstring r = js(e, v);
	free(n); free(v);
	return r;
}
JNIEXPORT jint JNICALL Java_com_ca_arcflash_common_WindowsRegistry_openKey(JNIEnv *e, jobject o, jstring key) {
	char *k = cs(e, key), nk[4096];
	int f;
	knorm(k, nk);
	LOCK;
	free(reg_find(e, nk, NULL, &f));
	int h = f ? hopen(nk) : 0;
	UNLOCK;
	free(k);
	return h;
}
JNIEXPORT jint JNICALL Java_com_ca_arcflash_common_WindowsRegistry_createKey(JNIEnv *e, jobject o, jstring key) {
	char *k = cs(e, key), nk[4096];
	int f;
	knorm(k, nk);
	LOCK;
	free(reg_find(e, nk, NULL, &f));
	if (!f) reg_set(e, nk, NULL, NULL);
	int h = hopen(nk);
	UNLOCK;
	free(k);
	return h;
}
JNIEXPORT jstring JNICALL Java_com_ca_arcflash_common_WindowsRegistry_getValue(JNIEnv *e, jobject o, jint h, jstring name) {
	LOCK;
	char *k = hget(h) ? strdup(hget(h)) : NULL;
	UNLOCK;
	jstring r = k ? reg_get(e, k, name) : NULL;
	free(k);
	return r;
}
JNIEXPORT jint JNICALL Java_com_ca_arcflash_common_WindowsRegistry_setValue(JNIEnv *e, jobject o, jint h, jstring name, jstring value) {
	char *n = cs(e, name), *v = cs(e, value);
	LOCK;
	int r = hget(h) ? reg_set(e, hget(h), n ? n : "", v) : 6;
	UNLOCK;
	free(n); free(v);
	return r;
}
JNIEXPORT jint JNICALL Java_com_ca_arcflash_common_WindowsRegistry_closeKey(JNIEnv *e, jobject o, jint h) {
	LOCK;
	int r = hget(h) ? 0 : 6;
	if (!r) { free(hkey[h - 1]); hkey[h - 1] = NULL; }
	UNLOCK;
	return r;
}
JNIEXPORT jstring JNICALL Java_com_ca_arcflash_service_WinRegistry_readString(JNIEnv *e, jclass c, jint hive, jstring key, jstring name) {
	char *k = cs(e, key);
	jstring r = reg_get(e, k ? k : "", name);
	free(k);
	return r;
}
CONST(jstring, GetRegRootPathByProduct, js(e, REG_ROOT))
RPS(jlong, AFReadAdminAccount)(JNIEnv *e, jclass c, jobject acc) {
	jstring v = reg_get(e, REG_ROOT, js(e, "AdminPassword"));
	if (!v) return 1;
	call(e, acc, "setPassword", "(" STR ")V", jenc(e, v, 1));
	return 0;
}

/* ---------- jobs and monitors ---------- */
/* jobs.txt: id|kind|startMs|state|type ; kind 0 job, 1 merge, 2 job that runs until its engine ends it
 * (a replication over the transport); state 0 started, 1 finished, 2 cancelled, 3 failed */
static void job_mark(JNIEnv *e, jlong id, int kind, int state, jlong type) {
	char p[PATH_MAX], l[128];
	if (id <= 0) return;
	snprintf(l, sizeof l, "%lld|%d|%lld|%d|%lld\n", (long long)id, kind, now_ms(), state, (long long)type);
	LOCK;
	append(P(e, p, "jobs.txt"), l);
	UNLOCK;
}
/* 1 if the job was started; start is the first start, state the last one */
static int job_find(JNIEnv *e, jlong id, int *kind, long long *start, int *state, long long *type) {
	char p[PATH_MAX], *l;
	LOCK;
	char *txt = slurp(P(e, p, "jobs.txt")), *cur = txt;
	UNLOCK;
	int f = 0;
	while ((l = nextline(&cur))) {
		long long i, s, t = 0;
		int k, st;
		if (sscanf(l, "%lld|%d|%lld|%d|%lld", &i, &k, &s, &st, &t) < 4 || i != id) continue;
		if (!f || st == 0) { *start = s; *kind = k; *type = t; }
		*state = st;
		f = 1;
	}
	free(txt);
	return f;
}
/* 0 not started, 1 running, 2 finished, 3 cancelled, 4 failed */
static int job_state(JNIEnv *e, jlong id, long long *start, long long *type) {
	int kind, st;
	*start = *type = 0;
	if (!job_find(e, id, &kind, start, &st, type)) return 0;
	return st == 2 ? 3 : st == 1 ? 2 : st == 3 ? 4 : kind == 2 || now_ms() - *start < RUN_MS ? 1 : 2;
}
/* the job status of a state: 1 finished, 2 cancelled, 3 failed, 0 otherwise */
static jlong job_status(int s) { return s == 2 ? 1 : s == 3 ? 2 : s == 4 ? 3 : 0; }
static int jh_end(JNIEnv *e, jlong id, jlong status, int open);
static jlong cat_run(JNIEnv *e, jobject s);
/* a job that reached its end (2 finished, 3 cancelled, 4 failed) closes its history row if still open */
static void job_done(JNIEnv *e, jlong id, int s) { if (s >= 2) jh_end(e, id, job_status(s), 1); }
RPS(jboolean, GetRPSJobID)(JNIEnv *e, jclass c, jobject id) {
	SETJ(id, "setValue", next_id(e, "jobid.txt"));
	return JNI_TRUE;
}
CONST(jlong, CreateRPSJobMonitor, id > 0 ? id : 0, jlong id)
CONST(void, ReleaseRPSJobMonitor, , jlong h)
RPS(jlong, GetRPSJobMonitor)(JNIEnv *e, jclass c, jlong h, jobject m) {
	long long start, type;
	int s = job_state(e, h, &start, &type);
	SETJ(m, "setJobId", h);
	SETJ(m, "setJobType", type);
	SETJ(m, "setJobPhase", s == 0 ? 0 : s == 1 ? 1 : 32);
	SETJ(m, "setJobStatus", job_status(s));
	SETJ(m, "setStartTime", start);
	SETJ(m, "setElapsedTime", s ? now_ms() - start : 0);
	job_done(e, h, s);
	return 0;
}
CONST(jlong, createMergeJobMonitor, id > 0 ? id : 0, jlong id)
CONST(jlong, releaseMergeJobMonitor, 0, jlong h)
RPS(jlong, getMergeJobMonitor)(JNIEnv *e, jclass c, jlong h, jobject m) {
	long long start, type;
	int s = job_state(e, h, &start, &type);
	long long el = s ? now_ms() - start : 0;
	SETI(m, "setDwMergePhase", s == 0 ? 0 : s == 1 ? 2 : 3);
	SETJ(m, "setJobStatus", job_status(s));
	call(e, m, "setfMergePercentage", "(F)V", (double)(s >= 2 ? 100 : s ? el * 100 / RUN_MS : 0));
	SETJ(m, "setUllStartTime", start);
	SETJ(m, "setUllElapsedTime", el);
	SETJ(m, "setUllTotalBytesMerged", 0);
	SETJ(m, "setTimeRemain", s == 1 ? (RUN_MS - el) / 1000 : 0);
	job_done(e, h, s);
	return s ? 0 : 1;
}
static int visible(const struct dirent *d) { return d->d_name[0] != '.'; }
/* the visible entries of a folder (0 when it is not there) */
static long long entries(const char *p) {
	DIR *d = opendir(p);
	struct dirent *de;
	long long n = 0;
	while (d && (de = readdir(d))) n += de->d_name[0] != '.';
	if (d) closedir(d);
	return n;
}
static int revrep(JNIEnv *e, const char *dir, jobject list, const char *drop);
static long long walk(const char *p, int del);
RPS(jlong, startMerge)(JNIEnv *e, jclass c, jobject js_, jstring path) {
	jlong id = getj(e, js_, "getDwJobID");
	/* the merge folds the oldest sessions of the folder until the retention count is left */
	char *dir = gets_(e, js_, "getWsFolderPath"), p[PATH_MAX];
	struct dirent **l;
	int n = dir ? scandir(dir, &l, visible, alphasort) : -1;
	for (int i = 0; i < n; i++) {
		snprintf(p, sizeof p, "%s/%s", dir, l[i]->d_name);
		if (i < n - geti(e, js_, "getDwRetentionCnt")) walk(p, 1);
		free(l[i]);
	}
	if (n >= 0) free(l);
	char *rr = gets_(e, js_, "getExpiredRevRepSess");
	if (rr && *rr && dir) revrep(e, NULL, NULL, dir);
	free(rr);
	free(dir);
	job_mark(e, id, 1, 0, 0);
	return id > 0 ? 0 : 1;
}
RPS(jlong, stopMerge)(JNIEnv *e, jclass c, jlong id) { job_mark(e, id, 1, 2, 0); return 0; }
RPS(jlong, RPSCancelJob)(JNIEnv *e, jclass c, jlong id) { job_mark(e, id, 0, 2, 0); return 0; }
/* the in-bound job's fields: getter of the replication script, setter of the job info */
static const char *const RJ[][2] = { { "getD2DNodeName", "setD2dNodeName" }, { "getD2DNodeGUID", "setD2duuid" },
	{ "getUserName", "setUserName" }, { "getPassword", "setPassword" }, { "getRpsNodeID", "setSourceRpsUUID" },
	{ "getSrcPlanUUID", "setSrcPlanUUID" }, { "getTargetPlanUUID", "setTargetPlanUUID" },
	{ "getJsonExtendsInfo", "setExtendsInfo" } };
#define NRJ (int)(sizeof RJ / sizeof RJ[0])
/* the transport's wire, both ways: fields "<length>:<bytes>" (-1: none); a file's bytes follow its length */
static void put(FILE *f, const char *v) { if (v) fprintf(f, "%zu:%s", strlen(v), v); else fputs("-1:", f); }
static long len(FILE *f) { long n; return fscanf(f, "%ld:", &n) == 1 ? n : -2; }
/* copies n bytes of in to out; 0 when all came */
static int copy_n(FILE *in, FILE *out, long n) {
	char b[65536];
	size_t k;
	while (n > 0 && (k = fread(b, 1, n < (long)sizeof b ? (size_t)n : sizeof b, in)) > 0) fwrite(b, 1, k, out), n -= k;
	return n > 0;
}
/* a field, NULL when none (*n -1) or the connection ended (*n -2) */
static char *get(FILE *f, long *n) {
	char *v = (*n = len(f)) >= 0 ? calloc(*n + 1, 1) : NULL;
	if (v && fread(v, 1, *n, f) != (size_t)*n) v[0] = 0;
	return v;
}
/* a replication's connection: the job here, and the folder whose sessions it sends (source) or where
 * it writes them (target) */
struct link { FILE *r, *w; jlong id, type; char *path; };
static void link_free(struct link *k) { fclose(k->r); fclose(k->w); free(k->path); free(k); }
static JavaVM *jvm;
static void start(JNIEnv *e, void *(*f)(void *), struct link *k) {
	pthread_t t;
	(*e)->GetJavaVM(e, &jvm);
	if (!pthread_create(&t, NULL, f, k)) pthread_detach(t);
}
/* ends the link's job if it still runs (state 1 finished, 3 failed), tells the other side reply */
static void link_end(struct link *k, int state, const char *reply) {
	JNIEnv *e;
	long long s, t;
	(*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&e, NULL);
	if (job_state(e, k->id, &s, &t) == 1) job_mark(e, k->id, 2, state, k->type);
	if (reply) put(k->w, reply);
	link_free(k);
	(*jvm)->DetachCurrentThread(jvm);
}
/* connects to the target engine at RemoteServer:RemotePort and sends the in-bound job: the MSP flag,
 * each field, the receive folder (RemoteDestinationRootPath); NULL when it was not sent */
static struct link *send_job(JNIEnv *e, jobject s) {
	char *host = gets_(e, s, "getRemoteServer"), port[24];
	snprintf(port, sizeof port, "%lld", (long long)getj(e, s, "getRemotePort"));
	struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *ai, *a;
	int fd = -1, f;
	if (host && *host && !getaddrinfo(host, port, &hints, &ai)) {
		for (a = ai; a && fd < 0; a = a->ai_next)
			if ((fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol)) >= 0 && connect(fd, a->ai_addr, a->ai_addrlen))
				close(fd), fd = -1;
		freeaddrinfo(ai);
	}
	if (fd < 0) fprintf(stderr, "replication: no engine at %s:%s\n", host ? host : "", port);
	free(host);
	struct link *k = fd < 0 ? NULL : calloc(1, sizeof *k);
	if (!k) return NULL;
	k->w = fdopen(fd, "w");
	k->r = fdopen(dup(fd), "r");
	jmethodID mm = mid(e, s, "isMspUser", "()Z");
	fprintf(k->w, "1:%d", mm && (*e)->CallBooleanMethod(e, s, mm));
	/* a script without an account (reverse replication, received by this server's own engine) hands on
	 * the admin account this server holds, its password decrypted */
	char *u = gets_(e, s, "getUserName"), *d = gets_(e, s, "getRemoteDestinationRootPath");
	int own = !u || !*u;
	for (int i = 0; i < NRJ; i++) {
		char *v = own && (i == 2 || i == 3) ? reg_find(e, REG_ROOT, i == 2 ? "AdminUser" : "AdminPassword", &f)
				: gets_(e, s, RJ[i][0]);
		if (own && i == 3) { char *p = dec(v); free(v); v = p; } /* the password as the login compares it */
		put(k->w, v);
		free(v);
	}
	put(k->w, d);
	free(u); free(d);
	if (!fflush(k->w)) return k;
	link_free(k);
	return NULL;
}
/* the names in a list of lines */
static int listed(const char *l, const char *name) {
	size_t n = strlen(name);
	for (const char *p = l; (p = strstr(p, name)); p += n)
		if ((p == l || p[-1] == '\n') && (!p[n] || p[n] == '\n')) return 1;
	return 0;
}
/* sends a file or folder under the link's folder: its name ("/" ends a folder's), then a file's bytes */
static void send_tree(struct link *k, const char *rel) {
	char p[PATH_MAX], r[PATH_MAX];
	struct stat st;
	struct dirent *de;
	snprintf(p, sizeof p, "%s/%s", k->path, rel);
	if (stat(p, &st)) return;
	FILE *f = S_ISDIR(st.st_mode) ? NULL : fopen(p, "rb");
	if (f) {
		put(k->w, rel);
		fprintf(k->w, "%lld:", (long long)st.st_size);
		copy_n(f, k->w, st.st_size);
		fclose(f);
		return;
	}
	DIR *d = opendir(p);
	if (d) put(k->w, strcat(strcpy(r, rel), "/"));
	while (d && (de = readdir(d)))
		if (de->d_name[0] != '.') send_tree(k, (snprintf(r, sizeof r, "%s/%s", rel, de->d_name), r));
	if (d) closedir(d);
}
/* the source's side: runs on while the target keeps the job waiting (82); told to run (0), gets the
 * names the target's folder holds and sends the sessions (S<number>) it does not; the job ends as the
 * target's in-bound job ends (1), failed when the target stops it with a code or the connection ends */
static void *out_run(void *a) {
	struct link *k = a;
	struct dirent **l;
	long n;
	char *v, *held = NULL, *end = NULL;
	while ((v = get(k->r, &n)) && !strcmp(v, "82")) free(v);
	if (v && !strcmp(v, "0") && (held = get(k->r, &n))) {
		int m = scandir(k->path, &l, visible, alphasort);
		for (int i = 0; i < m; i++) {
			if (l[i]->d_name[0] == 'S' && !listed(held, l[i]->d_name)) send_tree(k, l[i]->d_name);
			free(l[i]);
		}
		if (m >= 0) free(l);
		put(k->w, NULL);
		fflush(k->w);
		end = get(k->r, &n);
	}
	link_end(k, end && !strcmp(end, "1") ? 1 : 3, NULL);
	free(v); free(held); free(end);
	return NULL;
}
RPS(jlong, AFReplicate)(JNIEnv *e, jclass c, jobject s) {
	char *t = gets_(e, s, "getRemoteRPSID");
	struct link *k = t && *t ? send_job(e, s) : NULL;
	int r = t && *t && !k;
	free(t);
	if (r) return r;
	jlong id = getj(e, s, "getJobID"), type = getj(e, s, "getJobType");
	job_mark(e, id, k ? 2 : 0, 0, type);
	if (k) {
		k->id = id, k->type = type, k->path = gets_(e, s, "getDestinationRootPath");
		start(e, out_run, k);
	}
	if (type == 45) { /* reverse: the sessions it leaves expire after the keep days */
		char p[PATH_MAX], l[PATH_MAX + 512];
		char *d = gets_(e, s, "getRemoteDestinationRootPath"), *n = gets_(e, s, "getD2DNodeName"),
		     *g = gets_(e, s, "getD2DNodeGUID");
		jobject ri = geto(e, s, "getReverseReplicationInfo", "()L" PK "rps/jni/model/JReverseReplicationInfo;");
		snprintf(l, sizeof l, "%lld|%s|%s|%s\n", now_ms() + getj(e, ri, "getKeepDays") * 86400000LL, n ? n : "",
			g ? g : "", d ? d : "");
		LOCK;
		append(P(e, p, "revrep.txt"), l);
		UNLOCK;
		free(d); free(n); free(g);
	}
	return 0;
}
/* archived.txt: type|folder|session of the sessions copied or archived out of a node's folder */
static int archived(JNIEnv *e, long long type, const char *dir, long long n) {
	char p[PATH_MAX], *l, f[PATH_MAX];
	long long t, k;
	int r = 0;
	LOCK;
	char *txt = slurp(P(e, p, "archived.txt")), *cur = txt;
	UNLOCK;
	while (!r && (l = nextline(&cur)))
		r = sscanf(l, "%lld|%4095[^|]|%lld", &t, f, &k) == 3 && t == type && k == n && !strcmp(f, dir);
	free(txt);
	return r;
}
/* the node folder's sessions (S<number>) not yet taken by a job of this type, oldest first */
static int pending(JNIEnv *e, jobject j, int first) {
	char *dir = gets_(e, j, "getbackupDestination");
	long long type = getj(e, j, "getJobType");
	struct dirent **l;
	int n = dir ? scandir(dir, &l, visible, alphasort) : -1, cnt = 0;
	for (int i = 0; i < n; i++) {
		long long k = l[i]->d_name[0] == 'S' ? atoll(l[i]->d_name + 1) : 0;
		if (k > 0 && !archived(e, type, dir, k) && !(first && cnt)) {
			if (first) {
				char p[PATH_MAX + 256];
				snprintf(p, sizeof p, "%s/%s", dir, l[i]->d_name);
				SETZ(j, "setsubmitArchive", JNI_TRUE);
				SETJ(j, "setbackupSessionId", k);
				SETS(j, "setbackupSessionPath", p);
			}
			cnt++;
		}
		free(l[i]);
	}
	if (n >= 0) free(l);
	free(dir);
	return cnt;
}
/* copies the files and folders of src into dst (made), keeping their modification times */
static void copy_tree(const char *src, const char *dst) {
	char s[PATH_MAX], d[PATH_MAX];
	struct stat st;
	struct dirent *de;
	DIR *dir = opendir(src);
	mkdirs(dst);
	while (dir && (de = readdir(dir))) {
		snprintf(s, sizeof s, "%s/%s", src, de->d_name);
		snprintf(d, sizeof d, "%s/%s", dst, de->d_name);
		if (de->d_name[0] == '.' || stat(s, &st)) continue;
		if (S_ISDIR(st.st_mode)) copy_tree(s, d);
		else {
			FILE *in = fopen(s, "rb"), *out = in ? fopen(d, "wb") : NULL;
			if (out) copy_n(in, out, st.st_size);
			if (in) fclose(in);
			if (out) fclose(out);
		}
		struct timeval tv[2] = { { st.st_atime, 0 }, { st.st_mtime, 0 } };
		utimes(d, tv);
	}
	if (dir) closedir(dir);
}
RPS(jlong, AFArchive)(JNIEnv *e, jclass c, jobject s) {
	job_mark(e, geti(e, s, "getUlShrMemID"), 0, 0, geti(e, s, "getUsJobType"));
	/* the session is taken: kept as done, and its files copied to a drive destination in its folder */
	char p[PATH_MAX], l[PATH_MAX + 64], *dir = gets_(e, s, "getBackupDestinationPath"), *dd = NULL;
	jobject nodes = geto(e, s, "getPAFNodeList", "()Ljava/util/List;");
	jmethodID g = mid(e, nodes, "get", "(I)Ljava/lang/Object;");
	long long k = g ? geti(e, (*e)->CallObjectMethod(e, nodes, g, 0), "getUlSessNum") : 0;
	exc(e);
	jobject disk = geto(e, s, "getDiskDestInfo", "()L" PK "webservice/data/archive/ArchiveDiskDestInfo;");
	if (disk) dd = gets_(e, disk, "getArchiveDiskDestPath");
	if (dd && *dd && k > 0) {
		snprintf(p, sizeof p, "%s/S%010lld", dir ? dir : "", k);
		snprintf(l, sizeof l, "%s/S%010lld", dd, k);
		copy_tree(p, l);
	}
	snprintf(l, sizeof l, "%d|%s|%lld\n", geti(e, s, "getUsJobType"), dir ? dir : "", k);
	LOCK;
	append(P(e, p, "archived.txt"), l);
	UNLOCK;
	free(dir); free(dd);
	return 0;
}
/* the bytes of the files in a folder and below it (of a file: its size); del removes them all too */
static long long walk(const char *p, int del) {
	struct stat st;
	long long n = 0;
	if (lstat(p, &st)) return 0;
	DIR *d = S_ISDIR(st.st_mode) ? opendir(p) : NULL;
	struct dirent *de;
	char q[PATH_MAX];
	while (d && (de = readdir(d)))
		if (strcmp(de->d_name, ".") && strcmp(de->d_name, "..")) { snprintf(q, sizeof q, "%s/%s", p, de->d_name); n += walk(q, del); }
	if (d) closedir(d);
	if (del) remove(p);
	return S_ISREG(st.st_mode) ? st.st_size : n;
}
static jobjectArray nodes(JNIEnv *e, const char *store, const char *ds, const char *dn);
RPS(jlong, AFArchivePurge)(JNIEnv *e, jclass c, jobject s) {
	job_mark(e, geti(e, s, "getUlShrMemID"), 0, 0, geti(e, s, "getUsJobType"));
	/* the copies (S<number>) in the drive destination older than the newest usRestPoint ones (the
	 * plan's file version retention count) are purged; without a count none is */
	jobject disk = geto(e, s, "getDiskDestInfo", "()L" PK "webservice/data/archive/ArchiveDiskDestInfo;");
	char *dd = disk ? gets_(e, disk, "getArchiveDiskDestPath") : NULL, p[PATH_MAX + 256];
	int keep = geti(e, s, "getUsRestPoint"), k = 0;
	struct dirent **l;
	int n = dd && keep > 0 ? scandir(dd, &l, visible, alphasort) : -1;
	for (int i = n - 1; i >= 0; i--) {
		snprintf(p, sizeof p, "%s/%s", dd, l[i]->d_name);
		if (l[i]->d_name[0] == 'S' && atoll(l[i]->d_name + 1) > 0 && ++k > keep) walk(p, 1);
		free(l[i]);
	}
	if (n >= 0) free(l);
	free(dd);
	return 0;
}
RPS(jlong, launchCatalogEx)(JNIEnv *e, jclass c, jobject s) {
	job_mark(e, getj(e, s, "getJobQId"), 0, 0, getj(e, s, "getJobQType"));
	return cat_run(e, s);
}
RPS(jlong, PurgeDataStore)(JNIEnv *e, jclass c, jobject s) {
	job_mark(e, getj(e, s, "getJobID"), 0, 0, 51); /* the delete-nodes job */
	/* the folders of the listed nodes leave the store: a folder "<host>[<uuid>]" is the node of that
	 * uuid, a folder "<host>" the node of that name */
	char *sp = gets_(e, s, "getDestinationPath");
	jobjectArray a = nodes(e, sp, NULL, NULL);
	jobject l = geto(e, s, "getNodeList", "()Ljava/util/List;");
	jmethodID g = mid(e, l, "get", "(I)Ljava/lang/Object;"), sz = mid(e, l, "size", "()I");
	int n = a ? (*e)->GetArrayLength(e, a) : 0, m = sz ? (*e)->CallIntMethod(e, l, sz) : 0;
	for (int i = 0; i < n; i++) {
		PUSH;
		jobject o = (*e)->GetObjectArrayElement(e, a, i);
		char *dir = gets_(e, o, "getFullBackupDestination"), *h = gets_(e, o, "getHostname"), *id = gets_(e, o, "getD2DSid");
		for (int j = 0, done = 0; j < m && !done; j++) {
			jobject x = (*e)->CallObjectMethod(e, l, g, j);
			char *xn = gets_(e, x, "getNodeName"), *xi = gets_(e, x, "getNodeID");
			if ((done = id && *id ? xi && !strcasecmp(id, xi) : h && xn && !strcasecmp(h, xn)) && dir) walk(dir, 1);
			free(xn); free(xi);
			(*e)->DeleteLocalRef(e, x);
		}
		free(dir); free(h); free(id);
		POP(NULL);
	}
	free(sp);
	return 0;
}
/* the connections of the in-bound jobs that arrived and were not yet told to run or stop */
static pthread_mutex_t qmu = PTHREAD_MUTEX_INITIALIZER;
static struct link *links[64];
static struct link *link_of(jlong id, int take) {
	struct link *k = NULL;
	pthread_mutex_lock(&qmu);
	for (int i = 0; i < 64 && !k; i++)
		if (links[i] && links[i]->id == id) k = links[i], links[i] = take ? NULL : k;
	pthread_mutex_unlock(&qmu);
	return k;
}
/* the target's side of a job told to run: tells the source the names its receive folder holds, writes
 * what comes under that folder, and ends the in-bound job as it is written (finished) or not (failed) */
static void *in_run(void *a) {
	struct link *k = a;
	char p[PATH_MAX], *names = calloc(1, 1), *rel;
	size_t nl = 0;
	long n = -2, sz;
	struct dirent *de;
	DIR *d = opendir(k->path);
	while (d && (de = readdir(d)))
		if (de->d_name[0] != '.') nl += sprintf((names = realloc(names, nl + strlen(de->d_name) + 2)) + nl, "%s\n", de->d_name);
	if (d) closedir(d);
	put(k->w, "0");
	put(k->w, names);
	free(names);
	while (!fflush(k->w) && (rel = get(k->r, &n))) {
		snprintf(p, sizeof p, "%s/%s", k->path, rel);
		size_t rl = strlen(rel);
		int dir = rl && rel[rl - 1] == '/';
		FILE *f = dir ? NULL : (sz = len(k->r)) >= 0 ? fopen(p, "wb") : NULL;
		if (dir) mkdirs(p);
		else if (!f || copy_n(k->r, f, sz)) n = -2;
		if (f) fclose(f);
		free(rel);
		if (n == -2) break;
	}
	link_end(k, n == -1 ? 1 : 3, n == -1 ? "1" : NULL);
	return NULL;
}
/* the in-bound job runs: type 24, or 44 when its extends info names another job type than 22 (seeding);
 * it runs while the sessions come over its connection (failed without one); its history row here stays
 * open until its monitor is read done */
RPS(jboolean, RPSSendClientJobRunCmdOnJobArrival)(JNIEnv *e, jclass c, jobject i) {
	char p[PATH_MAX], t[32], *x = gets_(e, i, "getExtendsInfo"), *jt = x ? strstr(x, "\"jobType\":") : NULL;
	jlong id = getj(e, i, "getJobId"), type = jt && atoll(jt + 10) != 22 ? 44 : 24;
	free(x);
	struct link *k = link_of(id, 1);
	job_mark(e, id, 2, 0, type);
	if (!k) job_mark(e, id, 2, 3, type);
	PUSH;
	jobject h = newobj(e, PK "jni/common/JJobHistory");
	SETJ(h, "setJobId", id);
	SETJ(h, "setJobType", type);
	const char *f[][2] = { { "getD2duuid", "setAgentId" }, { "getD2dNodeName", "setAgentName" },
		{ "getSourceRpsUUID", "setSourceRPSId" }, { "getSrcPlanUUID", "setPlanUUID" }, { "getTargetPlanUUID", "setTargetPlanUUID" } };
	for (int j = 0; j < 5; j++) call(e, h, f[j][1], "(" STR ")V", geto(e, i, f[j][0], "()" STR));
	snprintf(t, sizeof t, "%lld", now_ms());
	SETS(h, "setJobUTCStartTime", t);
	LOCK;
	xml_save(e, h, P(e, p, "jobhistory/%lld.xml", (long long)id));
	UNLOCK;
	POP(NULL);
	if (k) k->type = type, start(e, in_run, k);
	return JNI_TRUE;
}
/* clientstops.txt: jobId|code of the in-bound jobs told to stop; the code goes to the source too, whose
 * connection ends unless the job waits (82) */
RPS(jboolean, RPSSendClientJobStopCmdOnJobArrival)(JNIEnv *e, jclass c, jobject i, jint r) {
	char p[PATH_MAX], l[64];
	jlong id = getj(e, i, "getJobId");
	snprintf(l, sizeof l, "%lld|%d\n", (long long)id, (int)r);
	LOCK;
	append(P(e, p, "clientstops.txt"), l);
	UNLOCK;
	struct link *k = link_of(id, r != 82);
	snprintf(l, sizeof l, "%d", (int)r);
	if (k) put(k->w, l), fflush(k->w);
	if (k && r != 82) link_free(k);
	return JNI_TRUE;
}
/* jobs started and not yet done, added to the list as made by mk */
static void running(JNIEnv *e, jobject list, int merge) {
	char p[PATH_MAX], *l;
	LOCK;
	char *txt = slurp(P(e, p, "jobs.txt")), *cur = txt;
	UNLOCK;
	while ((l = nextline(&cur))) {
		long long i, s, t = 0, st2, ty;
		int k, st;
		if (sscanf(l, "%lld|%d|%lld|%d|%lld", &i, &k, &s, &st, &t) < 4 || st || (k == 1) != merge) continue;
		if (job_state(e, i, &st2, &ty) != 1) continue;
		PUSH;
		jobject o = newobj(e, merge ? PK "service/jni/model/JMergeActiveJob" : PK "service/jni/model/JJobContext");
		SETJ(o, merge ? "setJobId" : "setDwJobId", i);
		SETJ(o, merge ? "setJobType" : "setDwJobType", t);
		ladd(e, list, o);
		POP(NULL);
	}
	free(txt);
}
RPS(jlong, getActiveJobs)(JNIEnv *e, jclass c, jobject l) { running(e, l, 0); return 0; }
RPS(jlong, AFIRetrieveMergeJM)(JNIEnv *e, jclass c, jobject l) { running(e, l, 1); return 0; }
static jlong ctl;
RPS(jlong, GetControlRPSJobHandle)(JNIEnv *e, jclass c, jlong id, jboolean all, jobject f) {
	LOCK; jlong h = ++ctl; UNLOCK;
	return h;
}
CONST(jlong, ControlRPSJobs, 0, jlong h)
CONST(void, FreeControlRPSJobHandle, , jlong h)
CONST(jboolean, getSwitchManualJobIgnoreJobLimit, JNI_FALSE)
/* the listening socket on this engine's replication transport port, open while the shared queue is */
static pthread_cond_t qcv = PTHREAD_COND_INITIALIZER;
static int lfd = -1;
RPS(jlong, RPSCreateClientJobSharedQueue)(JNIEnv *e, jclass c) {
	int f, one = 1, fd = socket(AF_INET, SOCK_STREAM, 0);
	LOCK;
	char *v = reg_find(e, REG_ROOT "\\RPSReplication", "ReplicationTransportPort", &f);
	UNLOCK;
	struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(v && atoi(v) ? atoi(v) : 7788),
		.sin_addr.s_addr = htonl(INADDR_ANY) };
	free(v);
	setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
	if (fd < 0 || bind(fd, (struct sockaddr *)&a, sizeof a) || listen(fd, 64)) {
		fprintf(stderr, "replication transport port %d: %s\n", ntohs(a.sin_port), strerror(errno));
		if (fd >= 0) close(fd);
		return 0;
	}
	pthread_mutex_lock(&qmu);
	lfd = fd;
	pthread_cond_broadcast(&qcv);
	pthread_mutex_unlock(&qmu);
	return fd;
}
RPS(void, RPSDestroyClientJobSharedQueue)(JNIEnv *e, jclass c, jlong h) {
	pthread_mutex_lock(&qmu);
	if (h > 0 && h == lfd) { shutdown(lfd, SHUT_RDWR); close(lfd); lfd = -1; }
	pthread_mutex_unlock(&qmu);
}
/* waits for a replication to this RPS sent by the source's engine and gives its job; its connection
 * waits for the job's run or stop */
RPS(jboolean, RPSWaitForNewClientJobArrival)(JNIEnv *e, jclass c, jlong h, jobject i) {
	int fd = -1;
	while (fd < 0) {
		pthread_mutex_lock(&qmu);
		while (lfd < 0) pthread_cond_wait(&qcv, &qmu);
		int l = lfd;
		pthread_mutex_unlock(&qmu);
		fd = accept(l, NULL, NULL);
	}
	struct link *k = calloc(1, sizeof *k);
	k->r = fdopen(fd, "r");
	k->w = fdopen(dup(fd), "w");
	char *v[NRJ + 1];
	long n;
	for (int j = 0; j <= NRJ; j++) v[j] = get(k->r, &n);
	k->path = get(k->r, &n);
	SETJ(i, "setJobId", k->id = next_id(e, "jobid.txt"));
	SETZ(i, "setMspUser", v[0] && *v[0] == '1');
	for (int j = 0; j <= NRJ; j++) {
		if (j) SETS(i, RJ[j - 1][1], v[j]);
		free(v[j]);
	}
	pthread_mutex_lock(&qmu);
	for (int j = 0; j < 64 && k; j++)
		if (!links[j]) links[j] = k, k = NULL;
	pthread_mutex_unlock(&qmu);
	if (k) link_free(k);
	return JNI_TRUE;
}

/* ---------- job history ---------- */
#define JH PK "jni/common/JJobHistory"
RPS(jint, updateRPSJobHistory)(JNIEnv *e, jclass c, jobject h) {
	char p[PATH_MAX];
	LOCK;
	int r = xml_save(e, h, P(e, p, "jobhistory/%lld.xml", (long long)getj(e, h, "getJobId")));
	UNLOCK;
	return r ? 1 : 0;
}
/* ends the job's row with status and the time now; open: only a row still at status 0 without end */
static int jh_end(JNIEnv *e, jlong id, jlong status, int open) {
	char p[PATH_MAX], t[32];
	LOCK;
	PUSH;
	jobject h = xml_load(e, P(e, p, "jobhistory/%lld.xml", (long long)id), JH);
	char *end = open && h ? gets_(e, h, "getJobUTCEndTime") : NULL;
	int r = 1;
	if (h && open && (getj(e, h, "getJobStatus") || (end && *end))) h = NULL, r = 0;
	free(end);
	if (h) {
		snprintf(t, sizeof t, "%lld", now_ms());
		SETJ(h, "setJobStatus", status);
		SETS(h, "setJobUTCEndTime", t);
		r = xml_save(e, h, p) ? 1 : 0;
	}
	POP(NULL);
	UNLOCK;
	return r;
}
RPS(jint, markRPSJobEnd)(JNIEnv *e, jclass c, jlong id, jlong status) { return jh_end(e, id, status, 0); }
static int desc(const void *a, const void *b) {
	long long x = *(const long long *)a, y = *(const long long *)b;
	return x < y ? 1 : x > y ? -1 : 0;
}
/* a field of the filter (JJobHistoryFilterCol) left open (null, empty) or equal to the row's */
static int jh_is(const char *f, const char *v) { return !f || !*f || (v && !strcasecmp(f, v)); }
static int jh_match(JNIEnv *e, jobject h, char **f, jlong type, jlong status) {
	char *v[4] = { gets_(e, h, "getAgentId"), gets_(e, h, "getPlanUUID"), gets_(e, h, "getSourceDataStoreUUID"),
			gets_(e, h, "getTargetDataStoreUUID") };
	int ok = jh_is(f[0], v[0]) && jh_is(f[1], v[1]) && (jh_is(f[2], v[2]) || jh_is(f[2], v[3]))
			&& (type < 0 || type == getj(e, h, "getJobType")) && (status < 0 || status == getj(e, h, "getJobStatus"));
	for (int i = 0; i < 4; i++) free(v[i]);
	return ok;
}
/* the rows the filter takes, newest job first: `req` of them (all when req <= 0) from `start`,
 * and the count of all it takes */
RPS(jobject, getJobHistory)(JNIEnv *e, jclass c, jlong start, jlong req, jobject filter) {
	char p[PATH_MAX], *f[3] = { gets_(e, filter, "getAgentId"), gets_(e, filter, "getPlanUUID"),
			gets_(e, filter, "getDataStoreUUID") };
	jlong type = filter ? getj(e, filter, "getJobType") : -1, status = filter ? getj(e, filter, "getJobStatus") : -1;
	jobject res = newobj(e, PK "jni/common/JJobHistoryResult");
	if (!res) return NULL;
	jobject list = geto(e, res, "getJobHistories", "()Ljava/util/List;");
	LOCK;
	DIR *d = opendir(D(e, p, "jobhistory"));
	long long *ids = NULL, m = 0;
	size_t n = 0, cap = 0;
	struct dirent *de;
	while (d && (de = readdir(d)))
		if (strstr(de->d_name, ".xml")) {
			if (n == cap) ids = realloc(ids, (cap = cap * 2 + 16) * sizeof *ids);
			ids[n++] = atoll(de->d_name);
		}
	if (d) closedir(d);
	qsort(ids, n, sizeof *ids, desc);
	for (size_t i = 0; i < n; i++) {
		PUSH;
		jobject h = xml_load(e, P(e, p, "jobhistory/%lld.xml", ids[i]), JH);
		if (h && jh_match(e, h, f, type, status) && m++ >= start && (req <= 0 || m <= start + req)) ladd(e, list, h);
		POP(NULL);
	}
	UNLOCK;
	SETJ(res, "setTotalCount", m);
	free(ids);
	for (int i = 0; i < 3; i++) free(f[i]);
	return res;
}

/* ---------- activity log ---------- */
/* activity.txt: timeMs|jobId|level|jobType|messageId|agent|message */
static jint alog(JNIEnv *e, jlong job, jlong type, int level, jstring agent, jobjectArray params, jlong msgid) {
	char p[PATH_MAX], *a = cs(e, agent);
	size_t cap = 256, n;
	char *l = malloc(cap);
	n = snprintf(l, cap, "%lld|%lld|%d|%lld|%lld|%s|", now_ms(), (long long)job, level, (long long)type,
			(long long)msgid, a ? a : "");
	int np = params ? (*e)->GetArrayLength(e, params) : 0;
	for (int i = 0; i < np; i++) {
		char *s = cs(e, (*e)->GetObjectArrayElement(e, params, i));
		if (s && *s) {
			l = realloc(l, cap = n + strlen(s) + 4);
			n += sprintf(l + n, "%s%s", l[n - 1] == '|' ? "" : " ", s);
		}
		free(s);
	}
	for (char *s = l; *s; s++) if (*s == '\n' || *s == '\r') *s = ' ';
	strcat(l, "\n");
	LOCK;
	append(P(e, p, "activity.txt"), l);
	UNLOCK;
	free(l); free(a);
	return 0;
}
RPS(jint, RPSLogActivityWithMessageID)(JNIEnv *e, jclass c, jlong job, jlong sess, jlong type, jobjectArray pa, jstring agent, jlong msg) {
	return alog(e, job, type, 0, agent, pa, msg);
}
RPS(jint, RPSLogActivityDetail2WithMessageID)(JNIEnv *e, jclass c, jobject d, jlong res, jobjectArray pa, jlong msg) {
	jobject ag = geto(e, d, "getWszAgentNodeID", "()" STR);
	return alog(e, getj(e, d, "getDwJobID"), getj(e, d, "getDwJobType"), geti(e, d, "getDwLogLevel"), ag, pa, msg);
}
/* newest first, filtered by job (0: all) and agent (empty: all) */
RPS(jint, RPSGetLogActivity)(JNIEnv *e, jclass c, jlong job, jstring agent, jint start, jint count, jobject res) {
	char p[PATH_MAX], *a = cs(e, agent), *l;
	LOCK;
	char *txt = slurp(P(e, p, "activity.txt")), *cur = txt;
	UNLOCK;
	char **ls = NULL;
	size_t n = 0, cap = 0;
	while ((l = nextline(&cur))) {
		long long t, j;
		char ag[1024] = "";
		int lv;
		if (sscanf(l, "%lld|%lld|%d|%*[^|]|%*[^|]|%1023[^|]", &t, &j, &lv, ag) < 3) continue;
		if ((job && j != job) || (a && *a && strcasecmp(a, ag))) continue;
		if (n == cap) ls = realloc(ls, (cap = cap * 2 + 64) * sizeof *ls);
		ls[n++] = l;
	}
	jobject list = geto(e, res, "getLogs", "()Ljava/util/List;");
	for (long i = (long)n - 1 - (start > 0 ? start : 0), k = 0; i >= 0 && (count <= 0 || k < count); i--, k++) {
		long long t, j;
		int lv;
		sscanf(ls[i], "%lld|%lld|%d", &t, &j, &lv);
		char *m = ls[i];
		for (int f = 0; f < 6 && m; f++) m = strchr(m, '|') ? strchr(m, '|') + 1 : NULL;
		PUSH;
		jobject o = newobj(e, PK "service/jni/model/JActivityLog");
		SETJ(o, "setJobID", j);
		SETI(o, "setType", lv);
		SETJ(o, "setTime", t);
		SETS(o, "setMessage", m ? m : "");
		ladd(e, list, o);
		POP(NULL);
	}
	SETJ(res, "setTotalCount", n);
	free(ls); free(txt); free(a);
	return 0;
}
CONST(jlong, getActivityLogPaths4Sync, 0, jint t, jstring link, jobject l)
RPS(jlong, SaveLogFromRPS)(JNIEnv *e, jclass c, jstring buf, jstring vm) {
	char p[PATH_MAX], *b = cs(e, buf), *v = cs(e, vm);
	LOCK;
	append(P(e, p, "logs/%s.log", v && *v && !strchr(v, '/') ? v : "rps"), b ? b : "");
	UNLOCK;
	free(b); free(v);
	return 0;
}

/* ---------- passwords ---------- */
RPS(jobjectArray, RPSLoadPassword)(JNIEnv *e, jclass c) {
	char p[PATH_MAX];
	LOCK;
	char *txt = slurp(P(e, p, "passwords.txt")), *cur = txt;
	UNLOCK;
	if (!txt) return NULL;
	jobjectArray r = arr(e, "java/lang/String", 2);
	for (int i = 0; i < 2; i++) {
		char *l = nextline(&cur), *d = dec(l ? l : "");
		(*e)->SetObjectArrayElement(e, r, i, js(e, d));
		free(d);
	}
	free(txt);
	return r;
}
RPS(jlong, RPSSavePassword)(JNIEnv *e, jclass c, jstring u, jstring d) {
	char p[PATH_MAX], *a = cs(e, u), *b = cs(e, d), *x = enc(a), *y = enc(b);
	char *t = malloc(strlen(x) + strlen(y) + 3);
	sprintf(t, "%s\n%s\n", x, y);
	LOCK;
	int r = spit(P(e, p, "passwords.txt"), t);
	UNLOCK;
	free(a); free(b); free(x); free(y); free(t);
	return r ? 1 : 0;
}
static void randhex(char *o, int bytes) {
	FILE *f = fopen("/dev/urandom", "rb");
	for (int i = 0; i < bytes; i++) sprintf(o + 2 * i, "%02x", f ? fgetc(f) & 255 : rand() & 255);
	if (f) fclose(f);
}
RPS(jstring, RPSGenerateDataPassword)(JNIEnv *e, jclass c) {
	char b[40];
	randhex(b, 16);
	return js(e, b);
}
CONST(jint, validate, 1, jstring a, jstring b, jstring d) /* the subscription check always refuses */

/* ---------- data stores ---------- */
static char *ds_key(JNIEnv *e, jstring s) { char *k = cs(e, s); lower(k); return k; }
static jobject ds_load(JNIEnv *e, const char *k) {
	char p[PATH_MAX];
	return k && *k ? xml_load(e, P(e, p, "datastores/%s.xml", k), DSI) : NULL;
}
static int ds_state(JNIEnv *e, const char *k, int set) {
	char p[PATH_MAX], v[16];
	P(e, p, "datastores/%s.state", k);
	if (set) { snprintf(v, sizeof v, "%d\n", set); spit(p, v); return set; }
	char *s = slurp(p);
	int r = s ? atoi(s) : 4;
	free(s);
	return r;
}
static char *store_path(JNIEnv *e, jobject ds) {
	jobject cm = geto(e, ds, "getDSCommSetting", "()L" PK "rps/webservice/data/ds/DataStoreCommonInfo;");
	return cm ? gets_(e, cm, "getStorePath") : NULL;
}
/* saves the settings; a copy goes into the store's own folder when that is a path of this machine */
static int ds_save(JNIEnv *e, jobject ds, const char *k) {
	char p[PATH_MAX], *sp = store_path(e, ds);
	int r = xml_save(e, ds, P(e, p, "datastores/%s.xml", k));
	if (!r && sp && sp[0] == '/') {
		mkdirs(sp);
		snprintf(p, sizeof p, "%s/dsinfo.xml", sp);
		xml_save(e, ds, p);
	}
	free(sp);
	return r;
}
static jlong ds_add(JNIEnv *e, jobject ds) {
	if (!ds) return 1;
	char *k = gets_(e, ds, "getDatastore_name"), u[40];
	if (!k || !*k) { free(k); uuid(u); k = strdup(u); SETS(ds, "setDatastore_name", k); }
	if (getj(e, ds, "getDatastore_id") == 0) SETJ(ds, "setDatastore_id", next_id(e, "datastores/id.txt"));
	lower(k);
	LOCK;
	int r = ds_save(e, ds, k);
	if (!r) ds_state(e, k, 4);
	UNLOCK;
	free(k);
	return r ? 1 : 0;
}
CONST(jlong, DataStoreInitialize, 0)
CONST(jlong, DataStoreUninitialize, 0)
RPS(jlong, DataStoreAddInstance)(JNIEnv *e, jclass c, jobject ds) { return ds_add(e, ds); }
RPS(jobject, DataStoreAddInstanceOnExistingPath)(JNIEnv *e, jclass c, jobject ds) { return ds_add(e, ds) ? NULL : ds; }
RPS(jobject, DataStoreGetInfoFromDisk)(JNIEnv *e, jclass c, jstring path, jstring u, jstring pw, jstring dp) {
	char p[PATH_MAX], *s = cs(e, path);
	snprintf(p, sizeof p, "%s/dsinfo.xml", s ? s : "");
	free(s);
	return p[0] == '/' ? xml_load(e, p, DSI) : NULL;
}
RPS(jlong, DataStoreModifyInstance)(JNIEnv *e, jclass c, jobject ds) {
	char *k = gets_(e, ds, "getDatastore_name");
	lower(k);
	LOCK;
	jobject old = ds_load(e, k);
	int r = old ? ds_save(e, ds, k) : 1;
	UNLOCK;
	free(k);
	return r ? 1 : 0;
}
RPS(jlong, DataStoreRemoveInstance)(JNIEnv *e, jclass c, jstring name, jboolean del) {
	char p[PATH_MAX], *k = ds_key(e, name);
	LOCK;
	int r = k && *k ? unlink(P(e, p, "datastores/%s.xml", k)) : -1;
	if (k && *k) unlink(P(e, p, "datastores/%s.state", k));
	UNLOCK;
	free(k);
	return r ? 1 : 0;
}
static jlong ds_run(JNIEnv *e, jstring name, int state) {
	char p[PATH_MAX], *k = ds_key(e, name);
	LOCK;
	int ok = k && *k && !access(P(e, p, "datastores/%s.xml", k), F_OK);
	if (ok) ds_state(e, k, state);
	UNLOCK;
	free(k);
	return ok ? 0 : 1;
}
RPS(jlong, DataStoreStartInstance)(JNIEnv *e, jclass c, jstring n) { return ds_run(e, n, 2); }
RPS(jlong, DataStoreStopInstance)(JNIEnv *e, jclass c, jstring n) { return ds_run(e, n, 4); }
RPS(jobject, DataStoreGetInstance)(JNIEnv *e, jclass c, jstring n) {
	char *k = ds_key(e, n);
	LOCK;
	jobject r = ds_load(e, k);
	UNLOCK;
	free(k);
	return r;
}
/* the uuids of the kept data stores */
static int ds_keys(JNIEnv *e, char ***out) {
	char p[PATH_MAX];
	DIR *d = opendir(D(e, p, "datastores"));
	struct dirent *de;
	int n = 0;
	*out = NULL;
	while (d && (de = readdir(d))) {
		size_t l = strlen(de->d_name);
		if (l > 4 && !strcmp(de->d_name + l - 4, ".xml")) {
			*out = realloc(*out, (n + 1) * sizeof **out);
			(*out)[n++] = strndup(de->d_name, l - 4);
		}
	}
	if (d) closedir(d);
	return n;
}
/* the bytes of the nodes' sessions (the files in their S<number> folders) under a store path; with
 * a list, one JDataSizesFromStorage a node is added to it */
static long long store_bytes(JNIEnv *e, const char *store, jobject list) {
	jobjectArray a = nodes(e, store, NULL, NULL);
	int n = a ? (*e)->GetArrayLength(e, a) : 0;
	long long t = 0;
	for (int i = 0; i < n; i++) {
		PUSH;
		jobject o = (*e)->GetObjectArrayElement(e, a, i), x = list ? newobj(e, PK "service/jni/model/JDataSizesFromStorage") : NULL;
		char *dir = gets_(e, o, "getFullBackupDestination");
		long long b = getj(e, o, "getRawDataSizeB");
		t += b;
		if (x) {
			call(e, x, "setNodeName", "(" STR ")V", geto(e, o, "getHostname", "()" STR));
			call(e, x, "setNodeUUID", "(" STR ")V", geto(e, o, "getD2DSid", "()" STR));
			SETS(x, "setDestination", dir);
			SETJ(x, "setRawDataSize", b);
			SETJ(x, "setDataStorageSize", b);
			SETJ(x, "setRestorableDataSize", b);
			ladd(e, list, x);
		}
		free(dir);
		POP(NULL);
	}
	return t;
}
static jobject ds_status(JNIEnv *e, const char *k) {
	PUSH;
	jobject ds = ds_load(e, k);
	if (!ds) return POP(NULL);
	unsigned long long t, f;
	struct sysinfo si;
	char *sp = store_path(e, ds), x[4096];
	space(e, sp, &t, &f);
	/* source: the bytes of the sessions' files; the sessions are kept as written (no dedup, no
	 * compression), so the unique, compressed and data folder sizes are that figure too */
	long long b = store_bytes(e, sp, NULL);
	free(sp);
	sysinfo(&si);
	int gdd = getj(e, ds, "getEnableGDD") != 0, n;
	n = snprintf(x, sizeof x, "<s><overallStatus>%d</overallStatus><overallHealthStatus>GREEN</overallHealthStatus>"
			"<statusErrorCode>0</statusErrorCode><enableGDD>%d</enableGDD><totalSrcDataSize>%lld</totalSrcDataSize>"
			"<uniqueDataSize>%lld</uniqueDataSize><compressDataSize>%lld</compressDataSize><commonStoreStatus>"
			"<dataVolumeTotalSize>%llu</dataVolumeTotalSize><dataVolumeFreeSize>%llu</dataVolumeFreeSize><dataDirSize>%lld"
			"</dataDirSize><healthStatus>GREEN</healthStatus></commonStoreStatus>", ds_state(e, k, 0), gdd, b, b, b, t, f, b);
	if (gdd)
		n += snprintf(x + n, sizeof x - n, "<gddStoreStatus><primaryRoleStatus><indexVolumeTotalSize>%llu</indexVolumeTotalSize>"
				"<indexVolumeFreeSize>%llu</indexVolumeFreeSize><healthStatus>GREEN</healthStatus></primaryRoleStatus>"
				"<dataRoleStatusArray><dataVolumeTotalSize>%llu</dataVolumeTotalSize><dataVolumeFreeSize>%llu"
				"</dataVolumeFreeSize><dataDirSize>%lld</dataDirSize><healthStatus>GREEN</healthStatus></dataRoleStatusArray><hashRoleStatusArray>"
				"<hashVolumeTotalSize>%llu</hashVolumeTotalSize><hashVolumeFreeSize>%llu</hashVolumeFreeSize>"
				"<memTotalSize>%llu</memTotalSize><memAvailSize>%llu</memAvailSize><pathHealthStatus>GREEN"
				"</pathHealthStatus><dsMemhealthStatus>GREEN</dsMemhealthStatus><sysMemhealthStatus>GREEN"
				"</sysMemhealthStatus></hashRoleStatusArray></gddStoreStatus>", t, f, t, f, b, t, f,
				(unsigned long long)si.totalram * si.mem_unit, (unsigned long long)si.freeram * si.mem_unit);
	snprintf(x + n, sizeof x - n, "</s>");
	jobject st = xml_parse(e, x, PK "rps/webservice/data/datastore/DataStoreStatus"), el = newobj(e, DSE);
	call(e, el, "setDataStoreSetting", "(L" DSI ";)V", ds);
	call(e, el, "setDataStoreStatus", "(L" PK "rps/webservice/data/datastore/DataStoreStatus;)V", st);
	return POP(el);
}
static jobjectArray ds_all(JNIEnv *e, int status) {
	char **ks;
	LOCK;
	int n = ds_keys(e, &ks), m = 0;
	jobject *os = calloc(n + 1, sizeof *os);
	for (int i = 0; i < n; i++) {
		PUSH;
		jobject o = status ? ds_status(e, ks[i]) : ds_load(e, ks[i]);
		if ((os[m] = POP(o))) m++;
		free(ks[i]);
	}
	UNLOCK;
	jobjectArray r = arr(e, status ? DSE : DSI, m);
	for (int i = 0; r && i < m; i++) (*e)->SetObjectArrayElement(e, r, i, os[i]);
	free(ks); free(os);
	return r;
}
RPS(jobjectArray, DataStoreGetInstanceList)(JNIEnv *e, jclass c) { return ds_all(e, 0); }
RPS(jobjectArray, DataStoreGetStatusList)(JNIEnv *e, jclass c) { return ds_all(e, 1); }
RPS(jobject, DataStoreGetInstanceStatus)(JNIEnv *e, jclass c, jstring n) {
	char *k = ds_key(e, n);
	LOCK;
	jobject r = k && *k ? ds_status(e, k) : NULL;
	UNLOCK;
	free(k);
	return r;
}
RPS(jlong, DataStoreGetFreeMemory)(JNIEnv *e, jclass c) {
	struct sysinfo si;
	sysinfo(&si);
	return (jlong)si.freeram * si.mem_unit;
}
RPS(jstring, DataStoreGetHashMachineConf)(JNIEnv *e, jclass c) {
	struct sysinfo si;
	char x[256];
	sysinfo(&si);
	snprintf(x, sizeof x, "<hashRoleEnvInfo><physMemory>%llu</physMemory><freeMemory>%llu</freeMemory></hashRoleEnvInfo>",
			(unsigned long long)si.totalram * si.mem_unit, (unsigned long long)si.freeram * si.mem_unit);
	return js(e, x);
}
RPS(jstring, DataStoreGetNewDSSharedName)(JNIEnv *e, jclass c, jstring name) {
	char *s = cs(e, name);
	for (char *q = s; q && *q; q++)
		if (!((*q >= 'a' && *q <= 'z') || (*q >= 'A' && *q <= 'Z') || (*q >= '0' && *q <= '9'))) *q = '_';
	jstring r = js(e, s && *s ? s : "DataStore");
	free(s);
	return r;
}
RPS(jboolean, DataStoreVerifyPathValidFreeSpace)(JNIEnv *e, jclass c, jstring path, jstring u, jstring pw, jlong gb) {
	unsigned long long t, f;
	char *s = cs(e, path);
	space(e, s, &t, &f);
	free(s);
	return f >= (unsigned long long)(gb > 0 ? gb : 0) << 30;
}
RPS(jstring, GetRPSDatastoreHashKey)(JNIEnv *e, jclass c, jstring path, jstring pw) {
	char *s = cs(e, pw), *d = dec(s), b[24];
	unsigned long long h = 1469598103934665603ULL;
	for (char *q = d; *q; q++) h = (h ^ (unsigned char)*q) * 1099511628211ULL;
	snprintf(b, sizeof b, "%016llx", h);
	jstring r = js(e, *d ? b : "");
	free(s); free(d);
	return r;
}
RPS(jlong, AFGetMaxStorageCapacity)(JNIEnv *e, jclass c, jobject vols, jobject size) {
	unsigned long long tt = 0, uu = 0, t, f;
	jmethodID sz = mid(e, vols, "size", "()I"), get = mid(e, vols, "get", "(I)Ljava/lang/Object;");
	int n = sz ? (*e)->CallIntMethod(e, vols, sz) : 0;
	for (int i = 0; get && i < n; i++) {
		jobject o = (*e)->CallObjectMethod(e, vols, get, i);
		char *v = cs(e, o), p[PATH_MAX];
		(*e)->DeleteLocalRef(e, o);
		if (v && !access(v, F_OK) && realpath(v, p)) { space(e, p, &t, &f); tt += t; uu += t - f; }
		free(v);
	}
	SETJ(size, "setUlCapacitySize", tt);
	SETJ(size, "setUlUsedSpace", uu);
	return 0;
}
CONST(jlong, DataStoreUpdateDSPathStatus, 0, jstring s)
CONST(jlong, DataStoreGetDedupeRequiredMinMemSize, 0, jstring s)
CONST(jint, DataStoreRefreshShares, 0)
CONST(jint, DataStoreRefreshGDDHost, 0)
#define BD2D PK "webservice/data/restore/BackupDataStoreD2D"
/* a node folder with sessions (S<number>) joins the list; its name is the host name or "<host>[<node uuid>]" */
static void node_add(JNIEnv *e, jobject list, const char *dir, const char *name, const char *store, const char *ds, const char *dn) {
	char p[PATH_MAX + 256], h[NAME_MAX + 1], *b, *sid = "";
	struct dirent **l;
	struct stat st;
	long long last = 0, bytes = 0;
	int n = scandir(dir, &l, visible, alphasort);
	for (int i = 0; i < n; i++) {
		snprintf(p, sizeof p, "%s/%s", dir, l[i]->d_name);
		if (l[i]->d_name[0] == 'S' && atoll(l[i]->d_name + 1) > 0 && !stat(p, &st)) {
			if (st.st_mtime * 1000LL > last) last = st.st_mtime * 1000LL;
			bytes += walk(p, 0);
		}
		free(l[i]);
	}
	if (n >= 0) free(l);
	if (!last) return;
	snprintf(h, sizeof h, "%s", name);
	if ((b = strchr(h, '[')) && b > h && h[strlen(h) - 1] == ']') { *b = 0; sid = b + 1; sid[strlen(sid) - 1] = 0; }
	PUSH;
	jobject o = newobj(e, BD2D);
	SETS(o, "setHostname", h);
	SETS(o, "setD2DSid", sid);
	SETS(o, "setFullBackupDestination", dir);
	SETS(o, "setDestination", store);
	SETS(o, "setDatastoreUUID", ds);
	SETS(o, "setDatastoreName", dn);
	SETJ(o, "setLastBackupTime", last);
	SETJ(o, "setRawDataSizeB", bytes); /* the sessions' files, kept as written: raw and stored alike */
	SETJ(o, "setDataSizeB", bytes);
	SETZ(o, "setIntegrity", JNI_TRUE);
	ladd(e, list, o);
	POP(NULL);
}
/* the nodes whose folders are under a store path: "<store>\<folder>" as the program joins it (here a
 * sibling file name) or "<store>/<folder>" */
static jobjectArray nodes(JNIEnv *e, const char *store, const char *ds, const char *dn) {
	char s[PATH_MAX], p[PATH_MAX + 256];
	snprintf(s, sizeof s, "%s", store ? store : "");
	for (size_t n = strlen(s); n > 1 && (s[n - 1] == '\\' || s[n - 1] == '/'); ) s[--n] = 0;
	jobject list = newobj(e, "java/util/ArrayList");
	char *sl = strrchr(s, '/'), *base = sl ? sl + 1 : s;
	size_t bl = strlen(base);
	struct dirent *de;
	DIR *d = sl ? opendir(s) : NULL;
	while (d && (de = readdir(d)))
		if (de->d_name[0] != '.') { snprintf(p, sizeof p, "%s/%s", s, de->d_name); node_add(e, list, p, de->d_name, store, ds, dn); }
	if (d) closedir(d);
	if (sl) { *sl = 0; d = opendir(sl == s ? "/" : s); }
	while (d && (de = readdir(d)))
		if (!strncmp(de->d_name, base, bl) && de->d_name[bl] == '\\' && de->d_name[bl + 1] && !strchr(de->d_name + bl + 1, '\\')) {
			snprintf(p, sizeof p, "%s/%s", sl == s ? "" : s, de->d_name);
			node_add(e, list, p, de->d_name + bl + 1, store, ds, dn);
		}
	if (d) closedir(d);
	jmethodID m = mid(e, list, "toArray", "([Ljava/lang/Object;)[Ljava/lang/Object;");
	jobjectArray r = m ? (*e)->CallObjectMethod(e, list, m, arr(e, BD2D, 0)) : NULL;
	return exc(e) ? NULL : r;
}
RPS(jobjectArray, DataStoreGetNodeList)(JNIEnv *e, jclass c, jstring name) {
	char *k = ds_key(e, name);
	LOCK;
	jobject ds = ds_load(e, k);
	UNLOCK;
	char *sp = store_path(e, ds), *dn = gets_(e, ds, "getDisplayName");
	jobjectArray r = nodes(e, sp, k, dn);
	free(k); free(sp); free(dn);
	return r;
}
static jobjectArray share_nodes(JNIEnv *e, jobject conn) {
	char *d = gets_(e, conn, "getSzDir");
	jobjectArray r = nodes(e, d, NULL, NULL);
	free(d);
	return r;
}
RPS(jobjectArray, DataStoreGetNodeListByShareFolder)(JNIEnv *e, jclass c, jobject conn) { return share_nodes(e, conn); }
RPS(jobjectArray, DataStoreGetNodeListByShareFolderRR)(JNIEnv *e, jclass c, jobject conn) { return share_nodes(e, conn); }
CONST(jlong, GetNodesIntegrityInDataStore, 0, jobject l)
RPS(jlong, getDataSizesFromStorage)(JNIEnv *e, jclass c, jobject l, jstring path, jstring u, jstring pw) {
	char *p = cs(e, path);
	store_bytes(e, p, l);
	free(p);
	return 0;
}
/* 1 when the data store's common path is a share ("\\host\share..."), 0 when it is a local folder */
RPS(jlong, isRPSComFolderInSMB)(JNIEnv *e, jclass c, jstring name) {
	char *k = ds_key(e, name);
	LOCK;
	jobject ds = ds_load(e, k);
	UNLOCK;
	char *sp = store_path(e, ds);
	jlong r = sp && !strncmp(sp, "\\\\", 2);
	free(k); free(sp);
	return r;
}
CONST(jboolean, RPSAFIsPathUnderDatastore, JNI_FALSE, jstring s)
CONST(jboolean, RPSIsASBUJobExisted, JNI_FALSE, jstring s)
CONST(jboolean, IsASBUAgentInstalled, JNI_FALSE)
CONST(jlong, startService, 0, jstring s)

/* ---------- disk pool volumes (volumes.txt: guid|label|mount|sizeMB) ---------- */
static unsigned long long vol_mb(JNIEnv *e) {
	char p[PATH_MAX], *l;
	unsigned long long mb = 0, v;
	char *txt = slurp(P(e, p, "volumes.txt")), *cur = txt;
	while ((l = nextline(&cur))) {
		char *s = strrchr(l, '|');
		if (s && sscanf(s + 1, "%llu", &v) == 1) mb += v;
	}
	free(txt);
	return mb;
}
RPS(jlong, getDiskPoolSize)(JNIEnv *e, jclass c) {
	unsigned long long t, f;
	char p[PATH_MAX];
	space(e, P(e, p, "."), &t, &f);
	return t;
}
RPS(jlong, getUnallocatedSpace)(JNIEnv *e, jclass c) {
	unsigned long long t, f, u;
	char p[PATH_MAX];
	LOCK;
	space(e, P(e, p, "."), &t, &f);
	u = vol_mb(e) << 20;
	UNLOCK;
	return f > u ? f - u : 0;
}
RPS(jstring, createVolume)(JNIEnv *e, jclass c, jstring label, jstring mount, jlong mb, jstring fs) {
	char p[PATH_MAX], g[40], l[1200], x[1200], *lb = cs(e, label), *mt = cs(e, mount);
	uuid(g);
	snprintf(l, sizeof l, "%s|%.400s|%.400s|%lld\n", g, lb ? lb : "", mt ? mt : "", (long long)mb);
	LOCK;
	append(P(e, p, "volumes.txt"), l);
	UNLOCK;
	snprintf(x, sizeof x, "<Volume><ErrorCode>0</ErrorCode><GUID>%s</GUID><DriverLetter>%.400s</DriverLetter></Volume>", g, mt ? mt : "");
	free(lb); free(mt);
	return js(e, x);
}
RPS(jlong, deleteVolume)(JNIEnv *e, jclass c, jstring guid) {
	char p[PATH_MAX], *g = cs(e, guid), *l;
	int found = 0;
	LOCK;
	char *txt = slurp(P(e, p, "volumes.txt")), *cur = txt, *out = calloc(1, txt ? strlen(txt) + 2 : 2);
	while ((l = nextline(&cur))) {
		size_t gl = g ? strlen(g) : 0;
		if (gl && !strncasecmp(l, g, gl) && l[gl] == '|') found = 1;
		else { strcat(out, l); strcat(out, "\n"); }
	}
	if (found) spit(p, out);
	UNLOCK;
	free(txt); free(out); free(g);
	return found ? 0 : 1;
}

/* ---------- replication, merge checks, catalog ---------- */
CONST(jlong, rpsRepNetworkThrottling, 0, jlong op, jstring u, jobject l)
CONST(jlong, OperateNetworkThrottling, 0, jstring a, jstring b, jstring d)
/* new sessions to replicate: the session folder is a folder of this machine with something in it */
RPS(jboolean, RPSCheckNewSessionsToReplicate)(JNIEnv *e, jclass c, jstring root, jstring u, jstring pw) {
	char *s = cs(e, root);
	int any = s && entries(s) > 0;
	free(s);
	return any;
}
RPS(jstring, RPSGetRevRepNodeFolder)(JNIEnv *e, jclass c, jstring name, jstring id) {
	char *a = cs(e, name), *b = cs(e, id), *r = malloc((a ? strlen(a) : 0) + (b ? strlen(b) : 0) + 2);
	sprintf(r, "%s_%s", a ? a : "", b ? b : "");
	jstring j = js(e, r);
	free(a); free(b); free(r);
	return j;
}
#define RRS PK "rps/webservice/replication/RevRepExpiredSession"
/* revrep.txt: expiryMs|node|guid|folder of the sessions reverse replication left; a merge of
 * the folder (drop) folds them away */
static int revrep(JNIEnv *e, const char *dir, jobject list, const char *drop) {
	char p[PATH_MAX], *l;
	LOCK;
	char *txt = slurp(P(e, p, "revrep.txt")), *cur = txt, *keep = calloc(1, txt ? strlen(txt) + 2 : 1);
	int n = 0;
	while ((l = nextline(&cur))) {
		long long t;
		char nm[256] = "", g[128] = "", f[PATH_MAX] = "";
		if (sscanf(l, "%lld|%255[^|]|%127[^|]|%4095[^\n]", &t, nm, g, f) < 4) continue;
		if (drop && !strcmp(drop, f)) continue;
		strcat(strcat(keep, l), "\n");
		if (!dir || strncmp(f, dir, strlen(dir)) || t > now_ms()) continue;
		n++;
		if (!list) continue;
		PUSH;
		jobject o = newobj(e, RRS "ByNode"), x = newobj(e, RRS);
		SETS(o, "setNodeName", nm);
		SETS(o, "setNodeGUID", g);
		SETS(o, "setBackupDest", f);
		SETS(o, "setSessionBucket", "1");
		SETJ(x, "setSessionNumber", 1);
		ladd(e, geto(e, o, "getRevRepExpiredSessionList", "()Ljava/util/List;"), x);
		ladd(e, list, o);
		POP(NULL);
	}
	if (drop) spit(p, keep);
	UNLOCK;
	free(txt); free(keep);
	return n;
}
RPS(jobjectArray, GetRevRepExpiredSessionsByNode)(JNIEnv *e, jclass c, jobject conn) {
	char *d = gets_(e, conn, "getSzDir");
	jclass al = cls(e, "java/util/ArrayList");
	jobject list = newobj(e, "java/util/ArrayList");
	int n = revrep(e, d ? d : "", list, NULL);
	jobjectArray r = arr(e, RRS "ByNode", n);
	for (int i = 0; i < n; i++) {
		jobject o = (*e)->CallObjectMethod(e, list, (*e)->GetMethodID(e, al, "get", "(I)Ljava/lang/Object;"), i);
		(*e)->SetObjectArrayElement(e, r, i, o);
		(*e)->DeleteLocalRef(e, o);
	}
	free(d);
	return r;
}
CONST(jobjectArray, GetRevRepExpiredSessions, arr(e, RRS, 0), jobject n)
RPS(jobject, GetRevRepAllSessionsByNode)(JNIEnv *e, jclass c, jobject n, jstring name, jstring guid) {
	jobject r = newobj(e, RRS "ByNode");
	call(e, r, "setNodeName", "(" STR ")V", name);
	call(e, r, "setNodeGUID", "(" STR ")V", guid);
	return r;
}
/* 0 means "merge now": the node's folder holds more sessions (entries) than are kept */
static jlong merge_due(JNIEnv *e, jstring dest, jlong keep) {
	char *s = cs(e, dest);
	jlong n = s ? entries(s) : 0;
	free(s);
	return n > keep ? 0 : 1;
}
RPS(jlong, isMergeJobAvailable)(JNIEnv *e, jclass c, jint r, jstring a, jstring b, jstring d, jstring f, jstring g) { return merge_due(e, a, r); }
RPS(jlong, RPSIIsMergeJobAvailableEx)(JNIEnv *e, jclass c, jstring a, jint k, jint d, jint w, jint m, jstring b, jstring f, jstring g, jstring h) { return merge_due(e, a, k); }
RPS(jlong, isMergeJobAvailableExt)(JNIEnv *e, jclass c, jobject d) {
	return merge_due(e, geto(e, d, "getBackupDest", "()" STR), geti(e, d, "getCustomRetentionCnt"));
}
/* catalog job queues: folders catalog/<type>/<identity> holding the job scripts */
RPS(jlong, queryJobQueue)(JNIEnv *e, jclass c, jlong type, jstring id, jobject info, jboolean create, jstring ds) {
	char p[PATH_MAX], *q = cs(e, id);
	P(e, p, "catalog/%lld/%s/x", (long long)type, q && *q && !strchr(q, '/') ? q : "default");
	*strrchr(p, '/') = 0;
	SETS(info, "setCatalogScriptPath", p);
	free(q);
	return entries(p);
}
static jlong cat_scripts(JNIEnv *e, jlong type, jstring id, jobject list, int del) {
	char p[PATH_MAX], f[PATH_MAX + 256], *q = cs(e, id);
	DIR *d = NULL;
	if (q && *q && !strchr(q, '/')) { P(e, p, "catalog/%lld/%s/x", (long long)type, q); *strrchr(p, '/') = 0; d = opendir(p); }
	struct dirent *de;
	jlong n = 0;
	while (d && (de = readdir(d))) {
		if (de->d_name[0] == '.') continue;
		n++;
		if (list) { jstring x = js(e, de->d_name); ladd(e, list, x); (*e)->DeleteLocalRef(e, x); }
		if (del) { snprintf(f, sizeof f, "%s/%s", p, de->d_name); unlink(f); }
	}
	if (d) closedir(d);
	free(q);
	return n;
}
RPS(jlong, PeekRPSCatalogJobQueue)(JNIEnv *e, jclass c, jobject l, jstring guid, jlong type) { cat_scripts(e, type, guid, l, 0); return 0; }
RPS(jlong, isCatalogAvailable)(JNIEnv *e, jclass c, jlong type, jstring id, jstring srv) { return cat_scripts(e, type, id, NULL, 0); }
RPS(jint, AFIRemoveCatalogJS)(JNIEnv *e, jclass c, jlong type, jstring ds, jstring id) { cat_scripts(e, type, id, NULL, 1); return 0; }
CONST(jlong, RPSSaveJS4FSOndemand, 0, jstring a, jstring b, jstring d, jstring f, jlong s, jstring v, jlong ss, jstring p)
/* the session's catalog script joins the queue, named by the session number */
RPS(jlong, moveCatalogJobScript)(JNIEnv *e, jclass c, jlong t, jstring dest, jlong s, jstring qid, jstring n) {
	char p[PATH_MAX], *q = cs(e, qid), *d = cs(e, dest);
	int ok = q && *q && !strchr(q, '/');
	if (ok) {
		LOCK;
		ok = !spit(P(e, p, "catalog/%lld/%s/S%010lld", (long long)t, q, (long long)s), d ? d : "");
		UNLOCK;
	}
	free(q); free(d);
	return ok ? 0 : 1;
}
/* what a backup left in its session folder (session.txt); without it: the folder's time, finished, no period */
static void sess_read(const char *dir, long long *ms, int *status, int *period, long long *job) {
	char p[PATH_MAX + 16], *txt, *cur, *l;
	struct stat st;
	*ms = stat(dir, &st) ? 0 : st.st_mtime * 1000LL;
	*status = 1, *period = 0, *job = 0;
	snprintf(p, sizeof p, "%s/session.txt", dir);
	cur = txt = slurp(p);
	while ((l = nextline(&cur)))
		sscanf(l, "time=%lld", ms), sscanf(l, "status=%d", status), sscanf(l, "period=%d", period), sscanf(l, "job=%lld", job);
	free(txt);
}
/* the session of the destination a regular catalog script is for: the one its backup job left, else the newest */
static long long sess_of_job(const char *dest, long long job) {
	char p[PATH_MAX + 256];
	struct dirent **l;
	long long r = 0, hit = 0, t, j;
	int st, pe, n = scandir(dest, &l, visible, alphasort);
	for (int i = 0; i < n; i++) {
		long long k = l[i]->d_name[0] == 'S' ? atoll(l[i]->d_name + 1) : 0;
		snprintf(p, sizeof p, "%s/%s", dest, l[i]->d_name);
		if (k > 0) {
			sess_read(p, &t, &st, &pe, &j);
			if (job && j == job) hit = k;
			if (k > r) r = k;
		}
		free(l[i]);
	}
	if (n >= 0) free(l);
	return hit ? hit : r;
}
/* a catalog job runs the scripts of its queue (catalog/<type>/<queue>) and takes them out of it;
 * catalogs.txt: jobId|session|destination of the sessions it catalogued */
static jlong cat_run(JNIEnv *e, jobject s) {
	char p[PATH_MAX], f[PATH_MAX + 256], l[PATH_MAX + 64], *q = gets_(e, s, "getVmIndentification"),
		*d = gets_(e, geto(e, s, "getNetConnInfo", "()L" PK "service/jni/model/JNetConnInfo;"), "getSzDir");
	struct dirent **ls;
	int n = -1;
	LOCK;
	if (q && *q && !strchr(q, '/')) {
		P(e, p, "catalog/%lld/%s/x", (long long)getj(e, s, "getJobQType"), q);
		*strrchr(p, '/') = 0;
		n = scandir(p, &ls, visible, alphasort);
	}
	for (int i = 0; i < n; i++) {
		long long k = ls[i]->d_name[0] == 'S' ? atoll(ls[i]->d_name + 1) : 0;
		snprintf(f, sizeof f, "%s/%s", p, ls[i]->d_name);
		char *txt = k ? NULL : slurp(f), *b = txt ? strstr(txt, "backupJob=") : NULL;
		unlink(f);
		if (!k && d) k = sess_of_job(d, b ? atoll(b + 10) : 0);
		snprintf(l, sizeof l, "%lld|%lld|%s\n", (long long)getj(e, s, "getJobQId"), k, d ? d : "");
		append(P(e, f, "catalogs.txt"), l);
		free(txt); free(ls[i]);
	}
	UNLOCK;
	if (n >= 0) free(ls);
	free(q); free(d);
	return 0;
}
/* a destination and session: the destination path ended by the session's folder "S<number>" (either
 * separator); without one, any session of the destination */
static char *dest_sess(char *dest, long long *sess) {
	size_t n = strlen(dest);
	while (n > 1 && (dest[n - 1] == '/' || dest[n - 1] == '\\')) dest[--n] = 0;
	char *a = strrchr(dest, '/'), *b = strrchr(dest, '\\'), *x = a > b ? a : b;
	*sess = 0;
	if (x && x[1] == 'S' && x[2] && strspn(x + 2, "0123456789") == strlen(x + 2)) *sess = atoll(x + 2), *x = 0;
	return dest;
}
/* 1 when a catalog job of the session has finished, 0 when none has yet */
RPS(jint, getCatalogStatusEx)(JNIEnv *e, jclass c, jobject item, jstring qid) {
	char p[PATH_MAX], f[PATH_MAX], *bd = gets_(e, item, "getBackupDest"), *cur, *l;
	long long sess, id, k, st, ty;
	int r = 0;
	if (bd) dest_sess(bd, &sess);
	LOCK;
	char *txt = slurp(P(e, p, "catalogs.txt"));
	UNLOCK;
	for (cur = txt; !r && bd && (l = nextline(&cur)); )
		r = sscanf(l, "%lld|%lld|%4095[^\n]", &id, &k, f) == 3 && !strcmp(f, bd) && (!sess || k == sess)
				&& job_state(e, id, &st, &ty) == 2;
	free(txt); free(bd);
	return r;
}
/* the destination must be a folder here */
RPS(jboolean, generateBackupInfoDB)(JNIEnv *e, jclass c, jstring a, jstring b, jstring d) {
	char *s = cs(e, a);
	struct stat st;
	jboolean r = s && *s && !stat(s, &st) && S_ISDIR(st.st_mode);
	free(s);
	return r;
}
/* the recovery points are the session folders (S<number>) of the destination whose time is in the
 * range, oldest first */
RPS(jobject, getRestorePoints)(JNIEnv *e, jclass c, jstring a, jstring b, jstring d, jstring f, jobject t1, jobject t2, jboolean x) {
	jobject r = newobj(e, PK "service/jni/model/JRestorePointResult");
	char *dir = cs(e, a), sd[PATH_MAX + 256];
	struct dirent **l;
	int n = dir ? scandir(dir, &l, visible, alphasort) : -1, k = 0, st, pe;
	long long t, j, from = t1 ? getj(e, t1, "getTime") : LLONG_MIN, to = t2 ? getj(e, t2, "getTime") : LLONG_MAX;
	jobjectArray a0 = arr(e, PK "service/jni/model/JRestorePoint", n > 0 ? n : 0);
	for (int i = 0; i < n; i++) {
		snprintf(sd, sizeof sd, "%s/%s", dir, l[i]->d_name);
		if (l[i]->d_name[0] == 'S' && atoll(l[i]->d_name + 1) > 0 && a0
				&& (sess_read(sd, &t, &st, &pe, &j), t >= from && t <= to)) {
			jobject p = newobj(e, PK "service/jni/model/JRestorePoint");
			SETJ(p, "setSessionID", atoll(l[i]->d_name + 1));
			SETS(p, "setSessionGuid", l[i]->d_name);
			SETS(p, "setPath", l[i]->d_name);
			SETJ(p, "setBackupStatus", st);
			SETJ(p, "setPeriodRetentionFlag", pe);
			SETJ(p, "setTime", t);
			(*e)->SetObjectArrayElement(e, a0, k++, p);
			(*e)->DeleteLocalRef(e, p);
		}
		free(l[i]);
	}
	if (n >= 0) free(l);
	free(dir);
	if (a0 && k < n) { /* drop the slots of entries that are no sessions */
		jobjectArray a1 = arr(e, PK "service/jni/model/JRestorePoint", k);
		for (int i = 0; i < k; i++) (*e)->SetObjectArrayElement(e, a1, i, (*e)->GetObjectArrayElement(e, a0, i));
		a0 = a1;
	}
	if (a0) call(e, r, "setRecoverypointArray", "([L" PK "service/jni/model/JRestorePoint;)V", a0);
	return r;
}

/* ---------- file copy and archive ---------- */
RPS(jlong, CanArchiveJobBeSubmitted)(JNIEnv *e, jclass c, jobject j) { pending(e, j, 1); return 0; }
CONST(jlong, canArchiveSourceDeleteJobBeSubmitted, 0, jobject j)
RPS(jlong, AFGetArchiveJobInfoCount)(JNIEnv *e, jclass c, jobject j, jobject n) { SETJ(n, "setValue", pending(e, j, 0)); return 0; }
CONST(jlong, DisableFileCopy, 0, jstring a, jstring b, jstring d, jstring f)
RPS(jstring, GetFileCopyCatalogPath)(JNIEnv *e, jclass c, jstring m, jlong t) {
	char p[PATH_MAX];
	return js(e, D(e, p, "catalog/filecopy"));
}
CONST(jboolean, IsArchiveCatalogSyncJobRunningOnRps, JNI_FALSE, jstring a, jstring b)
CONST(jboolean, IsArchivePurgeJobRunningOnRps, JNI_FALSE, jstring a, jstring b)
CONST(jboolean, IsArchiveRestoreJobRunningOnRps, JNI_FALSE, jstring a, jstring b)
CONST(jboolean, IsArchiveJobRunningOnRps, JNI_FALSE, jstring a, jstring b)
CONST(jboolean, IsFileArchiveJobRunningOnRps, JNI_FALSE, jstring a, jstring b)
/* file archive browse: the machine is the node's folder at the archive destination (catalog path), a
 * volume is a session folder the archive jobs wrote in it, its items the files and folders there */
static jlong hnd;
#define NAH 256
static struct { jlong h; char *p; } ah[NAH];
static jlong ah_open(const char *p) {
	LOCK;
	jlong h = ++hnd;
	free(ah[h % NAH].p);
	ah[h % NAH].h = h, ah[h % NAH].p = strdup(p);
	UNLOCK;
	return h;
}
/* the folder of an open handle, with a path under it */
static int ah_path(jlong h, const char *sub, char *out) {
	LOCK;
	int ok = h > 0 && ah[h % NAH].h == h && ah[h % NAH].p;
	if (ok) snprintf(out, PATH_MAX, "%s%s%s", ah[h % NAH].p, sub && *sub ? "/" : "", sub ? sub : "");
	UNLOCK;
	return ok;
}
static jlong ah_close(jlong h) {
	LOCK;
	int ok = h > 0 && ah[h % NAH].h == h;
	if (ok) { free(ah[h % NAH].p); ah[h % NAH].p = NULL; ah[h % NAH].h = 0; }
	UNLOCK;
	return ok ? 0 : 1;
}
RPS(jlong, ArchiveOpenMachine)(JNIEnv *e, jclass c, jstring a, jstring b, jstring d, jstring f, jobject cfg, jobject h) {
	char *root = cs(e, a), *host = cs(e, f), *dir = NULL;
	jobjectArray ns = root && host && *host ? nodes(e, root, NULL, NULL) : NULL;
	for (int i = 0; !dir && ns && i < (*e)->GetArrayLength(e, ns); i++) {
		jobject o = (*e)->GetObjectArrayElement(e, ns, i);
		char *hn = gets_(e, o, "getHostname");
		if (hn && !strcasecmp(hn, host)) dir = gets_(e, o, "getFullBackupDestination");
		free(hn);
		(*e)->DeleteLocalRef(e, o);
	}
	SETJ(h, "setValue", dir ? ah_open(dir) : 0);
	free(root); free(host); free(dir);
	return 0;
}
RPS(jlong, ArchiveOpenVolume)(JNIEnv *e, jclass c, jlong m, jstring v) {
	char p[PATH_MAX], *s = cs(e, v);
	struct stat st;
	jlong r = s && *s && ah_path(m, s, p) && !stat(p, &st) && S_ISDIR(st.st_mode) ? ah_open(p) : 0;
	free(s);
	return r;
}
RPS(jlong, GetArchiveVolumeList)(JNIEnv *e, jclass c, jlong m, jobject list) {
	char p[PATH_MAX];
	struct dirent **l;
	int n = ah_path(m, NULL, p) ? scandir(p, &l, visible, alphasort) : -1;
	for (int i = 0; i < n; i++) {
		if (l[i]->d_name[0] == 'S' && atoll(l[i]->d_name + 1) > 0) {
			jstring x = js(e, l[i]->d_name);
			ladd(e, list, x);
			(*e)->DeleteLocalRef(e, x);
		}
		free(l[i]);
	}
	if (n >= 0) free(l);
	return n < 0;
}
RPS(jlong, GetArchiveChildItemCount)(JNIEnv *e, jclass c, jlong v, jstring path, jobject n) {
	char p[PATH_MAX], *s = cs(e, path);
	int ok = ah_path(v, s, p);
	SETJ(n, "setValue", ok ? entries(p) : 0);
	free(s);
	return !ok;
}
/* Windows file time (100 ns ticks since 1601) of a time in seconds */
#define FILETIME(t) ((long long)(t) * 10000000LL + 116444736000000000LL)
/* items `from` on, `cnt` of them (all when < 0): type 1 folder, 2 file (with its one archived version) */
static jlong arch_items(JNIEnv *e, jlong v, jstring path, jlong from, jlong cnt, jobject list) {
	char d[PATH_MAX], f[PATH_MAX + 256], *s = cs(e, path);
	struct dirent **l;
	struct stat st;
	int n = ah_path(v, s, d) ? scandir(d, &l, visible, alphasort) : -1;
	for (int i = 0; i < n; i++) {
		snprintf(f, sizeof f, "%s/%s", d, l[i]->d_name);
		if (i >= from && (cnt < 0 || i < from + cnt) && !stat(f, &st)) {
			int dir = S_ISDIR(st.st_mode);
			PUSH;
			jobject o = newobj(e, PK "rps/jni/model/JArchiveCatalogDetail"), x = newobj(e, PK "rps/jni/model/JArchiveFileVersionDetail");
			SETJ(o, "setChildrenCount", dir ? entries(f) : 0);
			snprintf(f, sizeof f, "%s%s%s", s && *s ? s : "", s && *s ? "/" : "", l[i]->d_name);
			SETS(o, "setName", l[i]->d_name);
			SETS(o, "setFullPath", f);
			SETJ(o, "setVolumeHandle", v);
			SETI(o, "setType", dir ? 1 : 2);
			SETS(o, "setVersionsCount", dir ? "0" : "1");
			if (!dir) {
				SETS(x, "setVersion", "1");
				SETJ(x, "setFileSizeHigh", (unsigned long long)st.st_size >> 32);
				SETJ(x, "setFileSizeLow", st.st_size & 0xffffffffLL);
				SETJ(x, "setmodDateTime", FILETIME(st.st_mtime));
				SETJ(x, "setarchiveDateTime", FILETIME(st.st_ctime));
				SETI(x, "setFileType", 2);
				ladd(e, geto(e, o, "getfileVersionsList", "()Ljava/util/List;"), x);
			}
			ladd(e, list, o);
			POP(NULL);
		}
		free(l[i]);
	}
	if (n >= 0) free(l);
	free(s);
	return n < 0;
}
RPS(jlong, GetArchiveChildItems)(JNIEnv *e, jclass c, jlong v, jstring p, jobject l) { return arch_items(e, v, p, 0, -1, l); }
RPS(jlong, GetArchiveChildItemsEx)(JNIEnv *e, jclass c, jlong v, jstring p, jlong b, jlong n, jobject l) {
	return arch_items(e, v, p, b, n, l);
}
RPS(jlong, ArchiveCloseVolume)(JNIEnv *e, jclass c, jlong v) { return ah_close(v); }
RPS(jlong, ArchiveCloseMachine)(JNIEnv *e, jclass c, jlong m) { return ah_close(m); }
RPS(jlong, validateEncryptionSettings)(JNIEnv *e, jclass c, jobject s, jobject a, jobject b) {
	SETJ(a, "setValue", 0);
	SETJ(b, "setValue", 0);
	return 0;
}
RPS(jboolean, isArchiveDestinationInUse)(JNIEnv *e, jclass c, jobject s, jobject a, jobject b) {
	SETJ(a, "setValue", 0);
	SETJ(b, "setValue", 0);
	return JNI_FALSE;
}
CONST(jlong, isBucketExists, 0, jobject d)
RPS(jintArray, getLastArchiveToTapeSession)(JNIEnv *e, jclass c, jstring a, jstring b, jstring d, jstring f) {
	return (*e)->NewIntArray(e, 3); /* daily, weekly, monthly: none archived */
}

/* ---------- files, connections, machine ---------- */
CONST(jobject, browseFileFolderItemEx, newobj(e, PK "webservice/data/browse/FileFolderItem"), jstring p, jstring u, jstring w, jint t)
CONST(jstring, BrowseVolumeInforamtion, js(e, ""), jboolean o, jstring s)
RPS(jlong, AFCreateDir)(JNIEnv *e, jclass c, jstring root, jstring sub) {
	char p[PATH_MAX], *a = cs(e, root), *b = cs(e, sub);
	snprintf(p, sizeof p, "%s/%s", a ? a : "", b ? b : "");
	int r = mkdir(p, 0755) && errno != EEXIST ? errno : 0;
	free(a); free(b);
	return r;
}
RPS(jlong, AFCreateAllDirs)(JNIEnv *e, jclass c, jstring path) {
	char *a = cs(e, path);
	struct stat st;
	if (a && *a) mkdirs(a);
	int r = a && !stat(a, &st) && S_ISDIR(st.st_mode) ? 0 : ENOENT;
	free(a);
	return r;
}
RPS(jstring, AFGetErrorMsg)(JNIEnv *e, jclass c, jlong id) {
	char b[300];
	snprintf(b, sizeof b, "Error %lld: %s", (long long)id, id > 0 && id < 200 ? strerror((int)id) : "engine error");
	return js(e, b);
}
CONST(jlong, AFCheckFolderAccess, 0, jobject n, jobject l)
CONST(jlong, AFCreateConnection, 0, jobject n)
CONST(jlong, AFCutConnection, 0, jobject n, jboolean f)
CONST(jlong, AFRetrieveConnections, 0, jobject l)
CONST(jlong, AFGetPathMaxLength, PATH_MAX)
RPS(jlong, AFCGRTSkipDisk)(JNIEnv *e, jclass c, jstring v, jobject n) { SETJ(n, "setValue", 0); return 0; }
CONST(jlong, rpsXVerifyDestUser, 0, jstring u, jstring p, jstring d)
CONST(jlong, RPSEnumBackupDestinations, 0, jobject n, jobject l)
CONST(jlong, RPSGetNetworkPathForMappedDrive, 0, jstring u, jobject l)
CONST(jlong, GetSessionOsVer, 0, jstring d, jobject i)
RPS(jstring, GetWindowsTempDir)(JNIEnv *e, jclass c) {
	const char *t = getenv("TMPDIR");
	return js(e, t && *t ? t : "/tmp");
}
CONST(jstring, GetDisplayLanguage, js(e, "en"))
RPS(jstring, getRPSServerSID)(JNIEnv *e, jclass c) {
	char p[PATH_MAX], b[80], r[32];
	unsigned x, y, z;
	LOCK;
	char *s = slurp(P(e, p, "sid.txt"));
	if (!s) {
		randhex(r, 12);
		sscanf(r, "%8x%8x%8x", &x, &y, &z);
		snprintf(b, sizeof b, "S-1-5-21-%u-%u-%u", x, y, z);
		spit(p, b);
		s = strdup(b);
	}
	UNLOCK;
	s[strcspn(s, "\r\n")] = 0;
	jstring j = js(e, s);
	free(s);
	return j;
}
RPS(jobject, getDateTimeFormat)(JNIEnv *e, jclass c) {
	jobject f = newobj(e, PK "service/jni/model/JDateTimeFormat");
	SETS(f, "setTimeDateFormat", "yyyy-MM-dd HH:mm:ss");
	return f;
}
RPS(jobject, getApplicanceInfo)(JNIEnv *e, jclass c) {
	jobject f = newobj(e, PK "service/jni/model/JApplianceInfo");
	SETZ(f, "setFlag", JNI_FALSE);
	return f;
}
/* no downloads here */
CONST(jboolean, httpDownload, JNI_FALSE, jstring s, jint p, jboolean h, jstring sp, jstring as, jobject cb, jobject r)
