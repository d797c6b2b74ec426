/*
 * Hosts a native OpenGL ES 2 renderer in an Android activity and gives the native side UI services
 * it can call back into. The static initializer loads the native libraries. onCreate starts the
 * native layer, then builds a vertical LinearLayout around a RelativeLayout that holds the GL
 * surface; a banner ad can be inserted into or removed from that outer layout. Proxy web and text
 * views are created, moved and deleted by posting ProxyViewManipulator runnables to the UI thread,
 * keyed by integer IDs that are returned at once and kept in the static proxyViews map. Lifecycle
 * changes, keyboard height and text field sizes go to native code through the GL thread's event
 * queue or the static key event list, and gallery and camera results are handed to Pictures.
 */
package com.syvara.gu;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.tjeannin.apprate.AppRate;

import java.util.Map;
import java.util.TreeMap;

public class MainGUActivity extends Activity {

    /**
     * Created in onCreate before the OpenGL ES 2 check and passed to startNDK; the keyboard
     * methods use it as the input target and window token source.
     */
    protected WrapperSurfaceView guSurfaceView;
    protected RelativeLayout guRelativeLayout;
    protected LinearLayout mainLayout;
    protected AdView adView;
    protected static Map<Integer, View> proxyViews; //needs guarding if not only one thread mutating
    /**
     * Starts at 1 and is never reset, so IDs keep rising across activity re-creations; -1 is
     * reserved to mean "allocate a new ID".
     */
    private static int nextProxyViewID = 1;
    protected InterstitialAd interstitial = null;


    /**
     * Works on the UI thread. mainLayout has one child (the GL container) without a banner and two
     * with one, so the child-count checks make repeated calls with the same flag do nothing.
     */
    protected void setad(boolean showAd) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (showAd && mainLayout.getChildCount()==1) {
                    // While a banner is shown the screen is locked to portrait; removing it
                    // returns orientation control to the sensor.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    adView = new AdView(MainGUActivity.this);
                    adView.setAdSize(AdSize.SMART_BANNER);
                    adView.setAdUnitId(MainGUActivity.BANNER_AD_UNIT_ID);
                    // With adViewLayoutIndex at 0 the banner sits above the GL container, which
                    // takes the remaining height.
                    mainLayout.addView(adView,adViewLayoutIndex);
                    // Requests from the emulator and from the listed device IDs receive test ads
                    // rather than live ones.
                    AdRequest adRequest = new AdRequest.Builder()
                            .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                            .addTestDevice("A246F8B19C0E5D3F897D9A8EB3B3E59A")
                            .addTestDevice("5A3BACAF58B0C150094B82C2A27D7BF1")
                            .addTestDevice("26F1E2330CC1C2F7AF25EF4FEEE13365")
                            .addTestDevice("4BFB261AD956C4E43C222ECFD048223F")
                            .addTestDevice("22F8C6325DFC438FE4405F64E73063CD")
                            .addTestDevice("16B1F7EFFE38FDDC26F16693CD4A6DBE")

                            .addTestDevice("76A25C6C8013546C136C53F8D48229B3")
                            .build();
                    adView.loadAd(adRequest);
                }
                if (!showAd && mainLayout.getChildCount()==2) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    mainLayout.removeViewAt(adViewLayoutIndex);
                }
            }
        }) ;
    }
    
    public static native int startNDK(Activity mainActivity, View nativeGLView, float screenWidth, float density);
    public static native void activityStarted();
    public static native void activityStopped();

    public static native void editTextSizeChanged(int viewid, int w, int h);

    /**
     * Only logs when the surface view is missing; nothing is paused on the native side here.
     */
    public void onPause() {
        if (guSurfaceView == null) {
            Log.d("glsupport","surfaceview is null");
        }

        super.onPause();
    }

    public void onStart() {
        Log.d("actv", "activity onStart");

        // activityStarted runs on the GL thread, and the follow-up setNeedsRender asks for a frame
        // after the activity becomes visible again.
        if (guSurfaceView != null && GUSurfaceView.theThread != null)
            GUSurfaceView.theThread.queueGLEvent(new Runnable() {
                @Override
                public void run() {
                    activityStarted();

                    GUSurfaceView.theThread.setNeedsRender();
                }
            });

        super.onStart();
    }

    public void onStop() {
        Log.d("actv", "activity onStop");

        // activityStopped is queued with queueEvent, not queueGLEvent as in onStart, and requests
        // no render.
        if (guSurfaceView != null && GUSurfaceView.theThread != null)
            GUSurfaceView.theThread.queueEvent(new Runnable() {
                @Override
                public void run() {
                    activityStopped();
                }
            });

        super.onStop();
    }


    public void onDestroy() {
        // Clearing AppInfo.mainActivity drops the static reference to this activity once it is
        // destroyed.
        GUNativeViews.activityDestroyed();
        AppInfo.mainActivity = null;
        super.onDestroy();
    }

    protected InAppBilling iab;
    protected static String BANNER_AD_UNIT_ID,INTERSTITIAL_AD_UNIT_ID;
    protected int adViewLayoutIndex = 0;

    static {
        // The shared C++ runtime is loaded before the wrapper library that is linked against it.
        System.loadLibrary("c++_shared");
        System.loadLibrary("glndkwrapper");
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so AppInfo already points at this activity during the rest of
        // creation.
        AppInfo.mainActivity = this;

        super.onCreate(savedInstanceState);

        // The rating prompt appears only after at least 5 days and 10 launches, and not after a
        // crash.
        new AppRate(this).setMinDaysUntilPrompt(5).setMinLaunchesUntilPrompt(10).setShowIfAppHasCrashed(false).init();

        Pictures.mainActivity = this;
        adView = null;

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Each creation starts with an empty ID-to-view map, although the ID counter carries on.
        proxyViews = new TreeMap<>();
        guSurfaceView = new WrapperSurfaceView(this);

        DisplayMetrics metrics;
        Display display = getWindowManager().getDefaultDisplay();
        Point androidDisplaySize = new Point();
        display.getSize(androidDisplaySize);
        metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // The screen width argument is the shorter display side in dp. For example, 1080 by 1920
        // px at density 3.0 gives 1080 / 3.0 = 360.
        startNDK(this, guSurfaceView, Math.min(androidDisplaySize.x,androidDisplaySize.y)/metrics.density, metrics.density);
        Log.d("glsupport","start NDK ran");

        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 is OpenGL ES
        // 2.0.
        final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

        if (supportsEs2) {

            mainLayout = new LinearLayout(this);
            mainLayout.setOrientation(LinearLayout.VERTICAL);

            guRelativeLayout = new RelativeLayout(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.leftMargin = 0;
            params.topMargin = 0;
            guRelativeLayout.addView(guSurfaceView, params);
            // Zero height with weight 1 makes the GL container take all vertical space not used by
            // a banner.
            LinearLayout.LayoutParams sfvp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            sfvp.weight=1;
            mainLayout.addView(guRelativeLayout, sfvp);


            // Views left in the previous activity's root layout are removed before this layout
            // takes its place in AppInfo.
            if (AppInfo.rootRelativeLayout!=null)
                AppInfo.rootRelativeLayout.removeAllViews();
            AppInfo.rootRelativeLayout = guRelativeLayout;

            setContentView(mainLayout);

            // Starts empty, so the first global layout always counts as a change and reports an
            // initial keyboard height.
            lastVisibleRect = new Rect();
            final View activityRootView = mainLayout;
            // Report on-screen keyboard height changes (in dp) to the native side
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect rectReadOnly = new Rect();

                        activityRootView.getRootView().getWindowVisibleDisplayFrame(rectReadOnly);
                        // Reports only when the visible frame's size changes, not on every layout
                        // pass.
                        if (rectReadOnly.height() != lastVisibleRect.height() || rectReadOnly.width() != lastVisibleRect.width()) {
                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                            // tallestSeen keeps the largest root view height observed and serves
                            // as the height with no keyboard.
                            if (activityRootView.getHeight() > tallestSeen)
                                tallestSeen = activityRootView.getHeight();
                            // For example, tallestSeen 1800 px, a visible frame 1000 px tall and
                            // density 2.5 give (1800 - 1000) / 2.5 = 320 dp.
                            int keyboardHeight = (int) ((tallestSeen - (rectReadOnly.bottom - rectReadOnly.top)) / displayMetrics.density);
                            // Char and key codes of -1 mark this entry as a keyboard visibility
                            // change rather than a key press; it goes on the static queue shared
                            // with the surface view.
                            GUSurfaceView.keyEvent e = guSurfaceView.new keyEvent();
                            e.charCode = -1;
                            e.keyCode = -1;
                            e.keyboardVisibilityChange = keyboardHeight;
                            GUSurfaceView.keyEvents.add(e);
                            // Continuous render mode keeps the GL thread drawing frames after the
                            // event is queued.
                            guSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                            lastVisibleRect = rectReadOnly;
                        }
                    }
                });


            // Called only on the OpenGL ES 2 path, once the layout is in place.
            GUNativeViews.activityCreated();
        } else {
            // Without OpenGL ES 2 no content view is set, mainLayout and guRelativeLayout stay
            // null and GUNativeViews.activityCreated is not called.
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.",
                    Toast.LENGTH_LONG).show();
            return;
        }
    }
    /**
     * Largest root view height seen so far, in pixels, used as the keyboard-free reference.
     */
    private int tallestSeen = 0;

    /**
     * Last visible frame reported, compared on each global layout to detect size changes.
     */
    protected Rect lastVisibleRect;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Gallery picks are decoded here; a null result intent is ignored.
        if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK) {
            if (data == null) return;
            try {
                    Uri pathUri = data.getData();
                    Bitmap photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), pathUri);
                    int rotation = 0;
                    if (photo!=null) {

                        String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
                        // The media store's orientation column gives rotation in degrees. It stays
                        // 0 when the cursor is empty or the column is absent.
                        Cursor cur = this.getContentResolver().query(pathUri, orientationColumn, null, null, null);
                        if (cur != null && cur.moveToFirst() && cur.getColumnIndex(orientationColumn[0]) >= 0)
                        rotation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
                        // A rotation such as 90 produces a new bitmap with width and height
                        // swapped, using filtering, before it is passed on.
                        if (rotation != 0) {
                            Matrix matrix = new Matrix();
                            matrix.preRotate(rotation);
                            photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
                        }

                        Pictures.passBitmap(photo, (requestCode == TAKE_CAMERA_PICTURE) ? 1 : 0, "");
                    }

            } catch (Exception e) {
                System.out.println("error while handling camera result");
                if (e.getLocalizedMessage() != null)
                    System.out.println(e.getLocalizedMessage());
            }
        }
        // Successful camera captures go to Pictures together with the result intent and a true
        // flag.
        if ((requestCode == TAKE_CAMERA_PICTURE)  && resultCode == RESULT_OK) {
            Pictures.onActivityPictureResult(data, this, true);
        }

    }

    /**
     * Request codes that link onActivityResult to the picture intents; they must stay distinct
     * from any other request codes this activity uses.
     */
    public static final int SELECT_PICTURE = 94125;
    public static final int TAKE_CAMERA_PICTURE = 94126;


    /**
     * A name without an http or https scheme is treated as a page in the app's assets, so "help"
     * loads help.html from there.
     */
    public int newProxyWebView(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "file:///android_asset/"+url+".html";
        ProxyViewManipulator pvm = new ProxyViewManipulator(-1,0,0,0,0,ProxyViewManipulator.CREATE_WEB);
        pvm.url = url;
        // The ID is allocated in the constructor on the calling thread, so it can be returned
        // before the view exists on the UI thread.
        int res = pvm.vid;
        runOnUiThread(pvm);
        return res;
    }


    public int newProxyTextFieldView(String content, boolean ml) {
        // ml selects a multi-line field; otherwise the field is single-line.
        ProxyViewManipulator pvm = new ProxyViewManipulator(-1,0,0,0,0,ml ? ProxyViewManipulator.CREATE_TEXT : ProxyViewManipulator.CREATE_TEXT_SINGLELINE);
        pvm.initContent = content;
        int res = pvm.vid;
        runOnUiThread(pvm);
        Log.d("glsupport", "new textfield :"+Integer.toString(res) + " ml:" + ((ml) ? "Y" : "N"));
        return res;
    }

    public void setFrameOfProxyView(int viewid, float x, float y, float w, float h) {
        Log.d("glsupport", "setFrameofproxyview: x:"+Float.toString(x)+" y:"+Float.toString(y)+ " w:"+Float.toString(w)+" h:"+Float.toString(h)+" vid:"+Integer.toString(viewid));
        float dp = getResources().getDisplayMetrics().density;
        // Frame values arrive in dp and are converted to pixels with truncation; x of 10.7 dp at
        // density 2 becomes 21 px.
        ProxyViewManipulator pvm = new ProxyViewManipulator(viewid,(int)(x*dp),(int)(y*dp),(int)(w*dp),(int)(h*dp),ProxyViewManipulator.MOVE);
        runOnUiThread(pvm);
    }

    public void removeProxyView(int viewid) {
        // Deleting an ID that is not in proxyViews does nothing when the runnable runs.
        ProxyViewManipulator pvm = new ProxyViewManipulator(viewid,0,0,0,0,ProxyViewManipulator.DELETE);
        runOnUiThread(pvm);
    }

    public void openBrowserForURL(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://"))
           url = "http://"+url;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Uses the GL surface's window token; the result is always 0.
     */
    public int hideKeyboard() {
        Log.d("glsupport", "hiding kb");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(guSurfaceView.getWindowToken(), 0);
        return 0;
    }

    /**
     * Asks the input method to show the keyboard for the GL surface; the result is always 0.
     */
    public int showKeyboard() {
        Log.d("glsupport", "showing kb");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(guSurfaceView, 0);
        return 0;
    }

    /**
     * Each instance carries one request, and m selects what run does. Fields that the chosen
     * action does not use stay at their constructor values.
     */
    private class ProxyViewManipulator implements Runnable {
        public static final int CREATE_WEB = 1;
        public static final int CREATE_TEXT = 2;
        public static final int CREATE_TEXT_SINGLELINE = 3;
        public static final int MOVE = 4;
        public static final int DELETE = 5;
        int m,x,y,w,h,vid;
        String url;
        String initContent;

        ProxyViewManipulator(int viewID, int xi, int yi, int wi, int hi, int msg) {
            vid = viewID;
            // Passing -1 takes the next ID from the shared counter; any other value addresses an
            // existing proxy view.
            if (viewID==-1) {
                vid = nextProxyViewID;
                nextProxyViewID++;
            }
            x= xi;
            y = yi;
            w = wi;
            h = hi;
            m = msg;
        }

        @Override
        public void run() {
            if (m == ProxyViewManipulator.CREATE_WEB) {
                WebView wv = new WebView(MainGUActivity.this);
                wv.setWebViewClient(new WebViewClient());
                wv.setWebChromeClient(new WebChromeClient());
                wv.getSettings().setJavaScriptEnabled(true);

                // A new web view starts as wide as the GL container and 150 px tall, 20 px from
                // the left and 40 px from the top, until a MOVE gives it a frame.
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(guRelativeLayout.getWidth(), 150);
                rlp.leftMargin = 20;
                rlp.topMargin = 40;
                guRelativeLayout.addView(wv, rlp);
                wv.loadUrl(url);
                proxyViews.put(vid, wv);
            }
            if ((m == ProxyViewManipulator.CREATE_TEXT) || (m==ProxyViewManipulator.CREATE_TEXT_SINGLELINE)) {

                EditText et = new EditText(MainGUActivity.this);
                et.setText(initContent);
                if (m==ProxyViewManipulator.CREATE_TEXT_SINGLELINE) {
                    et.setSingleLine();
                }
                et.setBackgroundColor(Color.GREEN);
                // The text field starts 0 px wide; its layout listener ignores such zero-width
                // layouts.
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(0, 150);
                rlp.leftMargin = 20;
                rlp.topMargin = 40;
                guRelativeLayout.addView(et, rlp);
                proxyViews.put(vid, et);

                // Reports the field's laid-out size in dp to native code on the GL thread, tagged
                // with its proxy view ID.
                class TextEditLayoutListener implements View.OnLayoutChangeListener {
                    public View editTextView;
                    public int proxyViewID;

                    @Override
                    public void onLayoutChange(View v,int left, int top, int right, int bottom,int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        editTextView = v;
                        // Skips all-zero bounds and widths of 1 px or less, such as the initial
                        // 0-width layout.
                        if ((left != 0 || top != 0 || right != 0 || bottom != 0) && right-left>1) {
                            Log.d("glsupport", "nativetext javalistener: " + Integer.toString(left) + " " + Integer.toString(top) + " " + Integer.toString(right) + " " + Integer.toString(bottom));
                            if (guSurfaceView!=null && GUSurfaceView.theThread != null)  {
                                GUSurfaceView.theThread.queueEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        float dp = getResources().getDisplayMetrics().density;
                                        // Pixel size is converted to dp; a field 300 by 90 px at
                                        // density 3 is reported as 100 by 30.
                                        editTextSizeChanged(proxyViewID, (int)((right-left)/dp), (int)((bottom-top)/dp));
                                    }
                                });
                            }
                        }
                    }
                }

                TextEditLayoutListener layoutListener = new TextEditLayoutListener();
                layoutListener.proxyViewID = vid;
                et.addOnLayoutChangeListener(layoutListener);
            }
            // Replaces the view's layout params with the given pixel frame; the right margin is
            // the view's current width minus (x + w).
            if (m==ProxyViewManipulator.MOVE) {
                View v = proxyViews.get(vid);
                if (v!=null) {
                    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(w,h);
                    rlp.leftMargin = x;
                    rlp.topMargin = y;
                    rlp.rightMargin = v.getWidth() - (x+w);
                    guRelativeLayout.updateViewLayout(v,rlp);
                    Log.d("glsupport","updatedViewLayout: w:"+Float.toString(rlp.width)+" h:" + Float.toString(rlp.height) + " vid:"+Integer.toString(vid));
                }
            }
            // Removes the view from the layout and from the map, so its ID no longer resolves.
            if (m==ProxyViewManipulator.DELETE) {
                View v = proxyViews.get(vid);
                if (v!=null) {
                    guRelativeLayout.removeView(v);
                    proxyViews.remove(vid);
                }
            }

        }
    }

    /**
     * Shows an interstitial if one has loaded and then starts loading the next one.
     */
    public  void showInterstitial() {
        final ShowInterstitialAdRunnable adRunnable = new ShowInterstitialAdRunnable();
        adRunnable.loadOnly = false;
        runOnUiThread(adRunnable);
    }
    /**
     * Acts only before any interstitial exists; after that, each showInterstitial call starts the
     * next load.
     */
    public void loadInterstitial() {
        if (interstitial==null) {
            ShowInterstitialAdRunnable adRunnable = new ShowInterstitialAdRunnable();
            adRunnable.loadOnly = true;
            runOnUiThread(adRunnable);
        }
    }

    private class ShowInterstitialAdRunnable implements Runnable {
        boolean loadOnly;

        @Override
        public void run() {
            // When a loaded ad is shown, the instance is still replaced by a new one below, so
            // each show is followed by a fresh load.
            if (!loadOnly && interstitial != null && interstitial.isLoaded())
                interstitial.show();
            // AppInfo.mainActivity supplies the context and is the activity set in onCreate.
            interstitial = new InterstitialAd(AppInfo.mainActivity);
            interstitial.setAdUnitId(INTERSTITIAL_AD_UNIT_ID);
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("A246F8B19C0E5D3F897D9A8EB3B3E59A")
                    .addTestDevice("5A3BACAF58B0C150094B82C2A27D7BF1")
                    .addTestDevice("26F1E2330CC1C2F7AF25EF4FEEE13365")
                    .addTestDevice("4BFB261AD956C4E43C222ECFD048223F")
                    .addTestDevice("22F8C6325DFC438FE4405F64E73063CD")
                    .addTestDevice("16B1F7EFFE38FDDC26F16693CD4A6DBE")
                    .build();
            interstitial.loadAd(adRequest);
        }
    }

    /**
     * Tries the store app's market scheme first and, if no activity handles it, opens the web
     * details page instead.
     */
    public void gotoPlayStore(String appPackageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }

    }

    /**
     * Returns the package's versionName, or "-" if the lookup throws.
     */
    public String appVersionStr() {
        String verNum = "-";
        final PackageManager pm = this.getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(getPackageName(), 0);
            verNum = pInfo.versionName;
        } catch (Exception e) {
        }
        return verNum;
    }

}
