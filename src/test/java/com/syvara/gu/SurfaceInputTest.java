package com.syvara.gu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.syvara.symcalc.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SurfaceInputTest {
	private ActivityController<MainActivity> controller;
	private WrapperSurfaceView view;
	private List<String> calls;

	@Before
	public void setUp() throws InterruptedException {
		RuntimeEnvironment.setQualifiers("xhdpi");
		controller = Device.launch();
		view = controller.get().guSurfaceView;
		Device.forgetCalls();
		Device.showSurface(view, 480, 800);
		calls = Device.callsUntil("nGLRender 480 800 2", 5000);
	}

	private static List<String> callsUntil(String prefix) throws InterruptedException {
		return Device.callsUntil(prefix, 5000);
	}

	private static MotionEvent touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			pointers[i] = new MotionEvent.PointerProperties();
			pointers[i].id = i;
			pointers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, count, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void surfaceGetsSetUpThenFramesUntilStoppedOrDestroyed() throws InterruptedException {
		int setup = calls.indexOf("nGLSetupForSurfaceSize 480 800 2");
		assertTrue(setup >= 0);
		assertTrue(calls.indexOf("nGLRender 480 800 2") > setup);
		Device.forgetCalls();
		assertTrue(callsUntil("nGLRender").contains("nGLRender 480 800 2"));

		view.stopRendering();
		Thread.sleep(100);
		Device.forgetCalls();
		assertFalse(Device.callsUntil("nGLRender", 300).contains("nGLRender 480 800 2"));

		GUSurfaceView.theThread.setNeedsRender();
		Thread.sleep(300);
		assertEquals(1, Collections.frequency(Device.callsUntil("nGLRender", 0), "nGLRender 480 800 2"));

		view.surfaceDestroyed(view.getHolder());
		view.setRenderMode(GUSurfaceView.RENDERMODE_CONTINUOUSLY);
		Thread.sleep(100);
		Device.forgetCalls();
		assertFalse(Device.callsUntil("nGLRender", 300).contains("nGLRender 480 800 2"));
	}

	@Test
	public void tapReachesEngineInDp() throws InterruptedException {
		Device.forgetCalls();
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, 100, 200));

		List<String> tap = callsUntil("passTouchUp");
		assertTrue(tap.indexOf("passTouchDown 50 100 0") >= 0);
		assertTrue(tap.indexOf("passTouchUp 50 100 0") > tap.indexOf("passTouchDown 50 100 0"));
	}

	@Test
	public void twoFingersGetTheirOwnDownsMovesAndUps() throws InterruptedException {
		int secondIndex = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		Device.forgetCalls();
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | secondIndex, 100, 200, 300, 400));
		assertTrue(callsUntil("passTouchDown 150 200 1").contains("passTouchDown 150 200 1"));
		Device.forgetCalls();
		callsUntil("nGLRender");
		Device.forgetCalls();

		// moves queued between two frames: one passTouchMove per pointer, at its last position
		synchronized (GUSurfaceView.theThread) {
			view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 110, 200, 300, 420));
			view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 220, 310, 440));
		}
		List<String> moves = callsUntil("passTouchMove 155");
		assertEquals(Collections.singletonList("passTouchMove 65 110 0"), only("passTouchMove .* 0", moves));
		assertEquals(Collections.singletonList("passTouchMove 155 220 1"), only("passTouchMove .* 1", moves));

		// a move of one pixel is dropped
		Device.forgetCalls();
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 131, 221, 311, 441));
		assertTrue(only("passTouchMove .*", Device.callsUntil("passTouchMove", 300)).isEmpty());

		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | secondIndex, 130, 220, 310, 440));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, 130, 220));
		List<String> ups = callsUntil("passTouchUp 65");
		assertTrue(ups.indexOf("passTouchUp 155 220 1") >= 0);
		assertTrue(ups.indexOf("passTouchUp 65 110 0") > ups.indexOf("passTouchUp 155 220 1"));
	}

	private static List<String> only(String pattern, List<String> calls) {
		List<String> matching = new ArrayList<String>(calls);
		matching.removeIf(call -> !call.matches(pattern));
		return matching;
	}

	@Test
	public void keysReachEngineAndBackGoesToGLThread() throws InterruptedException {
		Device.forgetCalls();
		assertTrue(view.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(callsUntil("passKeyPress").contains("passKeyPress 29 97"));

		Device.forgetCalls();
		assertFalse(view.onKeyDown(KeyEvent.KEYCODE_SHIFT_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT)));
		assertTrue(view.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)));
		List<String> keys = callsUntil("passKeyPress");
		assertEquals(Collections.singletonList("passKeyPress 67 0"), only("passKeyPress .*", keys));

		Device.forgetCalls();
		assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(callsUntil("androidBackBtnPressed").contains("androidBackBtnPressed"));
	}

	@Test
	public void keyboardHeightReachesEngineInDp() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Device.forgetCalls();
		// the keyboard takes 400 of the window's 940 pixels (470 dp at xhdpi)
		RuntimeEnvironment.setQualifiers("+h270dp");
		controller.get().mainLayout.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(callsUntil("passKeyboardVisibility").contains("passKeyboardVisibility 200"));
	}

	@Test
	public void startAndStopReachEngine() throws InterruptedException {
		Device.forgetCalls();
		controller.pause().stop();
		assertTrue(callsUntil("activityStopped").contains("activityStopped"));
		controller.restart();
		assertTrue(callsUntil("activityStarted").contains("activityStarted"));
	}
}
