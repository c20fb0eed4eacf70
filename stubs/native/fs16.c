/*
 * Stand-in for the game engine's native side (libfs16.so), which is not part of this project.
 * It keeps the one Bluetooth client slot that the engine hands out to BluetoothServer, and writes
 * what RewardedAdsProvider's callbacks report to the Android log (tag "FS16Native"), so that a
 * run or a test can read what reached the game.
 */
#include <jni.h>
#include <stdio.h>

#define MAX_NUM_CLIENTS 1

static int clientSlotTaken[MAX_NUM_CLIENTS];

static void logToGame(JNIEnv *env, const char *callback, int value)
{
	char message[96];
	snprintf(message, sizeof(message), "%s %d", callback, value);
	jclass logClass = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, logClass, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, logClass, info, (*env)->NewStringUTF(env, "FS16Native"),
	                            (*env)->NewStringUTF(env, message));
}

JNIEXPORT jint JNICALL Java_com_quavorio_lib_NetworkUtil_nativeAddBluetoothClient(JNIEnv *env, jobject self)
{
	for (int i = 0; i < MAX_NUM_CLIENTS; i++)
	{
		if (!clientSlotTaken[i])
		{
			clientSlotTaken[i] = 1;
			return i;
		}
	}
	return -1;
}

JNIEXPORT void JNICALL Java_com_quavorio_lib_NetworkUtil_nativeRemoveBluetoothClient(JNIEnv *env, jobject self, jint clientId)
{
	if (clientId >= 0 && clientId < MAX_NUM_CLIENTS)
	{
		clientSlotTaken[clientId] = 0;
	}
}

JNIEXPORT void JNICALL Java_com_quavorio_lib_RewardedAdsProvider_nativeCallbackSetConsentState(JNIEnv *env, jobject self, jint consentState)
{
	logToGame(env, "nativeCallbackSetConsentState", consentState);
}

JNIEXPORT void JNICALL Java_com_quavorio_lib_RewardedAdsProvider_nativeCallbackSetRequiresConsent(JNIEnv *env, jobject self, jboolean requiresConsent)
{
	logToGame(env, "nativeCallbackSetRequiresConsent", requiresConsent);
}

JNIEXPORT void JNICALL Java_com_quavorio_lib_RewardedAdsProvider_nativeCallbackSetAdStatus(JNIEnv *env, jobject self, jboolean isAvailable)
{
	logToGame(env, "nativeCallbackSetAdStatus", isAvailable);
}

JNIEXPORT void JNICALL Java_com_quavorio_lib_RewardedAdsProvider_nativeCallbackSetRewardStatus(JNIEnv *env, jobject self, jboolean isEarned)
{
	logToGame(env, "nativeCallbackSetRewardStatus", isEarned);
}
