package com.syvara.gu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.syvara.symcalc.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class EngineViewsTest {
	private MainActivity activity;

	@Before
	public void setUp() throws InterruptedException {
		RuntimeEnvironment.setQualifiers("xhdpi");
		activity = Device.launch().get();
		Device.forgetCalls();
		Device.showSurface(activity.guSurfaceView, 480, 800);
		Device.callsUntil("nGLRender", 5000);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void textFieldsAreLaidOutInPixelsAndReportTheirSizeInDp() throws InterruptedException {
		int id = activity.newProxyTextFieldView("12+3", false);
		int multiline = activity.newProxyTextFieldView("", true);
		idle();
		EditText field = (EditText) MainGUActivity.proxyViews.get(id);
		assertTrue(multiline != id);
		assertSame(activity.guRelativeLayout, field.getParent());
		assertEquals("12+3", field.getText().toString());
		assertEquals(1, field.getMaxLines());
		assertTrue(((EditText) MainGUActivity.proxyViews.get(multiline)).getMaxLines() > 1);

		// lower on the screen than its right edge
		Device.forgetCalls();
		activity.setFrameOfProxyView(id, 10, 150, 100, 30);
		idle();
		assertEquals(20, field.getLeft());
		assertEquals(300, field.getTop());
		assertEquals(200, field.getWidth());
		assertEquals(60, field.getHeight());
		assertTrue(Device.callsUntil("editTextSizeChanged", 5000).contains("editTextSizeChanged " + id + " 100 30"));

		int children = activity.guRelativeLayout.getChildCount();
		activity.removeProxyView(999);
		idle();
		assertEquals(children, activity.guRelativeLayout.getChildCount());
		activity.removeProxyView(id);
		idle();
		assertNull(field.getParent());
		assertEquals(children - 1, activity.guRelativeLayout.getChildCount());
	}

	@Test
	public void webViewsLoadURLsOrBundledPages() {
		int web = activity.newProxyWebView("http://example.com/help");
		int page = activity.newProxyWebView("help");
		int secure = activity.newProxyWebView("https://example.com/help");
		idle();
		assertEquals("http://example.com/help", shadowOf((WebView) MainGUActivity.proxyViews.get(web)).getLastLoadedUrl());
		assertEquals("file:///android_asset/help.html", shadowOf((WebView) MainGUActivity.proxyViews.get(page)).getLastLoadedUrl());
		assertEquals("https://example.com/help", shadowOf((WebView) MainGUActivity.proxyViews.get(secure)).getLastLoadedUrl());
	}

	@Test
	public void keyboardIsShownAndHidden() {
		InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		activity.showKeyboard();
		assertTrue(shadowOf(input).isSoftInputVisible());
		activity.hideKeyboard();
		assertFalse(shadowOf(input).isSoftInputVisible());
	}

	@Test
	public void linksOpenBrowserAndStoreAndVersionComesFromManifest() {
		activity.openBrowserForURL("example.com/symcalc");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.com/symcalc", browser.getDataString());
		activity.openBrowserForURL("https://example.com/");
		assertEquals("https://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());
		activity.gotoPlayStore("com.syvara.symcalc");
		assertEquals("market://details?id=com.syvara.symcalc", shadowOf(activity).getNextStartedActivity().getDataString());

		assertEquals("1.0", activity.appVersionStr());
	}

	@Test
	public void resourcesGiveRawBytesAndTextures() throws Exception {
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/raw/placeholder.png"));
		assertArrayEquals(png, GUSurfaceView.dataForResource("placeholder"));
		assertArrayEquals(png, GUSurfaceView.dataForResource("placeholder.png"));
		assertEquals(0, GUSurfaceView.dataForResource("nothing").length);

		Device.forgetCalls();
		int raw = GUSurfaceView.texForResImage("placeholder.png");
		assertTrue(Device.callsUntil("newTexture", 5000).contains("newTexture " + raw + " 64 64"));

		File image = new File(activity.getCacheDir(), "image.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(3, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Device.forgetCalls();
		int file = GUSurfaceView.texForResImage(image.getAbsolutePath());
		assertTrue(file != raw);
		assertTrue(Device.callsUntil("newTexture", 5000).contains("newTexture " + file + " 4 6"));

		assertEquals(-1, GUSurfaceView.texForResImage("nothing"));
	}
}
