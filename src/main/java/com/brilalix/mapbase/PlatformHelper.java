package com.brilalix.mapbase;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.Menu;
import android.widget.HorizontalScrollView;

/**
 * Device and API dependent calls: menu refresh, device class, contact lookup.
 */
public class PlatformHelper {

	public static final PlatformHelper platform = new PlatformHelper();

	/**
	 * Rebuilds the options menu (action bar), whose items depend on the current state.
	 */
	public void refresh(Activity activity) {
		activity.invalidateOptionsMenu();
	}

	public void prepareMenu(Menu menu) {
	}

	/**
	 * Large screens; there the highlighted image is layer 1 of the transition drawables.
	 */
	public boolean isTablet() {
		int size = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Small screens, which get only the views tab on the start screen.
	 */
	public boolean isCompact() {
		int size = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size == Configuration.SCREENLAYOUT_SIZE_SMALL;
	}

	public void registerScrollView(HorizontalScrollView view) {
	}

	public String getContactMimeType() {
		return ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
	}

	public String getContactId(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
	}

	public String getContactName(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	}

	/**
	 * The formatted postal address of the contact, or "" if it has none.
	 */
	public String getContactAddress(Context context, String id) {
		String address = "";
		Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS },
				ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
				new String[] { id, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE }, null);
		if (c != null) {
			if (c.moveToFirst()) address = c.getString(0);
			c.close();
		}
		return address;
	}

}
