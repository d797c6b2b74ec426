package com.syvara.symcalc;

import android.view.View;
import android.view.ViewGroup;

import com.syvara.gu.AppInfo;
import com.syvara.gu.Device;
import com.syvara.gu.GUSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts SymCalc under Robolectric, the device's part played by Device:
 * mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws InterruptedException {
		Device.forgetCalls();
		MainActivity activity = Device.launch().get();
		System.out.println("View tree:");
		print(activity.getWindow().getDecorView(), "  ");
		System.out.println("Engine calls at launch:");
		for (String call : Device.callsUntil("activityCreated", 5000))
			System.out.println("  " + call);

		Device.forgetCalls();
		Device.showSurface((GUSurfaceView) AppInfo.rootRelativeLayout.getChildAt(0), 480, 800);
		System.out.println("Engine calls once the surface is shown (480x800):");
		for (String call : Device.callsUntil("nGLRender", 5000))
			System.out.println("  " + call);
	}

	private static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getName());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
