/*
 * Placeholder sound samples. The game's 37 samples are missing art, so each one is a plain
 * decaying square-wave tone made here, a different pitch for each, as 8-bit unsigned mono PCM at
 * 11025 Hz (the format of MainActivity's AudioTrack channels).
 */
#include <jni.h>
#include "com_dorderix_wormwars_MainActivity.h"
#include "com_dorderix_wormwars_GameActivity.h"

/* an eighth of a second, a little longer for each later sample */
static int samplelength(int s)
{
	return 11025 / 8 + s * 40;
}

JNIEXPORT jint JNICALL Java_com_dorderix_wormwars_MainActivity_getbufsize(JNIEnv *env, jobject obj, jint channel)
{
	return samplelength(channel);
}

JNIEXPORT jbyteArray JNICALL Java_com_dorderix_wormwars_GameActivity_getsoundbuffer(JNIEnv *env, jobject obj, jint s)
{
	int i, amp, length = samplelength(s), period = 50 - s; /* 220 Hz for sample 0 up to 787 Hz */
	jbyteArray array = (*env)->NewByteArray(env, length);
	jbyte *data = (*env)->GetByteArrayElements(env, array, NULL);

	for(i = 0; i < length; i++) {
		amp = 96 * (length - i) / length;
		data[i] = (jbyte)(128 + (i % period < period / 2 ? amp : -amp));
	}
	(*env)->ReleaseByteArrayElements(env, array, data, 0);
	return array;
}
