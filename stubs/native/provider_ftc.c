/* Stand-in of provider-ftc, the native library of the GPK device and cryptobox servers (JNI of
 * com.taltavia.security.gpk.GPKClient and BiCryptEngine). It reaches no device or server:
 * - A connection (startSession "host:port", bcr_begin host/port) is refused (GPKClientException
 *   or code 111) when the port is not a number in 1..65535, e.g. "0"; the host is not contacted.
 * - Hashes are SHA-256 (for every algorithm code). The secret of a key alias A is
 *   SHA-256("provider-ftc key:" A); a session's key is "sign" until getKeyHandle selects another.
 *   signHash gives HMAC-SHA-256(secret, hash); verifySignature(data, sig) hashes data and checks
 *   that HMAC with the session's key. signMsgPro and bcr_sign_data give [len A][A][HMAC(secret, data)];
 *   verifyMsgPro accepts it when the certificate's last commonName (its subject's) is A;
 *   bcr_verify_data_sign reports A in keyalias (empty when the HMAC does not match).
 * - Cipher: a random content key K; the header holds per recipient SHA-256(certificate DER) and K
 *   XOR SHA-256("provider-ftc cert key:" id); data is XORed with SHA-256(K || block number).
 *   Decryption needs the recipient's certificate added with addCipherCertificate.
 * bcr_begin appends a line to the log file named by logName when logLevel > 0. Passwords and
 * key storages are not used. Build: build.sh <out dir> <java home>. */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { E_SESSION = 1, E_STATE, E_ARG, E_SPACE, E_FULL, E_RECIPIENT, E_RANDOM, E_REFUSED = 111 };

/* ---- SHA-256 (FIPS 180-4) and HMAC ---- */
typedef struct { uint32_t h[8]; uint8_t b[64]; uint64_t n; } sha;
static const uint32_t K[64] = {
 0x428a2f98,0x71374491,0xb5c0fbcf,0xe9b5dba5,0x3956c25b,0x59f111f1,0x923f82a4,0xab1c5ed5,
 0xd807aa98,0x12835b01,0x243185be,0x550c7dc3,0x72be5d74,0x80deb1fe,0x9bdc06a7,0xc19bf174,
 0xe49b69c1,0xefbe4786,0x0fc19dc6,0x240ca1cc,0x2de92c6f,0x4a7484aa,0x5cb0a9dc,0x76f988da,
 0x983e5152,0xa831c66d,0xb00327c8,0xbf597fc7,0xc6e00bf3,0xd5a79147,0x06ca6351,0x14292967,
 0x27b70a85,0x2e1b2138,0x4d2c6dfc,0x53380d13,0x650a7354,0x766a0abb,0x81c2c92e,0x92722c85,
 0xa2bfe8a1,0xa81a664b,0xc24b8b70,0xc76c51a3,0xd192e819,0xd6990624,0xf40e3585,0x106aa070,
 0x19a4c116,0x1e376c08,0x2748774c,0x34b0bcb5,0x391c0cb3,0x4ed8aa4a,0x5b9cca4f,0x682e6ff3,
 0x748f82ee,0x78a5636f,0x84c87814,0x8cc70208,0x90befffa,0xa4506ceb,0xbef9a3f7,0xc67178f2};
#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))
static void blk(sha *s, const uint8_t *p) {
    uint32_t w[64], a[8], t1, t2; int i;
    for (i = 0; i < 16; i++) w[i] = (uint32_t)p[4*i] << 24 | (uint32_t)p[4*i+1] << 16 | (uint32_t)p[4*i+2] << 8 | p[4*i+3];
    for (; i < 64; i++) w[i] = w[i-16] + (ROR(w[i-15], 7) ^ ROR(w[i-15], 18) ^ (w[i-15] >> 3)) + w[i-7]
                               + (ROR(w[i-2], 17) ^ ROR(w[i-2], 19) ^ (w[i-2] >> 10));
    memcpy(a, s->h, 32);
    for (i = 0; i < 64; i++) {
        t1 = a[7] + (ROR(a[4], 6) ^ ROR(a[4], 11) ^ ROR(a[4], 25)) + ((a[4] & a[5]) ^ (~a[4] & a[6])) + K[i] + w[i];
        t2 = (ROR(a[0], 2) ^ ROR(a[0], 13) ^ ROR(a[0], 22)) + ((a[0] & a[1]) ^ (a[0] & a[2]) ^ (a[1] & a[2]));
        memmove(a + 1, a, 28); a[4] += t1; a[0] = t1 + t2;
    }
    for (i = 0; i < 8; i++) s->h[i] += a[i];
}
static void sinit(sha *s) {
    static const uint32_t iv[8] = {0x6a09e667,0xbb67ae85,0x3c6ef372,0xa54ff53a,0x510e527f,0x9b05688c,0x1f83d9ab,0x5be0cd19};
    memcpy(s->h, iv, 32); s->n = 0;
}
static void supd(sha *s, const void *d, size_t len) {
    const uint8_t *p = d;
    while (len--) { s->b[s->n++ % 64] = *p++; if (s->n % 64 == 0) blk(s, s->b); }
}
static void sfin(sha s, uint8_t out[32]) { /* by value: the running hash goes on */
    uint64_t bits = s.n * 8; uint8_t z = 0x80; int i;
    supd(&s, &z, 1); z = 0;
    while (s.n % 64 != 56) supd(&s, &z, 1);
    for (i = 7; i >= 0; i--) { z = (uint8_t)(bits >> (8 * i)); supd(&s, &z, 1); }
    for (i = 0; i < 32; i++) out[i] = (uint8_t)(s.h[i / 4] >> (24 - 8 * (i % 4)));
}
static void h2(const char *tag, const void *d, size_t n, uint8_t out[32]) {
    sha s; sinit(&s); supd(&s, tag, strlen(tag)); supd(&s, d, n); sfin(s, out);
}
static void hmac(const uint8_t key[32], const void *m, size_t n, uint8_t out[32]) {
    uint8_t k[64]; sha s; int i;
    for (i = 0; i < 64; i++) k[i] = (i < 32 ? key[i] : 0) ^ 0x36;
    sinit(&s); supd(&s, k, 64); supd(&s, m, n); sfin(s, out);
    for (i = 0; i < 64; i++) k[i] ^= 0x36 ^ 0x5c;
    sinit(&s); supd(&s, k, 64); supd(&s, out, 32); sfin(s, out);
}
static void keymac(const char *alias, const uint8_t *d, size_t n, uint8_t out[32]) {
    uint8_t k[32]; h2("provider-ftc key:", alias, strlen(alias), k); hmac(k, d, n, out);
}
/* alias-tagged signature [len A][A][HMAC]; out holds 289 bytes */
static size_t mksig(const char *alias, const uint8_t *d, size_t n, uint8_t *out) {
    size_t a = strlen(alias);
    out[0] = (uint8_t)a; memcpy(out + 1, alias, a); keymac(alias, d, n, out + 1 + a);
    return a + 33;
}
/* 1 and the signer's alias when sig is a matching alias-tagged signature of d */
static int chksig(const uint8_t *sig, size_t sl, const uint8_t *d, size_t n, char alias[256]) {
    uint8_t t[289];
    if (sl < 33 || sl != (size_t)sig[0] + 33 || memchr(sig + 1, 0, sig[0])) return 0;
    memcpy(alias, sig + 1, sig[0]); alias[sig[0]] = 0;
    mksig(alias, d, n, t);
    return memcmp(t, sig, sl) == 0;
}
/* the last commonName (OID 2.5.4.3) in a DER certificate, i.e. the subject's */
static int cn(const uint8_t *c, size_t n, char out[256]) {
    static const uint8_t oid[5] = {6, 3, 0x55, 4, 3}; int found = 0; size_t i;
    for (i = 0; i + 7 <= n; i++)
        if (!memcmp(c + i, oid, 5) && c[i+6] < 128 && i + 7 + c[i+6] <= n) {
            memcpy(out, c + i + 7, c[i+6]); out[c[i+6]] = 0; found = 1;
        }
    return found;
}

/* ---- sessions ('G') and cryptobox connectors ('B') ---- */
typedef struct {
    jlong id; char kind; char alias[256]; int hashing; sha h;
    int nrec; uint8_t rec[8][32];                       /* recipient certificate ids */
    int mode, hdr; uint8_t ck[32]; uint64_t pos; uint8_t *in; size_t inlen; /* mode 1 enc, 2 dec */
} ent;
static ent tab[64];
static jlong next_id = 0x1000;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

static ent *find(jlong id, char kind) {
    for (int i = 0; i < 64; i++) if (id && tab[i].id == id && tab[i].kind == kind) return &tab[i];
    return NULL;
}
static ent *open_ent(char kind) {
    for (int i = 0; i < 64; i++) if (!tab[i].id) {
        memset(&tab[i], 0, sizeof tab[i]); tab[i].id = next_id++; tab[i].kind = kind;
        strcpy(tab[i].alias, "sign"); return &tab[i];
    }
    return NULL;
}
static void close_ent(ent *s) { free(s->in); memset(s, 0, sizeof *s); }
/* the rule for a refused connection: the port is not a number in 1..65535 */
static int refused(const char *p) {
    return !*p || strlen(p) > 5 || strspn(p, "0123456789") != strlen(p) || atol(p) < 1 || atol(p) > 65535;
}

/* ---- JNI helpers ---- */
static void throw(JNIEnv *e, const char *cls, const char *msg, int code) {
    jclass c = (*e)->FindClass(e, cls);
    if (!c || (*e)->ExceptionCheck(e)) return;
    if (code < 0) { (*e)->ThrowNew(e, c, msg); return; }
    jobject x = (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "(Ljava/lang/String;I)V"),
                                (*e)->NewStringUTF(e, msg), code);
    if (x) (*e)->Throw(e, x);
}
#define FAIL(msg, code) throw(e, "com/taltavia/security/gpk/GPKClientException", msg, code)
static uint8_t *get(JNIEnv *e, jbyteArray a, size_t *n) {
    if (!a) { throw(e, "java/lang/NullPointerException", "null byte array", -1); return NULL; }
    *n = (size_t)(*e)->GetArrayLength(e, a);
    uint8_t *p = malloc(*n + 1);
    (*e)->GetByteArrayRegion(e, a, 0, (jsize)*n, (jbyte *)p);
    return p;
}
static jbyteArray put(JNIEnv *e, const uint8_t *p, size_t n) {
    jbyteArray a = (*e)->NewByteArray(e, (jsize)n);
    if (a && n) (*e)->SetByteArrayRegion(e, a, 0, (jsize)n, (const jbyte *)p);
    return a;
}
/* the open session of a GPKClient; checked: GPKClientException, else IllegalStateException */
static ent *sess(JNIEnv *e, jobject o, int checked) {
    jfieldID f = (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), "session", "J");
    ent *s = find((*e)->GetLongField(e, o, f), 'G');
    if (!s) {
        if (checked) FAIL("no open session", E_SESSION);
        else throw(e, "java/lang/IllegalStateException", "no open session", -1);
    }
    return s;
}
static int setdata(JNIEnv *e, jobject holder, const uint8_t *p, size_t n) {
    jclass c = (*e)->GetObjectClass(e, holder);
    if ((jint)n > (*e)->GetIntField(e, holder, (*e)->GetFieldID(e, c, "max", "I"))) return E_SPACE;
    (*e)->SetObjectField(e, holder, (*e)->GetFieldID(e, c, "data", "[B"), put(e, p, n));
    return 0;
}
static ent *conn(JNIEnv *e, jbyteArray a) {
    size_t n; jlong id = 0; uint8_t *p = get(e, a, &n);
    if (!p) return NULL;
    for (size_t i = 0; n == 8 && i < 8; i++) id = id << 8 | p[i];
    free(p);
    return find(id, 'B');
}
#define G(name) JNIEXPORT JNICALL Java_com_taltavia_security_gpk_GPKClient_##name
#define B(name) JNIEXPORT JNICALL Java_com_taltavia_security_gpk_BiCryptEngine_##name

/* ---- GPKClient ---- */
jint G(get_1jni_1dll_1bin_1ver)(JNIEnv *e, jclass c) { return 1; }

jobject G(startSession)(JNIEnv *e, jclass c, jstring spn, jstring password) {
    char buf[512], *colon; ent *s; jlong id = 0;
    if (!spn) { FAIL("no spn", E_ARG); return NULL; }
    const char *u = (*e)->GetStringUTFChars(e, spn, NULL);
    snprintf(buf, sizeof buf, "%s", u);
    (*e)->ReleaseStringUTFChars(e, spn, u);
    if (!(colon = strrchr(buf, ':')) || colon == buf) { FAIL("spn is not host:port", E_ARG); return NULL; }
    *colon = 0;
    if (refused(colon + 1)) { FAIL("connection refused", E_REFUSED); return NULL; }
    pthread_mutex_lock(&mu); if ((s = open_ent('G'))) id = s->id; pthread_mutex_unlock(&mu);
    if (!s) { FAIL("too many sessions", E_FULL); return NULL; }
    return (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "(Ljava/lang/String;Ljava/lang/String;J)V"),
                           (*e)->NewStringUTF(e, buf), (*e)->NewStringUTF(e, colon + 1), id);
}

void G(endSession)(JNIEnv *e, jobject o) {
    pthread_mutex_lock(&mu); ent *s = sess(e, o, 1); if (s) close_ent(s); pthread_mutex_unlock(&mu);
}

void G(createHash)(JNIEnv *e, jobject o, jint fun) {
    pthread_mutex_lock(&mu); ent *s = sess(e, o, 0);
    if (s && (fun < 0 || fun > 2)) throw(e, "java/lang/IllegalArgumentException", "unknown algorithm", -1);
    else if (s) { sinit(&s->h); s->hashing = 1; }
    pthread_mutex_unlock(&mu);
}

void G(hashData)(JNIEnv *e, jobject o, jbyteArray d) {
    size_t n; uint8_t *p = get(e, d, &n);
    if (!p) return;
    pthread_mutex_lock(&mu); ent *s = sess(e, o, 1);
    if (s && !s->hashing) FAIL("createHash was not called", E_STATE);
    else if (s) supd(&s->h, p, n);
    pthread_mutex_unlock(&mu); free(p);
}

/* sign 0: the hash, 1: HMAC of the hash with the session's key */
static jbyteArray hashout(JNIEnv *e, jobject o, int sign) {
    uint8_t out[32]; jbyteArray r = NULL;
    pthread_mutex_lock(&mu); ent *s = sess(e, o, 1);
    if (s && !s->hashing) FAIL("createHash was not called", E_STATE);
    else if (s) { sfin(s->h, out); if (sign) keymac(s->alias, out, 32, out); r = put(e, out, 32); }
    pthread_mutex_unlock(&mu);
    return r;
}
jbyteArray G(getHash)(JNIEnv *e, jobject o) { return hashout(e, o, 0); }
jbyteArray G(signHash)(JNIEnv *e, jobject o) { return hashout(e, o, 1); }

jboolean G(verifySignature)(JNIEnv *e, jobject o, jbyteArray d, jbyteArray sig) {
    size_t n, sl; uint8_t h[32], *p = get(e, d, &n), *q = p ? get(e, sig, &sl) : NULL; int ok = 0;
    if (q) {
        sha t; sinit(&t); supd(&t, p, n); sfin(t, h);
        pthread_mutex_lock(&mu); ent *s = sess(e, o, 1);
        if (s) { keymac(s->alias, h, 32, h); ok = sl == 32 && !memcmp(h, q, 32); }
        pthread_mutex_unlock(&mu);
    }
    free(p); free(q);
    return ok ? JNI_TRUE : JNI_FALSE;
}

void G(getKeyHandle)(JNIEnv *e, jobject o, jint fun, jstring user, jstring password) {
    const char *u = user ? (*e)->GetStringUTFChars(e, user, NULL) : "sign";
    pthread_mutex_lock(&mu); ent *s = sess(e, o, 0);
    if (s && (strlen(u) > 255 || fun < 0 || fun > 2)) throw(e, "java/lang/IllegalArgumentException", "bad key alias or algorithm", -1);
    else if (s) strcpy(s->alias, u);
    pthread_mutex_unlock(&mu);
    if (user) (*e)->ReleaseStringUTFChars(e, user, u);
}

jbyteArray G(signMsgPro)(JNIEnv *e, jobject o, jbyteArray body) {
    size_t n, sl = 0; uint8_t sig[289], *p = get(e, body, &n);
    if (!p) return NULL;
    pthread_mutex_lock(&mu); ent *s = sess(e, o, 1); if (s) sl = mksig(s->alias, p, n, sig); pthread_mutex_unlock(&mu);
    free(p);
    return s ? put(e, sig, sl) : NULL;
}

jboolean G(verifyMsgPro)(JNIEnv *e, jobject o, jbyteArray body, jbyteArray sig, jbyteArray cert) {
    size_t n, sl, cl; char a[256], c[256]; int ok = 0;
    uint8_t *p = get(e, body, &n), *q = p ? get(e, sig, &sl) : NULL, *r = q ? get(e, cert, &cl) : NULL;
    if (r) {
        pthread_mutex_lock(&mu);
        if (sess(e, o, 1)) ok = chksig(q, sl, p, n, a) && cn(r, cl, c) && !strcmp(a, c);
        pthread_mutex_unlock(&mu);
    }
    free(p); free(q); free(r);
    return ok ? JNI_TRUE : JNI_FALSE;
}

void G(addCipherCertificate)(JNIEnv *e, jobject o, jbyteArray cert) {
    size_t n; uint8_t *p = get(e, cert, &n);
    if (!p) return;
    pthread_mutex_lock(&mu); ent *s = sess(e, o, 1);
    if (s && s->nrec == 8) FAIL("too many recipients", E_RECIPIENT);
    else if (s) h2("", p, n, s->rec[s->nrec++]);
    pthread_mutex_unlock(&mu); free(p);
}

void G(cipherStart)(JNIEnv *e, jobject o, jboolean encrypt) {
    pthread_mutex_lock(&mu); ent *s = sess(e, o, 1);
    if (s && encrypt && !s->nrec) FAIL("no recipient certificate", E_RECIPIENT);
    else if (s) {
        FILE *f = encrypt ? fopen("/dev/urandom", "rb") : NULL;
        if (encrypt && (!f || fread(s->ck, 1, 32, f) != 32)) FAIL("no random source", E_RANDOM);
        else { s->mode = encrypt ? 1 : 2; s->hdr = 0; s->pos = 0; s->inlen = 0; }
        if (f) fclose(f);
    }
    pthread_mutex_unlock(&mu);
}

void G(cipherWrite)(JNIEnv *e, jobject o, jbyteArray d) {
    size_t n; uint8_t *p = get(e, d, &n);
    if (!p) return;
    pthread_mutex_lock(&mu); ent *s = sess(e, o, 1);
    if (s && !s->mode) FAIL("cipherStart was not called", E_STATE);
    else if (s) { s->in = realloc(s->in, s->inlen + n); memcpy(s->in + s->inlen, p, n); s->inlen += n; }
    pthread_mutex_unlock(&mu); free(p);
}

/* gives what was written since the last read, en- or decrypted (the header first / taken off) */
jbyteArray G(cipherRead)(JNIEnv *e, jobject o) {
    uint8_t hdr[1 + 8 * 64], k[32], *out; size_t hn = 0, off = 0, i, j, r; jbyteArray res = NULL;
    pthread_mutex_lock(&mu); ent *s = sess(e, o, 1);
    if (!s) goto end;
    if (!s->mode) { FAIL("cipherStart was not called", E_STATE); goto end; }
    if (s->mode == 1 && !s->hdr) {
        hdr[0] = (uint8_t)s->nrec; hn = 1 + 64 * (size_t)s->nrec;
        for (i = 0; i < (size_t)s->nrec; i++) {
            memcpy(hdr + 1 + 64 * i, s->rec[i], 32); h2("provider-ftc cert key:", s->rec[i], 32, k);
            for (j = 0; j < 32; j++) hdr[33 + 64 * i + j] = s->ck[j] ^ k[j];
        }
        s->hdr = 1;
    }
    if (s->mode == 2 && !s->hdr) {
        if (s->inlen < 1 || s->inlen < (off = 1 + 64 * (size_t)s->in[0])) { res = put(e, NULL, 0); goto end; }
        for (i = 0; i < s->in[0] && !s->hdr; i++) for (r = 0; r < (size_t)s->nrec && !s->hdr; r++)
            if (!memcmp(s->in + 1 + 64 * i, s->rec[r], 32)) {
                h2("provider-ftc cert key:", s->rec[r], 32, k);
                for (j = 0; j < 32; j++) s->ck[j] = s->in[33 + 64 * i + j] ^ k[j];
                s->hdr = 1;
            }
        if (!s->hdr) { FAIL("not a recipient of the data", E_RECIPIENT); goto end; }
    }
    out = malloc(hn + s->inlen - off + 1);
    memcpy(out, hdr, hn); memcpy(out + hn, s->in + off, s->inlen - off);
    for (i = hn; i < hn + s->inlen - off; i++, s->pos++) {
        if (i == hn || s->pos % 32 == 0) {
            uint8_t ctr[8]; sha t; for (j = 0; j < 8; j++) ctr[j] = (uint8_t)((s->pos / 32) >> (56 - 8 * j));
            sinit(&t); supd(&t, s->ck, 32); supd(&t, ctr, 8); sfin(t, k);
        }
        out[i] ^= k[s->pos % 32];
    }
    res = put(e, out, hn + s->inlen - off); free(out); s->inlen = 0;
end:
    pthread_mutex_unlock(&mu);
    return res;
}

void G(cipherEnd)(JNIEnv *e, jobject o) {
    pthread_mutex_lock(&mu); ent *s = sess(e, o, 1);
    if (s) { free(s->in); s->in = NULL; s->inlen = 0; s->mode = 0; s->nrec = 0; }
    pthread_mutex_unlock(&mu);
}

/* ---- BiCryptEngine: connector data is the 8-byte connector id ---- */
jint B(bcr_1begin)(JNIEnv *e, jobject o, jobject connector, jstring logName, jint logLevel, jstring host, jstring port) {
    uint8_t id[8]; ent *s = NULL; int rc;
    const char *p = port ? (*e)->GetStringUTFChars(e, port, NULL) : "";
    rc = !host ? E_ARG : refused(p) ? E_REFUSED : 0;
    const char *ln = logName ? (*e)->GetStringUTFChars(e, logName, NULL) : "";
    FILE *f = logLevel > 0 && *ln ? fopen(ln, "a") : NULL;
    if (f) { fprintf(f, "bcr_begin port=%s rc=%d\n", p, rc); fclose(f); }
    if (logName) (*e)->ReleaseStringUTFChars(e, logName, ln);
    if (port) (*e)->ReleaseStringUTFChars(e, port, p);
    if (rc) return rc;
    pthread_mutex_lock(&mu); s = open_ent('B');
    for (int i = 0; s && i < 8; i++) id[i] = (uint8_t)(s->id >> (56 - 8 * i));
    pthread_mutex_unlock(&mu);
    return s ? setdata(e, connector, id, 8) : E_FULL;
}

void B(bcr_1end)(JNIEnv *e, jobject o, jbyteArray connectorData) {
    pthread_mutex_lock(&mu); ent *s = conn(e, connectorData); if (s) close_ent(s); pthread_mutex_unlock(&mu);
}

jint B(bcr_1sign_1data)(JNIEnv *e, jobject o, jbyteArray connectorData, jbyteArray alias, jbyteArray data, jobject sign) {
    size_t an, n, sl; char a[256]; uint8_t sig[289], *ap, *p; int rc;
    pthread_mutex_lock(&mu); rc = conn(e, connectorData) ? 0 : E_SESSION; pthread_mutex_unlock(&mu);
    if (rc || !(ap = get(e, alias, &an))) return rc ? rc : E_ARG;
    if (!an || an > 255 || memchr(ap, 0, an) || !(p = get(e, data, &n))) { free(ap); return E_ARG; }
    memcpy(a, ap, an); a[an] = 0;
    sl = mksig(a, p, n, sig);
    free(ap); free(p);
    return setdata(e, sign, sig, sl);
}

jint B(bcr_1verify_1data_1sign)(JNIEnv *e, jobject o, jbyteArray connectorData, jstring keyStorage,
                                jbyteArray data, jbyteArray signature, jobject keyalias) {
    size_t n, sl; char a[256]; uint8_t *p, *q; int rc, ok;
    pthread_mutex_lock(&mu); rc = conn(e, connectorData) ? 0 : E_SESSION; pthread_mutex_unlock(&mu);
    if (rc || !(p = get(e, data, &n))) return rc ? rc : E_ARG;
    if (!(q = get(e, signature, &sl))) { free(p); return E_ARG; }
    ok = chksig(q, sl, p, n, a);
    free(p); free(q);
    return setdata(e, keyalias, (uint8_t *)a, ok ? strlen(a) : 0);
}
