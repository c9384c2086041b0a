// Stand-in for the app's bridge to the store's in-app billing service (AppState.mapSettings), which
// can't be had here. It answers unpaid: no item is owned and a purchase never goes through. Only a
// test's own call to setOwnedForTest may mark an item owned.
package com.brilalix.mapbase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;

public class BillingHelper implements ProviderBridge {

	/** Owned items and their purchase times (ms); only setOwnedForTest fills it. */
	private static HashMap<String, Long> owned = new HashMap<String, Long>();

	private SelectionListener listener;

	/** For tests only: marks the item owned from now on (or not owned again). */
	public static void setOwnedForTest(String item, boolean isOwned) {
		if (isOwned) owned.put(item, System.currentTimeMillis());
		else owned.remove(item);
	}

	public void bindService(Context context, SelectionListener listener) {
		this.listener = listener;
	}

	/** Reports the owned items to the listener, as the store does once the service is connected. */
	public void connect() {
		if (listener != null) listener.onSelectionChanged(new HashSet<String>(owned.keySet()));
	}

	public void disconnect() {
	}

	public void release() {
		listener = null;
	}

	/** Purchase time of an owned item, 0 when it is not owned. */
	public long getProviderTime(String item) {
		Long time = owned.get(item);
		return time == null ? 0L : time.longValue();
	}

	/** No store to buy from: the purchase does not go through, and the item stays not owned. */
	public void requestPermission(Activity activity, String item) {
		if (listener != null) listener.onCleared();
	}

	/** No purchase flow is ever started, so no activity result is this helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
