/*
 * Sets up the calculator's activity on a shared GL activity base. onCreate sets static app
 * settings, turns ads on unless a marker file exists, and registers one product SKU before
 * creating the billing helper. A purchase result comes back through onActivityResult and goes to
 * InAppBilling. Lifecycle hooks pause and resume the ad view and close the helper.
 */
package com.syvara.symcalc;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Menu;
import android.view.inputmethod.InputMethodManager;

import com.syvara.gu.AppInfo;
import com.syvara.gu.GUSurfaceView;
import com.syvara.gu.InAppBilling;
import com.syvara.gu.MainGUActivity;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends MainGUActivity {

	protected void onCreate(Bundle savedInstanceState) {
		BANNER_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

        // These statics are set before super.onCreate so they are already in place when the base
        // setup runs.
        GUSurfaceView.resourcesClass = R.raw.class;
        AppInfo.AppName = "SymCalc";

		super.onCreate(savedInstanceState);

		// ads are shown until the "lc" marker file exists
		File f = new File(getFilesDir().getPath()+"/"+ "lc");
		if(!f.exists())
			setad(true);
		
		InAppBilling.productSKUs = new ArrayList<String>();
		InAppBilling.productSKUs.add("com.syvara.symcalc.fullversion");

		iab = new InAppBilling(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 1001 with an intent is handled. A missing RESPONSE_CODE defaults to 0 and
		// counts as success, but the purchase is only recorded when resultCode is also RESULT_OK.
		if (requestCode == 1001 && data != null) {
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			if (responseCode == 0) {

				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

				if (resultCode == RESULT_OK) {
					InAppBilling.piap(purchaseData, dataSignature);
					guSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
				}			
			}
		}
	}

	public void onDestroy(){
		super.onDestroy();
		if (iab != null) {
	        iab.close();
	    }
	}

	public void onStop() {
		if (adView != null)
    	  adView.pause();
		super.onStop();
	}

	public void onResume() {
		super.onResume();
		if (adView != null)
    	  adView.resume();
	}

	public int showKeyboard() {
		InputMethodManager im = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		im.showSoftInput(guSurfaceView, InputMethodManager.SHOW_FORCED);
		return 0;
	}

	public void getIAPData() {
		Runnable r = new Runnable() {
			public void run() {
				iab.getProducts();
			}
		};

		// getProducts runs off the UI thread, and each call starts a new thread.
		new Thread(r).start();
	}

}
