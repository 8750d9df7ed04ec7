package com.brilabex.drive;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

/**
 * Reads the phone's contacts for the engine, one "name,number" entry at a time.
 */
public class ContactsReader {

	private Context m_context;
	private Cursor m_cursor = null;

	public ContactsReader(Context context) {
		m_context = context;
	}

	/**
	 * Queries the contacts anew and places the reading before the first entry. Returns false
	 * when no cursor can be had, for example with no provider or no permission.
	 */
	public boolean Reset() {
		if (m_cursor != null) {
			m_cursor.close();
			m_cursor = null;
		}
		try {
			m_cursor = m_context.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] {
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER },
					null, null, null);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return m_cursor != null;
	}

	public int GetCount() {
		if (m_cursor == null)
			Reset();
		return m_cursor != null ? m_cursor.getCount() : 0;
	}

	/**
	 * Returns the next entry as "name,number", or null after the last one.
	 */
	public String ReadNext() {
		if (m_cursor == null || !m_cursor.moveToNext())
			return null;
		return m_cursor.getString(0) + "," + m_cursor.getString(1);
	}
}
