/*
 * Stands in for the native library LibreSSLJNIProvider (libLibreSSLJNIProvider.so) that
 * com.apple.transporter.libressl.NativeDigest loads: the JNI functions NativeDigest declares,
 * done with OpenSSL's EVP digests (Debian libssl-dev, linked with -lcrypto).
 * An EVP_MD_CTX Java object carries the native EVP_MD_CTX pointer in NativeRef.address.
 */
#include <stdint.h>
#include <stdio.h>
#include <jni.h>
#include <openssl/evp.h>
#include <openssl/err.h>
#include "com_apple_transporter_libressl_NativeDigest.h"

static void throw_new(JNIEnv *env, const char *cls, const char *msg) {
  jclass c = (*env)->FindClass(env, cls);
  if (c != NULL) {
    (*env)->ThrowNew(env, c, msg);
  }
}

static void throw_openssl(JNIEnv *env, const char *what) {
  char buf[256];
  unsigned long err = ERR_get_error();
  if (err != 0) {
    ERR_error_string_n(err, buf, sizeof buf);
    ERR_clear_error();
  } else {
    snprintf(buf, sizeof buf, "%s failed", what);
  }
  throw_new(env, "java/lang/RuntimeException", buf);
}

/* The EVP_MD_CTX pointer held by a NativeRef, or NULL with NullPointerException pending. */
static EVP_MD_CTX *ctx_of(JNIEnv *env, jobject ref) {
  if (ref == NULL) {
    throw_new(env, "java/lang/NullPointerException", "ctx == null");
    return NULL;
  }
  jclass c = (*env)->FindClass(env, "com/apple/transporter/libressl/NativeRef");
  if (c == NULL) {
    return NULL;
  }
  jfieldID f = (*env)->GetFieldID(env, c, "address", "J");
  if (f == NULL) {
    return NULL;
  }
  return (EVP_MD_CTX *) (intptr_t) (*env)->GetLongField(env, ref, f);
}

JNIEXPORT jobject JNICALL Java_com_apple_transporter_libressl_NativeDigest_EVP_1MD_1CTX_1new
    (JNIEnv *env, jclass cls) {
  jclass c = (*env)->FindClass(env, "com/apple/transporter/libressl/EVP_MD_CTX");
  if (c == NULL) {
    return NULL;
  }
  jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(J)V");
  if (init == NULL) {
    return NULL;
  }
  EVP_MD_CTX *ctx = EVP_MD_CTX_new();
  if (ctx == NULL) {
    throw_new(env, "java/lang/OutOfMemoryError", "EVP_MD_CTX_new");
    return NULL;
  }
  jobject ref = (*env)->NewObject(env, c, init, (jlong) (intptr_t) ctx);
  if (ref == NULL) {
    EVP_MD_CTX_free(ctx);
  }
  return ref;
}

JNIEXPORT jint JNICALL Java_com_apple_transporter_libressl_NativeDigest_EVP_1DigestInit_1ex
    (JNIEnv *env, jclass cls, jobject ref, jstring type) {
  EVP_MD_CTX *ctx = ctx_of(env, ref);
  if (ctx == NULL) {
    return 0;
  }
  if (type == NULL) {
    throw_new(env, "java/lang/NullPointerException", "type == null");
    return 0;
  }
  const char *name = (*env)->GetStringUTFChars(env, type, NULL);
  if (name == NULL) {
    return 0;
  }
  const EVP_MD *md = EVP_get_digestbyname(name);
  (*env)->ReleaseStringUTFChars(env, type, name);
  if (md == NULL) {
    throw_new(env, "java/lang/IllegalArgumentException", "unknown digest");
    return 0;
  }
  if (!EVP_DigestInit_ex(ctx, md, NULL)) {
    throw_openssl(env, "EVP_DigestInit_ex");
    return 0;
  }
  return 1;
}

JNIEXPORT jint JNICALL Java_com_apple_transporter_libressl_NativeDigest_EVP_1DigestUpdate
    (JNIEnv *env, jclass cls, jobject ref, jbyteArray d, jint off, jint cnt) {
  EVP_MD_CTX *ctx = ctx_of(env, ref);
  if (ctx == NULL) {
    return 0;
  }
  if (d == NULL) {
    throw_new(env, "java/lang/NullPointerException", "d == null");
    return 0;
  }
  jsize len = (*env)->GetArrayLength(env, d);
  if (off < 0 || cnt < 0 || off > len - cnt) {
    throw_new(env, "java/lang/ArrayIndexOutOfBoundsException", "off/cnt out of range");
    return 0;
  }
  jbyte *bytes = (*env)->GetByteArrayElements(env, d, NULL);
  if (bytes == NULL) {
    return 0;
  }
  int ok = EVP_DigestUpdate(ctx, bytes + off, (size_t) cnt);
  (*env)->ReleaseByteArrayElements(env, d, bytes, JNI_ABORT);
  if (!ok) {
    throw_openssl(env, "EVP_DigestUpdate");
    return 0;
  }
  return 1;
}

JNIEXPORT jint JNICALL Java_com_apple_transporter_libressl_NativeDigest_EVP_1DigestFinal_1ex
    (JNIEnv *env, jclass cls, jobject ref, jbyteArray md) {
  EVP_MD_CTX *ctx = ctx_of(env, ref);
  if (ctx == NULL) {
    return 0;
  }
  if (md == NULL) {
    throw_new(env, "java/lang/NullPointerException", "md == null");
    return 0;
  }
  unsigned char out[EVP_MAX_MD_SIZE];
  unsigned int size = 0;
  if (!EVP_DigestFinal_ex(ctx, out, &size)) {
    throw_openssl(env, "EVP_DigestFinal_ex");
    return 0;
  }
  if ((*env)->GetArrayLength(env, md) < (jsize) size) {
    throw_new(env, "java/lang/ArrayIndexOutOfBoundsException", "md shorter than digest");
    return 0;
  }
  (*env)->SetByteArrayRegion(env, md, 0, (jsize) size, (const jbyte *) out);
  return (jint) size;
}

JNIEXPORT jint JNICALL Java_com_apple_transporter_libressl_NativeDigest_EVP_1MD_1CTX_1copy_1ex
    (JNIEnv *env, jclass cls, jobject outRef, jobject inRef) {
  EVP_MD_CTX *out = ctx_of(env, outRef);
  if (out == NULL) {
    return 0;
  }
  EVP_MD_CTX *in = ctx_of(env, inRef);
  if (in == NULL) {
    return 0;
  }
  if (!EVP_MD_CTX_copy_ex(out, in)) {
    throw_openssl(env, "EVP_MD_CTX_copy_ex");
    return 0;
  }
  return 1;
}

JNIEXPORT void JNICALL Java_com_apple_transporter_libressl_NativeDigest_EVP_1MD_1CTX_1reset
    (JNIEnv *env, jclass cls, jobject ref) {
  EVP_MD_CTX *ctx = ctx_of(env, ref);
  if (ctx != NULL) {
    EVP_MD_CTX_reset(ctx);
  }
}

JNIEXPORT void JNICALL Java_com_apple_transporter_libressl_NativeDigest_EVP_1MD_1CTX_1free
    (JNIEnv *env, jclass cls, jlong ctx) {
  EVP_MD_CTX_free((EVP_MD_CTX *) (intptr_t) ctx);
}
