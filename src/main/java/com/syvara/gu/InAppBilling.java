package com.syvara.gu;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * Play Store in-app billing (v3): the products of productSKUs that the
 * user bought remove the ads.
 */
public class InAppBilling {

	public static ArrayList<String> productSKUs;

	private Activity mActivity;
	private boolean mBound;
	private volatile IInAppBillingService mService;

	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	public InAppBilling(Activity activity) {
		mActivity = activity;
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		mBound = activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Asks the billing service for the products this user owns and
	 * hands each to piap, which takes those of productSKUs.
	 */
	public void getProducts() {
		if (mService == null)
			return;
		try {
			Bundle owned = mService.getPurchases(3, mActivity.getPackageName(), "inapp", null);
			if (owned.getInt("RESPONSE_CODE") != 0)
				return;
			ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < purchases.size(); i++)
				piap(purchases.get(i), signatures.get(i));
		} catch (Exception e) {
			Log.d("iab", "getPurchases failed: " + e.getLocalizedMessage());
		}
	}

	/**
	 * A purchased product of productSKUs leaves the "lc" marker file
	 * and removes the banner.
	 */
	public static void piap(String purchaseData, String signature) {
		try {
			JSONObject purchase = new JSONObject(purchaseData);
			if (purchase.optInt("purchaseState", 0) != 0 || !productSKUs.contains(purchase.getString("productId")))
				return;
			MainGUActivity activity = AppInfo.mainActivity;
			new File(activity.getFilesDir(), "lc").createNewFile();
			activity.setad(false);
		} catch (Exception e) {
			Log.d("iab", "purchase not handled: " + e.getLocalizedMessage());
		}
	}

	public void close() {
		if (mBound)
			mActivity.unbindService(mServiceConn);
		mBound = false;
	}
}
