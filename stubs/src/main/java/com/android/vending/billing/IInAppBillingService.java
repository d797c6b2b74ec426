/*
 * Stand-in for the Play Store's in-app billing service (v3), with only
 * what InAppBilling calls. Stub is the service itself: it answers unpaid
 * (the user owns nothing); only a test's own call to addPurchase gives
 * it a purchase. asInterface hands back a Stub bound in this process;
 * there is no Play Store to reach beyond it.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		private final ArrayList<String> purchases = new ArrayList<String>();
		private final ArrayList<String> signatures = new ArrayList<String>();

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
		}

		/** Gives the user a purchase: its INAPP_PURCHASE_DATA and signature. */
		public synchronized void addPurchase(String purchaseData, String signature) {
			purchases.add(purchaseData);
			signatures.add(signature);
		}

		@Override
		public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle owned = new Bundle();
			owned.putInt("RESPONSE_CODE", 0);
			boolean inapp = "inapp".equals(type);
			owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(inapp ? purchases : new ArrayList<String>()));
			owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(inapp ? signatures : new ArrayList<String>()));
			return owned;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
