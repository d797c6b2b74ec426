package com.syvara.gu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.syvara.symcalc.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		RuntimeEnvironment.setQualifiers("xhdpi");
		Device.forgetCalls();
	}

	@Test
	public void launchShowsSurfaceAndBannerAndStartsEngine() throws InterruptedException {
		MainActivity activity = Device.launch().get();

		LinearLayout main = activity.mainLayout;
		assertEquals(2, main.getChildCount());
		assertTrue(main.getChildAt(0) instanceof AdView);
		RelativeLayout surfaceLayout = (RelativeLayout) main.getChildAt(1);
		assertTrue(surfaceLayout.getChildAt(0) instanceof WrapperSurfaceView);
		assertEquals(surfaceLayout, AppInfo.rootRelativeLayout);

		List<String> calls = Device.callsUntil("activityCreated", 5000);
		assertEquals("startNDK 320 2", calls.get(0));
		assertEquals("activityCreated", calls.get(1));
	}

	@Test
	public void launchAfterPurchaseShowsNoBanner() throws Exception {
		new File(RuntimeEnvironment.getApplication().getFilesDir(), "lc").createNewFile();

		MainActivity activity = Device.launch().get();

		assertEquals(1, activity.mainLayout.getChildCount());
		assertTrue(activity.mainLayout.getChildAt(0) instanceof RelativeLayout);
	}
}
