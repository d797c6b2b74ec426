package com.syvara.gu;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;

import com.syvara.symcalc.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the device's part for SymCalc under Robolectric: OpenGL ES 2.0,
 * the launch, the window's surface, and the engine's record of calls.
 */
public class Device {

	/** Launches MainActivity, visible, on a device that supports OpenGL ES 2.0. */
	public static ActivityController<MainActivity> launch() {
		ConfigurationInfo gles2 = new ConfigurationInfo();
		gles2.reqGlEsVersion = 0x20000;
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
		return Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
	}

	/** Creates and sizes the view's surface, as the window system does. */
	public static void showSurface(GUSurfaceView view, int w, int h) {
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, w, h);
	}

	private static final List<String> calls = new ArrayList<String>();

	/** Forgets the engine's calls so far. */
	public static void forgetCalls() {
		EngineRecord.take();
		calls.clear();
	}

	/** The engine's calls since forgetCalls, once one starts with the prefix or the time is up. */
	public static List<String> callsUntil(String prefix, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			String taken = EngineRecord.take();
			if (!taken.isEmpty())
				calls.addAll(Arrays.asList(taken.split("\n")));
			for (String call : calls)
				if (call.startsWith(prefix))
					return new ArrayList<String>(calls);
			if (System.currentTimeMillis() > end)
				return new ArrayList<String>(calls);
			Thread.sleep(5);
		}
	}
}
