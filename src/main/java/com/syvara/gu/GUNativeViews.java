package com.syvara.gu;

/**
 * Hooks of the native engine for the views it manages.
 */
public class GUNativeViews {

	static {
		System.loadLibrary("glndkwrapper");
	}

	public static native void activityCreated();
	public static native void activityDestroyed();
	public static native void updateSurfaces();
}
