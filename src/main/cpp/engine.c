/*
 * The game engine behind GameActivity's and BottomView's native methods.
 */
#include <jni.h>
#include "com_dorderix_wormwars_MainActivity.h"
#include "com_dorderix_wormwars_GameActivity.h"
#include "com_dorderix_wormwars_BottomView.h"

/* the options that MainActivity and GameActivity pack into one int */
static int difficulty, rivals, shuffle, magnified, sound, engraved, tdworms;

static void setoptions(int options)
{
	difficulty = options & 3;
	rivals = options >> 2 & 3;
	shuffle = (options & 0x10) != 0;
	magnified = (options & 0x20) != 0;
	sound = (options & 0x40) != 0;
	engraved = (options & 0x80) != 0;
	tdworms = (options & 0x100) != 0;
}

JNIEXPORT void JNICALL Java_com_dorderix_wormwars_MainActivity_csetoptions(JNIEnv *env, jobject obj, jint options)
{
	setoptions(options);
}

JNIEXPORT void JNICALL Java_com_dorderix_wormwars_GameActivity_csetoptions(JNIEnv *env, jobject obj, jint options)
{
	setoptions(options);
}
