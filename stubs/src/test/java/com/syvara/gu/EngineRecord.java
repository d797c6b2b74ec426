/*
 * Reader of the native engine stand-in's record (stubs/native/glndkwrapper.c).
 */
package com.syvara.gu;

public class EngineRecord {

	static {
		System.loadLibrary("glndkwrapper");
	}

	/** The calls the engine got since the last take, one line each: its name and arguments. */
	public static native String take();
}
