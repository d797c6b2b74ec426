/*
 * Runs HTTP requests on background threads and hands each response to native code through
 * passDownloadedResult, tagged with the caller's request id. Callers first register form fields
 * and file paths for an id in two static maps with setPostValue and setPostFile, then call
 * startPost. startPost copies the maps for that id into a worker, so the fields must be set before
 * it. A request with no fields and no files is sent as a GET. Fields alone become a URL-encoded
 * form, and any file turns the body into multipart/form-data. Any exception is reported with
 * status 399 and an empty array.
 */
package com.syvara.gu;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Network {

	static {
		// Runs when the class is first initialised, so the library behind passDownloadedResult is
		// loaded before any native call is made.
		System.loadLibrary("glndkwrapper");
	}
	/**
	 * postParams and postFiles stay null on this path, so run() sends no body and the connection
	 * keeps its default GET method.
	 */
	public static void startDownload(String url, int dlid) {
		DownloadThread dt = new DownloadThread();
		dt.urlStr = url;
		dt.dlid = dlid;
		dt.start();
	}
	/**
	 * Form fields waiting to be sent, keyed by request id and then by field name; the map is
	 * created on first use.
	 */
	static Map<Integer,Map<String,String>> postValues = null;
	/**
	 * A repeated key for the same dlid replaces the earlier value.
	 */
	static void setPostValue (String key,String value,int dlid) {
		if (postValues==null)
			postValues = new HashMap<Integer,Map<String,String>>();
		if (!postValues.containsKey(dlid))
			postValues.put(dlid,new HashMap<String,String>());
		postValues.get(dlid).put(key,value);
	}
	/**
	 * Maps request id to a map from form field name to local file path; setPostFile fills it and
	 * startPost reads it.
	 */
	static Map<Integer,Map<String,String>> filePaths = null;
	static void setPostFile (String key,String value,int dlid) {
		if (filePaths==null)
			filePaths = new HashMap<Integer,Map<String,String>>();
		if (!filePaths.containsKey(dlid))
			filePaths.put(dlid,new HashMap<String,String>());
		filePaths.get(dlid).put(key,value);
	}
	/**
	 * If nothing was registered for dlid, both maps stay null and the request goes out as a GET.
	 * The maps are handed over by reference and stay registered under dlid.
	 */
	static void startPost(String url,int dlid) {
		DownloadThread dt = new DownloadThread();
		dt.urlStr=url;
		dt.dlid=dlid;
		if (postValues != null)
			dt.postParams = postValues.get(dlid);
		if (filePaths != null)
			dt.postFiles = filePaths.get(dlid);
		dt.start();
	}
	
	/**
	 * Carries out one request; the creator sets the public fields before calling start().
	 */
	private static class DownloadThread extends Thread {
		public String urlStr;
		public int dlid;
		public Map<String,String> postParams;
		public Map<String,String> postFiles;
		/**
		 * Holds the response body, or an empty array on failure; this same array is passed to
		 * native code.
		 */
		byte[] downloadedData;

		static final String twoHyphens = "--";
		static final String crlf = "\r\n";

		@Override
		public void run() {
			try {
				// The boundary is a fixed prefix plus the current time in hex, so a clock value of
				// 255 ms ends it with "ff".
				final String boundary = "xxfvibfsklndvh" + Long.toHexString(System.currentTimeMillis());
				URL url = new URL(urlStr);
				HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
				httpUrlConnection.setUseCaches(false);
				// A body is sent only when there is at least one field or file, and any file
				// forces multipart encoding.
				boolean hasFilesToPost = postFiles!=null && postFiles.size()>0;
				boolean isPost = (postParams!=null && postParams.size()>0) || hasFilesToPost;
				if (isPost) {
					// setDoOutput has to come before getOutputStream, or the connection will not
					// accept a body.
					httpUrlConnection.setDoOutput(true);
					httpUrlConnection.setRequestMethod("POST");
				}
				httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
				httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
				if (isPost) {
					if (!hasFilesToPost) {
						httpUrlConnection.setRequestProperty(
								"Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

						// Joins URL-encoded key=value pairs with '&'; for example {a:"x y", b:"1"}
						// gives "a=x+y&b=1", though the pair order follows the HashMap.
						String postString = "";
						for (String key : postParams.keySet()) {
							if (postString.length() > 0)
								postString += "&";
							postString += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(postParams.get(key), "UTF-8");
						}
						httpUrlConnection.getOutputStream().write(postString.getBytes("UTF-8"));
					}
					else {
						// The boundary in this header must match the separator lines written
						// below, or the server cannot split the parts.
						httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
						DataOutputStream request = new DataOutputStream(
								httpUrlConnection.getOutputStream());
						if (postParams != null)
						for (String key : postParams.keySet()) {
							// Each text part is "--boundary", a Content-Disposition naming the
							// field, a content type, a blank line, the UTF-8 value and a CRLF.
							request.writeBytes(twoHyphens + boundary + crlf);
							request.writeBytes("Content-Disposition: form-data; name=\"" +
									key + "\"" + crlf);
							request.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n");
							request.writeBytes(crlf);
							request.write(postParams.get(key).getBytes("UTF-8"));
							request.writeBytes(crlf);
						}
						request.flush();
						// Each file is streamed in 4096-byte reads, so it is never loaded whole
						// into memory; the filename sent is the field key, not the file's own
						// name.
						for (String key : postFiles.keySet()) {
							File f = new File(postFiles.get(key));
							if (f != null) {
								request.writeBytes(twoHyphens + boundary + crlf);
								request.writeBytes("Content-Disposition: form-data; name=\"" +
										key + "\";filename=\"" +
										key + "\"" + crlf);
								request.writeBytes("Content-Type: application/octet-stream\r\n");
								request.writeBytes("Content-Transfer-Encoding: binary\r\n");
								request.writeBytes(crlf);
								FileInputStream fis = new FileInputStream(f);
								byte[] tbuffer = new byte[4096];
								int l;
								while ((l = fis.read(tbuffer)) > 0) {
									request.write(tbuffer, 0, l);
								}
								request.flush();
								request.writeBytes(crlf);
								fis.close();
							}
						}
						// The trailing "--" after the boundary marks the end of the multipart
						// body.
						request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
					}
				}
				// Reading the response is what completes the request; HttpURLConnection throws on
				// many error statuses here, which leads to the 399 path below.
				InputStream response = httpUrlConnection.getInputStream();
				int rc = httpUrlConnection.getResponseCode();
				if (rc != HttpURLConnection.HTTP_OK) {
					downloadedData = new byte[0];
					passDownloadedResult(downloadedData, dlid, rc);
				}
				// Collects the whole body in memory in reads of up to 1024 bytes until end of
				// stream.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int bytesRead = 0;
				while ((bytesRead = response.read(buffer)) != -1)
					baos.write(buffer, 0, bytesRead);
				downloadedData = baos.toByteArray();
				passDownloadedResult(downloadedData, dlid, HttpURLConnection.HTTP_OK);

				//for wakeup main loop
				if (GUSurfaceView.theThread != null) {
					// notifyAll must be called while holding the object's monitor, or it throws
					// IllegalMonitorStateException.
					synchronized (GUSurfaceView.theThread) {
						GUSurfaceView.theThread.notifyAll();
					}
				}
			} catch (Exception e) {
				// Bad URLs, I/O errors and missing files all still produce a callback, so native
				// code is never left waiting on this dlid.
				downloadedData = new byte[0];
				passDownloadedResult(downloadedData, dlid, 399);
				Log.d("glsupport", "bgdownload exception : "+e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Runs the same request logic inside AsyncTask.doInBackground and ignores its arguments,
	 * reading the public fields instead. Unlike DownloadThread, it wakes the render thread before
	 * passing the result.
	 */
	private static class DownloadTask extends AsyncTask<String, Integer, String> {
		public String urlStr;
		public int dlid;
		public Map<String,String> postParams;
		public Map<String,String> postFiles;
		byte[] downloadedData;
		
		static final String twoHyphens = "--";
		static final String crlf = "\r\n";

		@Override
		protected String doInBackground(String... sUrl) {
			try {
				final String boundary = "xxfvibfsklndvh" + Long.toHexString(System.currentTimeMillis());
				URL url = new URL(urlStr);
				HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
				httpUrlConnection.setUseCaches(false);
				boolean hasFilesToPost = postFiles!=null && postFiles.size()>0;
				boolean isPost = (postParams!=null && postParams.size()>0) || hasFilesToPost;
				if (isPost) {
					httpUrlConnection.setDoOutput(true);
					httpUrlConnection.setRequestMethod("POST");
				}
				httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
				httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
				if (isPost) {
					if (!hasFilesToPost) {
						httpUrlConnection.setRequestProperty(
								"Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

						String postString = "";
						for (String key : postParams.keySet()) {
							if (postString.length() > 0)
								postString += "&";
							postString += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(postParams.get(key), "UTF-8");
						}
						httpUrlConnection.getOutputStream().write(postString.getBytes("UTF-8"));
					}
					else {
						httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
						DataOutputStream request = new DataOutputStream(
								httpUrlConnection.getOutputStream());
						if (postParams != null)
						for (String key : postParams.keySet()) {
							request.writeBytes(twoHyphens + boundary + crlf);
							request.writeBytes("Content-Disposition: form-data; name=\"" +
									key + "\"" + crlf);
							request.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n");
							request.writeBytes(crlf);
							request.write(postParams.get(key).getBytes("UTF-8"));
							request.writeBytes(crlf);
						}
						request.flush();
						for (String key : postFiles.keySet()) {
							File f = new File(postFiles.get(key));
							if (f != null) {
								request.writeBytes(twoHyphens + boundary + crlf);
								request.writeBytes("Content-Disposition: form-data; name=\"" +
										key + "\";filename=\"" +
										key + "\"" + crlf);
								request.writeBytes("Content-Type: application/octet-stream\r\n");
								request.writeBytes("Content-Transfer-Encoding: binary\r\n");
								request.writeBytes(crlf);
								FileInputStream fis = new FileInputStream(f);
								byte[] tbuffer = new byte[4096];
								int l;
								while ((l = fis.read(tbuffer)) > 0) {
									request.write(tbuffer, 0, l);
								}
								request.flush();
								request.writeBytes(crlf);
								fis.close();
							}
						}
						request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
					}
				}
				InputStream response = httpUrlConnection.getInputStream();
				int rc = httpUrlConnection.getResponseCode();
				if (rc != HttpURLConnection.HTTP_OK) {
					downloadedData = new byte[0];
					passDownloadedResult(downloadedData, dlid, rc);
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int bytesRead = 0;
				while ((bytesRead = response.read(buffer)) != -1)
					baos.write(buffer, 0, bytesRead);
				downloadedData = baos.toByteArray();

				//for wakeup main loop
				if (GUSurfaceView.theThread!=null)
				synchronized(GUSurfaceView.theThread) {
					GUSurfaceView.theThread.notifyAll();
				}
				passDownloadedResult(downloadedData, dlid, HttpURLConnection.HTTP_OK);
			} catch (Exception e) {
				downloadedData = new byte[0];
				passDownloadedResult(downloadedData, dlid, 399);
				Log.d("glsupport", "bgdownload exception : "+e.getLocalizedMessage());
			}
			return "";
		}
	}

	/**
	 * Called from the worker thread with the body, the request id and a status: 200 on success,
	 * the server's code, or 399 on an exception.
	 */
	native static void passDownloadedResult(byte[] downloadedData,int dlid,int statuscode);

}
