/*
 * Stand-in for SymCalc's native engine, libglndkwrapper (not in this
 * repository). It has every native method that the Java side declares,
 * but no calculator and no drawing: it records each call with its
 * arguments as one line ("passTouchDown 50 100 0"), and
 * com.syvara.gu.EngineRecord.take() (stubs/src/test/java) hands the lines
 * over. nNeedsRender answers 0 and canPassBitmap 1.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *record = NULL;
static size_t used = 0, capacity = 0;

static void note(const char *fmt, ...)
{
	char line[4096];
	va_list ap;
	va_start(ap, fmt);
	int n = vsnprintf(line, sizeof line - 1, fmt, ap);
	va_end(ap);
	if (n < 0)
		return;
	if (n > (int)sizeof line - 2)
		n = sizeof line - 2;
	line[n++] = '\n';

	pthread_mutex_lock(&lock);
	if (used + n + 1 > capacity) {
		capacity = (used + n + 1) * 2;
		record = realloc(record, capacity);
	}
	memcpy(record + used, line, n);
	used += n;
	record[used] = 0;
	pthread_mutex_unlock(&lock);
}

#define ENGINE(cls, name) JNICALL Java_com_syvara_gu_##cls##_##name

/* MainGUActivity */
JNIEXPORT jint ENGINE(MainGUActivity, startNDK)(JNIEnv *env, jclass c, jobject activity, jobject view, jfloat screenWidth, jfloat density)
{ note("startNDK %g %g", screenWidth, density); return 0; }
JNIEXPORT void ENGINE(MainGUActivity, activityStarted)(JNIEnv *env, jclass c) { note("activityStarted"); }
JNIEXPORT void ENGINE(MainGUActivity, activityStopped)(JNIEnv *env, jclass c) { note("activityStopped"); }
JNIEXPORT void ENGINE(MainGUActivity, editTextSizeChanged)(JNIEnv *env, jclass c, jint viewid, jint w, jint h)
{ note("editTextSizeChanged %d %d %d", viewid, w, h); }

/* GUNativeViews */
JNIEXPORT void ENGINE(GUNativeViews, activityCreated)(JNIEnv *env, jclass c) { note("activityCreated"); }
JNIEXPORT void ENGINE(GUNativeViews, activityDestroyed)(JNIEnv *env, jclass c) { note("activityDestroyed"); }
JNIEXPORT void ENGINE(GUNativeViews, updateSurfaces)(JNIEnv *env, jclass c) { note("updateSurfaces"); }

/* GUSurfaceView */
JNIEXPORT jint ENGINE(GUSurfaceView, nGLSetupForSurfaceSize)(JNIEnv *env, jclass c, jobject assets, jint w, jint h, jfloat pixelScale)
{ note("nGLSetupForSurfaceSize %d %d %g", w, h, pixelScale); return 0; }
JNIEXPORT jint ENGINE(GUSurfaceView, nGLRender)(JNIEnv *env, jclass c, jint w, jint h, jfloat pixelScale)
{ note("nGLRender %d %d %g", w, h, pixelScale); return 0; }
JNIEXPORT jint ENGINE(GUSurfaceView, newTexture)(JNIEnv *env, jclass c, jint texID, jint w, jint h)
{ note("newTexture %d %d %d", texID, w, h); return 0; }
JNIEXPORT jint ENGINE(GUSurfaceView, nNeedsRender)(JNIEnv *env, jclass c) { return 0; }
JNIEXPORT jint ENGINE(GUSurfaceView, passTouchDown)(JNIEnv *env, jclass c, jint x, jint y, jint finger)
{ note("passTouchDown %d %d %d", x, y, finger); return 0; }
JNIEXPORT jint ENGINE(GUSurfaceView, passTouchUp)(JNIEnv *env, jclass c, jint x, jint y, jint finger)
{ note("passTouchUp %d %d %d", x, y, finger); return 0; }
JNIEXPORT jint ENGINE(GUSurfaceView, passTouchMove)(JNIEnv *env, jclass c, jint x, jint y, jint finger)
{ note("passTouchMove %d %d %d", x, y, finger); return 0; }
JNIEXPORT jint ENGINE(GUSurfaceView, passTouchCancel)(JNIEnv *env, jclass c) { note("passTouchCancel"); return 0; }
JNIEXPORT jint ENGINE(GUSurfaceView, passKeyboardVisibility)(JNIEnv *env, jclass c, jint onOff)
{ note("passKeyboardVisibility %d", onOff); return 0; }
JNIEXPORT jint ENGINE(GUSurfaceView, passKeyPress)(JNIEnv *env, jclass c, jint keyCode, jint charCode)
{ note("passKeyPress %d %d", keyCode, charCode); return 0; }

/* WrapperSurfaceView */
JNIEXPORT void ENGINE(WrapperSurfaceView, androidBackBtnPressed)(JNIEnv *env, jclass c) { note("androidBackBtnPressed"); }

/* Pictures: a bitmap is recorded by its size */
JNIEXPORT jint ENGINE(Pictures, canPassBitmap)(JNIEnv *env, jclass c, jint mode) { return 1; }
JNIEXPORT jint ENGINE(Pictures, passBitmap)(JNIEnv *env, jclass c, jobject bitmap, jint encodingFormat, jstring videos)
{
	jclass bc = (*env)->GetObjectClass(env, bitmap);
	jint w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
	jint h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
	const char *s = videos ? (*env)->GetStringUTFChars(env, videos, NULL) : NULL;
	note("passBitmap %dx%d %d %s", w, h, encodingFormat, s ? s : "");
	if (s)
		(*env)->ReleaseStringUTFChars(env, videos, s);
	return 0;
}

/* Network: the bytes are recorded quoted, others than printable ASCII as \xNN */
JNIEXPORT void ENGINE(Network, passDownloadedResult)(JNIEnv *env, jclass c, jbyteArray data, jint dlid, jint status)
{
	jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
	jbyte *bytes = n ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
	char quoted[3000];
	size_t q = 0;
	for (jsize i = 0; i < n && q < sizeof quoted - 5; i++) {
		unsigned char b = (unsigned char)bytes[i];
		if (b >= 32 && b < 127 && b != '\\' && b != '"')
			quoted[q++] = b;
		else
			q += sprintf(quoted + q, "\\x%02x", b);
	}
	quoted[q] = 0;
	if (bytes)
		(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	note("passDownloadedResult \"%s\" %d %d", quoted, dlid, status);
}

/* the reader: the lines recorded since the last take */
JNIEXPORT jstring ENGINE(EngineRecord, take)(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&lock);
	jstring lines = (*env)->NewStringUTF(env, record ? record : "");
	used = 0;
	if (record)
		record[0] = 0;
	pthread_mutex_unlock(&lock);
	return lines;
}
