/*
 * Turns Android touch and key input into touchEvent and keyEvent objects on the view's shared
 * queues. Each enqueue happens under theThread's monitor and is followed by notifyAll, which wakes
 * the consumer. The last reported position of each pointer is kept so that moves of one pixel or
 * less are dropped. A second finger going down or up is reported as a plain down or up carrying
 * its own pointer id. The Back key is queued as a runnable that calls native
 * androidBackBtnPressed. Any touch switches rendering to continuous, and stopRendering switches
 * back once both queues are empty.
 */
package com.syvara.gu;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Map;
import java.util.TreeMap;

public class WrapperSurfaceView extends GUSurfaceView {

	public WrapperSurfaceView(Context context) {
		super(context);
		
		setFocusable(true);
		setFocusableInTouchMode(true);
	}
	/**
	 * Last reported position per pointer id, stored as truncated ints; the move filter reads it,
	 * and entries are not removed on up.
	 */
	public Map<Integer,Integer> 	lastXforTouch = new TreeMap<Integer,Integer>();
	public Map<Integer,Integer> 	lastYforTouch = new TreeMap<Integer,Integer>();

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchEvent ev = new touchEvent();
		ev.x = event.getX();
		ev.y = event.getY();
		ev.type = event.getAction();
		if (ev.type == MotionEvent.ACTION_DOWN || ev.type == MotionEvent.ACTION_UP || ev.type == MotionEvent.ACTION_CANCEL) {
			// For a primary down, up or cancel, the pointer is always at index 0.
			ev.pointerID = event.getPointerId(0);
			lastXforTouch.put(ev.pointerID,(int)ev.x);
			lastYforTouch.put(ev.pointerID, (int) ev.y);
			synchronized (theThread) {
				touchEvents.add(ev);
				theThread.notifyAll();
			}
		}

		if (ev.type == MotionEvent.ACTION_MOVE) {
			for (int i = 0; i < event.getPointerCount(); i++) {
				int pid = event.getPointerId(i);
				// Queues a move only if the pointer moved more than 1 px on either axis. With a
				// stored x of 100, a new 101.5 is queued (1.5 > 1), while 101.0 is dropped.
				if (Math.abs(event.getX(i) - lastXforTouch.get(pid)) > 1
						|| Math.abs(event.getY(i) - lastYforTouch.get(pid)) > 1) {

					ev = new touchEvent();
					ev.type = MotionEvent.ACTION_MOVE;
					ev.pointerID = pid;
					ev.x = event.getX(i);
					ev.y = event.getY(i);
					lastXforTouch.put(ev.pointerID, (int) ev.x);
					lastYforTouch.put(ev.pointerID, (int) ev.y);
					synchronized (theThread) {
						touchEvents.add(ev);
						theThread.notifyAll();
					}
				}
			}
		}
		// ACTION_MASK strips the pointer index bits, so these tests match secondary pointers
		// whatever their index.
		if ((ev.type & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN
				|| (ev.type & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
			ev.pointerID = event.getPointerId(
					event.getActionIndex());
			ev.x = event.getX(event.getActionIndex());
			ev.y = event.getY(event.getActionIndex());

			lastXforTouch.put(ev.pointerID, (int) ev.x);
			lastYforTouch.put(ev.pointerID, (int) ev.y);

			if ((ev.type & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN)
				ev.type = MotionEvent.ACTION_DOWN;
			if ((ev.type & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)
				ev.type = MotionEvent.ACTION_UP;
			synchronized (theThread) {
				touchEvents.add(ev);
				theThread.notifyAll();
			}
		}
		
		// Keeps frames drawing while input arrives, until stopRendering finds both queues empty.
		setRenderMode(RENDERMODE_CONTINUOUSLY);

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (theThread != null) {
				theThread.queueEvent(new Runnable() {
					public void run() {
						androidBackBtnPressed();
					}
				});
			}
		}
		else
		{
			keyEvent e = new keyEvent();
			e.charCode = event.getUnicodeChar();
			e.keyCode = keyCode;
			e.keyboardVisibilityChange = -1;

			// Keys with no Unicode character, other than delete, return false so that the system
			// handles them.
			if (e.charCode == 0 && keyCode != KeyEvent.KEYCODE_DEL)
				return false;
			synchronized (theThread) {
				keyEvents.add(e);
				theThread.notifyAll();
			}
		}

		return true;
	}

	public static native void androidBackBtnPressed();

	/**
	 * Switches to on-demand rendering only when no touch or key events are waiting.
	 */
	public void stopRendering() {
		if (keyEvents.size() == 0
				&& touchEvents.size() == 0) {
			setRenderMode(RENDERMODE_WHEN_DIRTY);
		}
	}
}
