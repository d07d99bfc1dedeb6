/*
 * Stand-in for the native core "app" (System.loadLibrary("app")), which is not part of this code.
 * It only lets the Java side run: LOGRUN writes its text to Android's log under the tag LCG, every
 * other entry writes its name and arguments there the same way and answers "not handled" (false)
 * where a result is due. JniInit gives jni_obs 1 (low 32 bits) and jni_app 2 (high 32 bits);
 * JniViewDraw fills the canvas with one solid colour. No other work is done.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define JNI_OBS 1
#define JNI_APP 2
#define VIEW_COLOUR 0xff305080

static void log_text(JNIEnv *env, const char *text)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "LCG"), (*env)->NewStringUTF(env, text));
}

static void log_fmt(JNIEnv *env, const char *fmt, ...)
{
	char buf[1024];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(buf, sizeof buf, fmt, ap);
	va_end(ap);
	log_text(env, buf);
}

/* An object argument as its toString(), or "null"; the result is held in buf. */
static const char *str(JNIEnv *env, jobject o, char *buf, size_t len)
{
	if (o == NULL)
		return "null";
	jclass c = (*env)->FindClass(env, "java/lang/Object");
	jstring s = (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, c, "toString", "()Ljava/lang/String;"));
	const char *u = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, len, "%s", u);
	(*env)->ReleaseStringUTFChars(env, s, u);
	return buf;
}

#define FN(name) Java_com_selrevan_App_LcgApplication_##name
#define B(v) ((v) ? "true" : "false")

JNIEXPORT void JNICALL FN(LOGRUN)(JNIEnv *env, jobject self, jstring s)
{
	char b[1024];
	log_text(env, str(env, s, b, sizeof b));
}

JNIEXPORT jlong JNICALL FN(JniInit)(JNIEnv *env, jobject self, jint sdk_ver, jobject view)
{
	char b[256];
	log_fmt(env, "JniInit(%d, %s)", sdk_ver, str(env, view, b, sizeof b));
	return ((jlong)JNI_APP << 32) | JNI_OBS;
}

JNIEXPORT void JNICALL FN(JniClose)(JNIEnv *env, jobject self, jint obs)
{
	log_fmt(env, "JniClose(%d)", obs);
}

JNIEXPORT void JNICALL FN(JniReinitScreen)(JNIEnv *env, jobject self, jint obs, jint w, jint h)
{
	log_fmt(env, "JniReinitScreen(%d, %d, %d)", obs, w, h);
}

JNIEXPORT void JNICALL FN(JniTimer)(JNIEnv *env, jobject self, jint obs)
{
	log_fmt(env, "JniTimer(%d)", obs);
}

JNIEXPORT void JNICALL FN(JniRunDelayed)(JNIEnv *env, jobject self, jint arg)
{
	log_fmt(env, "JniRunDelayed(%d)", arg);
}

JNIEXPORT void JNICALL FN(JniViewDraw)(JNIEnv *env, jobject self, jint obs, jobject canvas)
{
	log_fmt(env, "JniViewDraw(%d)", obs);
	jclass c = (*env)->GetObjectClass(env, canvas);
	(*env)->CallVoidMethod(env, canvas, (*env)->GetMethodID(env, c, "drawColor", "(I)V"), (jint)VIEW_COLOUR);
}

JNIEXPORT void JNICALL FN(JniTedLongClick)(JNIEnv *env, jobject self, jint ted)
{
	log_fmt(env, "JniTedLongClick(%d)", ted);
}

JNIEXPORT void JNICALL FN(JniTedSelectionChanged)(JNIEnv *env, jobject self, jint ted, jint start, jint end)
{
	log_fmt(env, "JniTedSelectionChanged(%d, %d, %d)", ted, start, end);
}

JNIEXPORT void JNICALL FN(JniTedTextChanged)(JNIEnv *env, jobject self, jint ted, jobject text, jint start, jint before, jint after)
{
	char b[512];
	log_fmt(env, "JniTedTextChanged(%d, %s, %d, %d, %d)", ted, str(env, text, b, sizeof b), start, before, after);
}

JNIEXPORT void JNICALL FN(JniTedTimer)(JNIEnv *env, jobject self, jint ted)
{
	log_fmt(env, "JniTedTimer(%d)", ted);
}

JNIEXPORT void JNICALL FN(JniFocusChange)(JNIEnv *env, jobject self, jint obs, jboolean has_focus)
{
	log_fmt(env, "JniFocusChange(%d, %s)", obs, B(has_focus));
}

JNIEXPORT void JNICALL FN(JniAlarm)(JNIEnv *env, jobject self, jint alm)
{
	log_fmt(env, "JniAlarm(%d)", alm);
}

JNIEXPORT jboolean JNICALL FN(JniSendKey)(JNIEnv *env, jobject self, jint obs, jint key, jobject event, jboolean down)
{
	log_fmt(env, "JniSendKey(%d, %d, %s)", obs, key, B(down));
	return JNI_FALSE;
}

JNIEXPORT void JNICALL FN(JniSendTouch)(JNIEnv *env, jobject self, jint obs, jobject event, jint x, jint y, jint action)
{
	log_fmt(env, "JniSendTouch(%d, %d, %d, %d)", obs, x, y, action);
}

JNIEXPORT void JNICALL FN(JniSetActivity)(JNIEnv *env, jobject self, jobject act)
{
	char b[256];
	log_fmt(env, "JniSetActivity(%s)", str(env, act, b, sizeof b));
}

JNIEXPORT void JNICALL FN(JniTextEntryDone)(JNIEnv *env, jobject self, jint mode, jstring text)
{
	char b[512];
	log_fmt(env, "JniTextEntryDone(%d, %s)", mode, str(env, text, b, sizeof b));
}

JNIEXPORT void JNICALL FN(JniQuestionCallback)(JNIEnv *env, jobject self, jint mode, jint id)
{
	log_fmt(env, "JniQuestionCallback(%d, %d)", mode, id);
}

JNIEXPORT void JNICALL FN(JniMultiQCallback)(JNIEnv *env, jobject self, jint mode, jint i)
{
	log_fmt(env, "JniMultiQCallback(%d, %d)", mode, i);
}

JNIEXPORT void JNICALL FN(JniInfoClose)(JNIEnv *env, jobject self, jint mode)
{
	log_fmt(env, "JniInfoClose(%d)", mode);
}

JNIEXPORT void JNICALL Java_com_elnerel_PhotoBook_PhotoBook_JniOpenImage(JNIEnv *env, jobject self, jint app, jstring fn)
{
	char b[512];
	log_fmt(env, "JniOpenImage(%d, %s)", app, str(env, fn, b, sizeof b));
}

JNIEXPORT jboolean JNICALL Java_com_selrevan_JniAbout_onSecretKeyEntered(JNIEnv *env, jobject self, jint code)
{
	log_fmt(env, "JniAbout.onSecretKeyEntered(%d)", code);
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_selrevan_JniAbout_finalize(JNIEnv *env, jobject self)
{
	log_text(env, "JniAbout.finalize");
}
