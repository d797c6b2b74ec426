package com.syvara.gu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.syvara.symcalc.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PurchaseAdsTest {
	private static final String FULL_VERSION = "{\"productId\":\"com.syvara.symcalc.fullversion\",\"purchaseState\":0}";
	private IInAppBillingService.Stub playStore;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private File marker;

	@Before
	public void setUp() {
		playStore = new IInAppBillingService.Stub();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), playStore);
		controller = Device.launch();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		marker = new File(activity.getFilesDir(), "lc");
	}

	private void purchaseResult(int resultCode, int responseCode, String purchase) {
		Intent data = new Intent().putExtra("RESPONSE_CODE", responseCode)
				.putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", "signature");
		shadowOf(activity).callOnActivityResult(1001, resultCode, data);
	}

	@Test
	public void purchaseRemovesBannerAndLeavesMarker() {
		Device.showSurface(activity.guSurfaceView, 480, 800);
		shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
		purchaseResult(Activity.RESULT_CANCELED, 0, FULL_VERSION);
		purchaseResult(Activity.RESULT_OK, 1, FULL_VERSION);
		purchaseResult(Activity.RESULT_OK, 0, FULL_VERSION.replace("fullversion", "other"));
		assertFalse(marker.exists());
		assertEquals(2, activity.mainLayout.getChildCount());

		activity.guSurfaceView.setRenderMode(GUSurfaceView.RENDERMODE_WHEN_DIRTY);
		purchaseResult(Activity.RESULT_OK, 0, FULL_VERSION);
		assertTrue(marker.exists());
		assertEquals(1, activity.mainLayout.getChildCount());
		assertEquals(GUSurfaceView.RENDERMODE_CONTINUOUSLY, GUSurfaceView.theThread.mRenderMode);
	}

	@Test
	public void ownedFullVersionIsRestored() throws Exception {
		activity.getIAPData();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(marker.exists());
		assertEquals(2, activity.mainLayout.getChildCount());

		playStore.addPurchase(FULL_VERSION, "signature");
		activity.getIAPData();
		for (int waited = 0; !marker.exists() && waited < 5000; waited += 10)
			Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(marker.exists());
		assertEquals(1, activity.mainLayout.getChildCount());
		assertEquals(1, Device.launch().get().mainLayout.getChildCount());
	}

	@Test
	public void interstitialsAndBannerFollowTheActivity() {
		activity.loadInterstitial();
		InterstitialAd loaded = activity.interstitial;
		assertTrue(loaded.isLoaded());
		activity.showInterstitial();
		assertTrue(loaded.shown);
		assertNotSame(loaded, activity.interstitial);
		assertTrue(activity.interstitial.isLoaded());

		activity.setad(false);
		assertEquals(1, activity.mainLayout.getChildCount());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
		activity.setad(true);
		assertTrue(activity.mainLayout.getChildAt(0) instanceof AdView);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

		controller.pause().stop();
		assertTrue(activity.adView.paused);
		controller.restart().resume();
		assertFalse(activity.adView.paused);
	}

	@Test
	public void destroyEndsEngineActivityAndBilling() throws InterruptedException {
		Device.forgetCalls();
		controller.pause().stop().destroy();
		assertTrue(Device.callsUntil("activityDestroyed", 5000).contains("activityDestroyed"));
		assertNull(AppInfo.mainActivity);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
