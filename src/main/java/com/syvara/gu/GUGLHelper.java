package com.syvara.gu;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class GUGLHelper {

	/**
	 * Chooses an 8-bit RGB config renderable by OpenGL ES 2, with a
	 * 16-bit depth buffer when asked.
	 */
	public static class SimpleEGLConfigChooser {
		private boolean mWithDepthBuffer;

		public SimpleEGLConfigChooser(boolean withDepthBuffer) {
			mWithDepthBuffer = withDepthBuffer;
		}

		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			int[] attribs = {
				EGL10.EGL_RED_SIZE, 8,
				EGL10.EGL_GREEN_SIZE, 8,
				EGL10.EGL_BLUE_SIZE, 8,
				EGL10.EGL_DEPTH_SIZE, mWithDepthBuffer ? 16 : 0,
				EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL10.EGL_NONE };
			EGLConfig[] configs = new EGLConfig[1];
			int[] numConfigs = new int[1];
			if (!egl.eglChooseConfig(display, attribs, configs, 1, numConfigs) || numConfigs[0] < 1)
				throw new IllegalArgumentException("no EGL config matches");
			return configs[0];
		}
	}
}
