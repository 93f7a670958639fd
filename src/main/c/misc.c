/*
 * Native library misc for NFCActivity: a running SHA3-256 digest keyed with the tag's secret, the check of a
 * record's "c:" digest, and base64, on OpenSSL's libcrypto.
 */
#include <jni.h>
#include <string.h>
#include <openssl/evp.h>

static EVP_MD_CTX *running;

/* Empty secret: empty data starts a new digest, other data is fed to it (returns null). With a secret: the
 * secret's bytes are fed and the digest finished; returns it, or null when data is equal to it. */
JNIEXPORT jbyteArray JNICALL Java_com_elvomex_NFCActivity_sha3hash(JNIEnv *env, jobject self, jbyteArray data, jstring secret)
{
    jsize n = (*env)->GetArrayLength(env, data);
    jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
    const char *s = (*env)->GetStringUTFChars(env, secret, NULL);
    unsigned char md[32];
    jbyteArray out = NULL;

    if (running == NULL) {
        running = EVP_MD_CTX_new();
        EVP_DigestInit_ex(running, EVP_sha3_256(), NULL);
    }
    if (*s == 0) {
        if (n == 0) EVP_DigestInit_ex(running, EVP_sha3_256(), NULL);
        else EVP_DigestUpdate(running, d, n);
    } else {
        EVP_DigestUpdate(running, s, strlen(s));
        EVP_DigestFinal_ex(running, md, NULL);
        EVP_DigestInit_ex(running, EVP_sha3_256(), NULL);
        if (n != 32 || memcmp(d, md, 32) != 0) {
            out = (*env)->NewByteArray(env, 32);
            (*env)->SetByteArrayRegion(env, out, 0, 32, (jbyte *) md);
        }
    }
    (*env)->ReleaseStringUTFChars(env, secret, s);
    (*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
    return out;
}

/* Standard base64 with padding, as bytes of text. */
JNIEXPORT jbyteArray JNICALL Java_com_elvomex_NFCActivity_getbase64encode(JNIEnv *env, jobject self, jbyteArray binbytes)
{
    jsize n = (*env)->GetArrayLength(env, binbytes);
    jbyte *d = (*env)->GetByteArrayElements(env, binbytes, NULL);
    unsigned char text[4 * (n / 3 + 1) + 1];
    int len = EVP_EncodeBlock(text, (unsigned char *) d, n);
    jbyteArray out = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, out, 0, len, (jbyte *) text);
    (*env)->ReleaseByteArrayElements(env, binbytes, d, JNI_ABORT);
    return out;
}

/* 0 when the record's "c:" value is the base64 SHA3-256 digest of the record text before " c:" followed by the
 * secret, else 1. */
JNIEXPORT jint JNICALL Java_com_elvomex_NFCActivity_sha3checkkcrec(JNIEnv *env, jobject self, jstring kcrecstr, jstring secret)
{
    const char *rec = (*env)->GetStringUTFChars(env, kcrecstr, NULL);
    const char *s = (*env)->GetStringUTFChars(env, secret, NULL);
    const char *c = strstr(rec, " c:");
    unsigned char md[32], text[45];
    int rc = 1;

    if (c != NULL) {
        EVP_MD_CTX *ctx = EVP_MD_CTX_new();
        EVP_DigestInit_ex(ctx, EVP_sha3_256(), NULL);
        EVP_DigestUpdate(ctx, rec, c - rec);
        EVP_DigestUpdate(ctx, s, strlen(s));
        EVP_DigestFinal_ex(ctx, md, NULL);
        EVP_MD_CTX_free(ctx);
        int len = EVP_EncodeBlock(text, md, 32);
        size_t vlen = strcspn(c + 3, " ");
        if (vlen == (size_t) len && memcmp(c + 3, text, len) == 0) rc = 0;
    }
    (*env)->ReleaseStringUTFChars(env, secret, s);
    (*env)->ReleaseStringUTFChars(env, kcrecstr, rec);
    return rc;
}
