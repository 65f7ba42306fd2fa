package com.torvitix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

public class RecentCache {

	private static RecentCache INSTANCE = null;
	public static final int MAX_ENTRIES = 10;
	private Vector<LabeledPair> entries = null;
	protected String TAG = Strings.valueOf(216, "");

	public RecentCache() {
		INSTANCE = this;
		entries = new Vector<LabeledPair>();
	}

	public static RecentCache getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new RecentCache();
		}
		return INSTANCE;
	}

	public void addEntry(LabeledPair newEntry, Context context) {
		Log.i(TAG, newEntry.toString());
		// First, delete an existing entry with the same label
		ListIterator<LabeledPair> iter = entries.listIterator();
		while (iter.hasNext()) {
			LabeledPair es = iter.next();
			if (es.getLabel().compareTo(newEntry.getLabel()) == 0) {
				iter.remove();
				break;
			}

		}
		// Add to end of list
		entries.add(newEntry);
		// If too many entries will be in list, remove
		if (entries.size() > MAX_ENTRIES) {
			int entryCount = 1;

			ListIterator<LabeledPair> iterRem = entries
					.listIterator(entries.size());
			// Go through the iterator from back to front
			// Start counting at 1 and keep only the newest 3 entries
			while (iterRem.hasPrevious()) {
				LabeledPair es = iterRem.previous();
				if (entryCount > 3) {
					if (TorviTix.debugLog)
						Log.i(TAG, Strings.valueOf(172, "") + es);
					iterRem.remove();
				}
				entryCount++;
			}
		}
		// Save current list to SharedPreferences
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		ListIterator<LabeledPair> iterEntries = entries.listIterator();
		String key = R.insert("", 102);
		int entryNumber = 0;
		while (iterEntries.hasNext()) {
			entryNumber++;
			LabeledPair es = iterEntries.next();

			editor.putString(key + entryNumber, es.toString());
		}
		// loading stops at the first missing entry: drop the one after the list
		editor.remove(key + (entryNumber + 1));
		if (TorviTix.debugLog)
			Log.i(TAG, entryNumber + R.insert("", 6));

		editor.commit();

	}

	public void loadEntries(Context context) {

		String xmlString = "";
		Log.i(TAG, Strings.valueOf(4, ""));
		// Load all entries
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		int index = 1;
		String key = Strings.valueOf(300, "");
		while (xmlString != null) {

			xmlString = sp.getString(key + index, null);
			if (TorviTix.debugLog)
				if (TorviTix.debugLog)
					Log.i(TAG, Strings.valueOf(4, "") + key + index
							+ Strings.valueOf(48, "") + xmlString);
			if (xmlString != null) {

				int splitPos = xmlString.indexOf("");
				if (splitPos != -1) {
					String label = (String) xmlString.substring(0, splitPos);
					String value = "";
					if ((splitPos + 2) < xmlString.length())
						value = (String) xmlString.substring(splitPos + 2,
								xmlString.length());
					if (TorviTix.debugLog)
						Log.i(TAG, R.insert("", 105) + label
								+ R.insert("", 288) + xmlString);
					LabeledPair lp = new LabeledPair(label, value);
					entries.add(lp);
				}
			}
			index++;
			// Load at most MAX_ENTRIES entries
			if (index > MAX_ENTRIES)
				break;
		}

	}

	/**
	 * 
	 * @return the entries as text, newest first, or null if there are none
	 */
	public CharSequence[] getLabels() {

		if (entries == null || entries.isEmpty())
			return null;
		CharSequence[] entriesArray;
		ListIterator<LabeledPair> li = entries.listIterator(entries.size());
		List<String> slist = new ArrayList<String>();
		while (li.hasPrevious()) {
			LabeledPair station = li.previous();
			slist.add(station.toString());
		}
		entriesArray = (CharSequence[]) slist.toArray(new CharSequence[slist
				.size()]);

		return entriesArray;
	}
}
