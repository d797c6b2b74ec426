/*
 * Device stand-in for the platform's EGL context, on the test classpath
 * only: EGL10's constants build one, and the platform's own loads native
 * GL. Its GL hands out new texture names from glGenTextures and does
 * nothing else.
 */
package com.google.android.gles_jni;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class EGLContextImpl extends EGLContext {
	private static final AtomicInteger textureNames = new AtomicInteger();

	private static final GL GL_INSTANCE = (GL) Proxy.newProxyInstance(EGLContextImpl.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> {
				if (method.getName().equals("glGenTextures")) {
					int[] textures = (int[]) args[1];
					for (int i = 0; i < (Integer) args[0]; i++)
						textures[(Integer) args[2] + i] = textureNames.incrementAndGet();
					return null;
				}
				Class<?> type = method.getReturnType();
				if (type == boolean.class)
					return Boolean.FALSE;
				if (type == int.class)
					return 0;
				return method.getName().equals("toString") ? "device GL" : null;
			});

	long mEGLContext;

	public EGLContextImpl(long ctx) {
		mEGLContext = ctx;
	}

	@Override
	public GL getGL() {
		return GL_INSTANCE;
	}
}
