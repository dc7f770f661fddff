/*
 * Stand-in for the correlator's native side. The correlator is a native host program that
 * can't be had here; this library does only its part towards CorrelatorLogAppender.
 *
 * JNI_OnLoad binds CorrelatorLogAppender.dolog with RegisterNatives, so that it works whichever
 * class loader loaded the appender, and sets the appender's level numbers as the correlator does
 * (more verbose is larger, OFF the smallest). dolog writes one line a call to standard output,
 * as the correlator's log would: the level's name, the thread, the message.
 */
#include <jni.h>
#include <stdio.h>

#define APPENDER "com/raldemex/correlator/CorrelatorLogAppender"

/* Each level's number is its index here. */
static const char *LEVEL_NAMES[] = {"OFF", "FORCE", "CRIT", "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "TRACE"};
#define LEVEL_COUNT ((jint) (sizeof LEVEL_NAMES / sizeof LEVEL_NAMES[0]))

static void JNICALL dolog(JNIEnv *env, jclass cls, jstring loggerName, jint level, jstring msg, jstring threadName) {
	const char *m = (*env)->GetStringUTFChars(env, msg, NULL);
	const char *t = (*env)->GetStringUTFChars(env, threadName, NULL);
	printf("%-5s [%s] %s\n", (level >= 0 && level < LEVEL_COUNT) ? LEVEL_NAMES[level] : "?", t, m);
	fflush(stdout);
	(*env)->ReleaseStringUTFChars(env, threadName, t);
	(*env)->ReleaseStringUTFChars(env, msg, m);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	JNIEnv *env;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK) return JNI_ERR;
	jclass cls = (*env)->FindClass(env, APPENDER);
	if (cls == NULL) return JNI_ERR;
	JNINativeMethod method = {"dolog", "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;)V", (void *) dolog};
	if ((*env)->RegisterNatives(env, cls, &method, 1) != 0) return JNI_ERR;
	for (jint i = 0; i < LEVEL_COUNT; i++) {
		jfieldID f = (*env)->GetStaticFieldID(env, cls, LEVEL_NAMES[i], "I");
		if (f == NULL) return JNI_ERR;
		(*env)->SetStaticIntField(env, cls, f, i);
	}
	return JNI_VERSION_1_8;
}
