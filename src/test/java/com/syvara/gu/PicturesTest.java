package com.syvara.gu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.syvara.symcalc.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PicturesTest {
	private static final byte[] DATA = { 1, 2, 3 };
	private MainActivity activity;
	private File pictures;

	@Before
	public void setUp() {
		activity = Device.launch().get();
		pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	}

	private static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, quality, out);
		return out.toByteArray();
	}

	@Test
	public void saveWritesPictureAndAsksForMediaScan() throws Exception {
		assertEquals("The picture has been saved.", Pictures.savePictureFileData(DATA, true));
		File[] saved = new File(pictures, "SymCalc").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("save\\d{4}(-\\d\\d){5}\\.png"));
		assertArrayEquals(DATA, Files.readAllBytes(saved[0].toPath()));
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved[0]), scan.getData());

		// the folder's name taken by a file: the write fails with its message
		for (File file : saved)
			file.delete();
		new File(pictures, "SymCalc").delete();
		new File(pictures, "SymCalc").createNewFile();
		String failed = Pictures.savePictureFileData(DATA, false);
		assertTrue(failed, failed.endsWith("(Not a directory)"));
	}

	@Test
	public void shareWritesFileAndStartsChooser() throws Exception {
		Pictures.sharePictureFileData(DATA, false);
		File shared = new File(activity.getExternalCacheDir(), "shared.jpg");
		assertArrayEquals(DATA, Files.readAllBytes(shared.toPath()));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(shared), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void compressionFollowsEncodingType() {
		Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 256; i++)
			bitmap.setPixel(i % 16, i / 16, 0xff000000 | (i * 0x9e3779b9 & 0xffffff));
		assertArrayEquals(compress(bitmap, Bitmap.CompressFormat.PNG, 92), Pictures.compressPicture(bitmap, 3));
		assertArrayEquals(compress(bitmap, Bitmap.CompressFormat.JPEG, 20), Pictures.compressPicture(bitmap, 2));
		assertArrayEquals(compress(bitmap, Bitmap.CompressFormat.JPEG, 92), Pictures.compressPicture(bitmap, 1));
		assertFalse(java.util.Arrays.equals(Pictures.compressPicture(bitmap, 1), Pictures.compressPicture(bitmap, 2)));
	}

	@Test
	public void cameraFileIsNamedByTime() {
		String path = Pictures.getOutputMediaFileUri(Pictures.MEDIA_TYPE_IMAGE).getPath();
		assertTrue(path, path.matches(new File(pictures, "MyCameraApp").getPath() + "/IMG_\\d{8}_\\d{6}\\.jpg"));
	}

	/** A provider's answer with a 90 degree orientation in column, or with no orientation column at -1. */
	private static BaseCursor orientationCursor(final int column) {
		return new BaseCursor() {
			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public int getColumnIndex(String name) {
				return column;
			}

			@Override
			public int getInt(int index) {
				return 90;
			}
		};
	}

	private List<String> pick(Uri picture) throws InterruptedException {
		Device.forgetCalls();
		shadowOf(activity).callOnActivityResult(MainGUActivity.SELECT_PICTURE, Activity.RESULT_OK, new Intent().setData(picture));
		return Device.callsUntil("passBitmap", 5000);
	}

	@Test
	public void galleryPictureReachesEngineTurned() throws InterruptedException {
		Uri picture = Uri.parse("content://gallery/images/7");
		ShadowBitmapFactory.provideWidthAndHeightHints(picture, 4, 2);
		shadowOf(activity.getContentResolver()).setCursor(picture, orientationCursor(0));
		assertTrue(pick(picture).contains("passBitmap 2x4 0 "));

		// a provider with no orientation column, and one with no cursor: the picture goes unturned
		shadowOf(activity.getContentResolver()).setCursor(picture, orientationCursor(-1));
		assertTrue(pick(picture).contains("passBitmap 4x2 0 "));
		Uri noCursor = Uri.parse("content://files/images/8");
		ShadowBitmapFactory.provideWidthAndHeightHints(noCursor, 4, 2);
		assertTrue(pick(noCursor).contains("passBitmap 4x2 0 "));
	}

	@Test
	public void cameraPictureReachesEngineOnGLThread() throws Exception {
		Device.showSurface(activity.guSurfaceView, 480, 800);
		File camera = new File(activity.getExternalCacheDir(), "camera.jpg");
		camera.createNewFile();
		ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(camera), 4, 2);

		Device.forgetCalls();
		shadowOf(activity).callOnActivityResult(MainGUActivity.TAKE_CAMERA_PICTURE, Activity.RESULT_OK, new Intent());
		assertTrue(Device.callsUntil("passBitmap", 5000).contains("passBitmap 4x2 1 "));
	}
}
