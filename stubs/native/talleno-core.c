/*
 * Stand-in for libtalleno-core, the JNI library that com.talleno.OEUtils loads (not served).
 * Only the three natives OEUtils declares. The cipher is our own: a keystream seeded by the salt
 * and XOR-ed onto the data, so the output keeps the input's length and running encrypto again
 * after the same initSolt gives the plaintext back (the door stand-in reads the app's packets so).
 * The keystream runs on across encrypto calls until the next initSolt; clean resets it.
 */
#include <jni.h>
#include <stdint.h>

static uint32_t state;

JNIEXPORT jboolean JNICALL Java_com_talleno_OEUtils_initSolt(JNIEnv *env, jclass cls, jbyte solt)
{
    state = 0x9E3779B9u ^ ((uint32_t) (uint8_t) solt * 0x01000193u);
    return JNI_TRUE;
}

JNIEXPORT jbyteArray JNICALL Java_com_talleno_OEUtils_encrypto(JNIEnv *env, jclass cls, jbyteArray data)
{
    jsize length = (*env)->GetArrayLength(env, data);
    jbyteArray out = (*env)->NewByteArray(env, length);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    for (jsize i = 0; i < length; i++) {
        state = state * 1103515245u + 12345u;
        bytes[i] ^= (jbyte) (state >> 16);
    }
    (*env)->SetByteArrayRegion(env, out, 0, length, bytes);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return out;
}

JNIEXPORT void JNICALL Java_com_talleno_OEUtils_clean(JNIEnv *env, jclass cls)
{
    state = 0;
}
