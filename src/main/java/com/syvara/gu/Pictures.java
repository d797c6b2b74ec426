/*
 * Moves pictures between the app and native code. Encoded image bytes are written either to a
 * cache file and offered through a share chooser, or to a folder under the public Pictures
 * directory and announced to the media scanner. Bitmaps are compressed to JPEG or PNG. After the
 * camera returns, the image in the cache file camera.jpg is decoded, rotated to match its EXIF
 * orientation and queued to the GL thread for passBitmap. mainActivity must be set before sharing
 * or saving. onActivityPictureResult sets contentResolver and the temp URI, and passes the photo
 * at once only when canPassBitmap(1) returns 1.
 */
package com.syvara.gu;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Pictures {

	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;

	static {
		System.loadLibrary("glndkwrapper");
	}

	/**
	 * Each call overwrites the same cache file. If the write fails, the stack trace is printed and
	 * the share chooser still opens.
	 */
	public static void sharePictureFileData(byte[] picData, boolean isPng) {
		File path = mainActivity.getExternalCacheDir();
		final File file = new File(path, isPng ? "shared.png" : "shared.jpg");
		try {
			file.createNewFile();
			FileOutputStream fo = new FileOutputStream(file);
			fo.write(picData);
			fo.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		Intent share = new Intent(Intent.ACTION_SEND);
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		if (!isPng)
			share.setType("image/jpeg");
		else
			share.setType("image/png");
		mainActivity.startActivity(Intent.createChooser(share, "Share Image"));
	}

	/**
	 * Returns a message for the user: the fixed success text, or the exception's localized
	 * message.
	 */
	public static String savePictureFileData(byte[] picData, boolean isPng) {
		Log.d("glsupport","picfile len: "+Integer.toString(picData.length));
		String pictureDirPath = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES)+ File.separator + AppInfo.AppName;

		File pictureDir = new File(pictureDirPath);

		String timestamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
		String picturePath = pictureDirPath + "/save"+timestamp +
				(isPng ? ".png" : ".jpg");
		pictureDir.mkdirs();
		File newFile = new File(picturePath);
		try {
			FileOutputStream out = new FileOutputStream(newFile);
			out.write(picData);
			out.close();
			// The broadcast asks the media scanner to index the new file so gallery apps can show
			// it.
			final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			final Uri contentUri = Uri.fromFile(newFile);
			intent.setData(contentUri);
			mainActivity.sendBroadcast(intent);
			return "The picture has been saved.";
		}
		catch (Exception e) {
			return e.getLocalizedMessage();
		}
	}

	/**
	 * encodingType 3 selects PNG and every other value JPEG; 2 lowers the quality from 92 to 20,
	 * so 2 gives JPEG at 20. Bitmap.compress ignores quality for PNG, which is lossless.
	 */
	public static byte[] compressPicture(Bitmap bitmap,
			int encodingType) {
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		if (encodingType == 3)
			format = Bitmap.CompressFormat.PNG;

		int quality = 92;
		if (encodingType == 2)
			quality = 20;
		ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
		bitmap.compress(format, quality, os);
		return os.toByteArray();
	}

	public static Uri getOutputMediaFileUri(int type){
		return Uri.fromFile(getOutputMediaFile(type));
	}

	/**
	 * Returns null when the directory cannot be created or when type is neither MEDIA_TYPE_IMAGE
	 * nor MEDIA_TYPE_VIDEO.
	 */
	public static File getOutputMediaFile(int type){
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "MyCameraApp");
		
		if (! mediaStorageDir.exists()){
			if (! mediaStorageDir.mkdirs()){
				Log.d("MyCameraApp", "failed to create directory");
				return null;
			}
		}                   
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());   
		File mediaFile = null;  
		if (type == MEDIA_TYPE_IMAGE){
			mediaFile = new File(mediaStorageDir.getPath() + File.separator +"IMG_"+ timeStamp + ".jpg");
		} else if(type == MEDIA_TYPE_VIDEO) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator +"VID_"+ timeStamp + ".mp4");
		} else {
			return null;
		}
	    return mediaFile;

	}

	public static native int canPassBitmap(int mode);
	public static native int passBitmap(Bitmap bitmap,int encodingFormat, String videos);
	
	public static ContentResolver contentResolver;
	public static Activity mainActivity;

	/**
	 * Set when a camera result arrives and cleared only after a pass. If decoding throws, the flag
	 * stays set and a later call to passTheCameraTempFile tries again.
	 */
	public static boolean hasUnpassedCameraBitmap = false;
	public static boolean hasUnpassedGalleryBitmap = false;
	public static String cameraPackList = "";
	public static Uri cameraTempFileURI;
	public static void passTheCameraTempFile() {
		if (hasUnpassedCameraBitmap) {
			Log.d("glsupport",cameraTempFileURI.toString());

			contentResolver.notifyChange(cameraTempFileURI, null);
			Bitmap takenBitmap = null;
			try {
				takenBitmap = MediaStore.Images.Media.getBitmap(
						contentResolver, cameraTempFileURI);

				ExifInterface exif = new ExifInterface(cameraTempFileURI.getPath());
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

				int rotationAngle = 0;
				// Only the three plain rotations are mapped; any other orientation value leaves
				// the angle at 0.
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
				if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
				if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

				if (takenBitmap == null) {
					Log.d("glsupport","bitmap is null");
				}
				else
					Log.d("glsupport","bitmap sizes "+Integer.toString(takenBitmap.getWidth())+" "+Integer.toString(takenBitmap.getHeight())+" "+Integer.toString(rotationAngle));

				Matrix matrix = new Matrix();
				if (rotationAngle != 0)
					matrix.preRotate(rotationAngle);
				int width = takenBitmap.getWidth();
				int height = takenBitmap.getHeight();
				// Returns a rotated copy; for 90 or 270 degrees the width and height swap, so a
				// 4000x3000 photo becomes 3000x4000.
				takenBitmap = Bitmap.createBitmap(takenBitmap, 0, 0, width, height, matrix, true);
			}
			catch (Exception e) { return; }

			if (takenBitmap != null) {
				final Bitmap passedBmp = takenBitmap;
				// passBitmap runs on the GL thread through queueGLEvent, with mode 1 and the
				// current cameraPackList.
				GUSurfaceView.theThread.queueGLEvent(new Runnable()
				{
					public void run()
					{
						passBitmap(passedBmp,1,cameraPackList);
					}
				});
			}
			hasUnpassedCameraBitmap = false;
		}
	}
	public static void onActivityPictureResult(Intent data, Context context, boolean cameraActivity) {
		// The photo is read from the fixed cache file camera.jpg, not from the returned intent.
		File image = new File(context.getExternalCacheDir(), "camera.jpg");
		cameraTempFileURI = Uri.fromFile(image);
		contentResolver = context.getContentResolver();


		if (cameraActivity) {
			hasUnpassedCameraBitmap = true;
			// If native code is not ready, the flag stays set and passTheCameraTempFile has to be
			// called again later.
			if (canPassBitmap(1)==1)
				passTheCameraTempFile();
		}
	}
}
