/*
 * Stand-in for libpjnath_jni, the maker's JNI build of pjproject's pjnath behind
 * com.calrizo.testpjnath.Pjnath, which no registry serves. init starts it, isRunning tells whether
 * it was started, and check_nat_type answers pjnath's PJ_STUN_NAT_TYPE_UNKNOWN (0), since the code
 * names no STUN server to probe.
 */
#include <jni.h>

static jboolean running = JNI_FALSE;

JNIEXPORT void JNICALL Java_com_calrizo_testpjnath_Pjnath_init(JNIEnv *env, jobject self)
{
	running = JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_calrizo_testpjnath_Pjnath_isRunning(JNIEnv *env, jobject self)
{
	return running;
}

JNIEXPORT jint JNICALL Java_com_calrizo_testpjnath_Pjnath_check_1nat_1type(JNIEnv *env, jobject self)
{
	return 0;
}
