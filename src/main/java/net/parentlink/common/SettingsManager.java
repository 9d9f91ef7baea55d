/*
 * Reads and writes typed values in the app's default shared preferences, keyed by each Setting's
 * key. A list of integers is kept as one comma-joined string, and addRecentInteger builds a
 * capped, most-recent-first list on top of that.
 */
package net.parentlink.common;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingsManager {
	private static final int RECENT_COUNT = 5;

	/**
	 * Looked up from the application context on every call, so no preferences handle is held
	 * between calls.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(PLApplication.getContext());
	}

	public static boolean getBoolean(Setting setting, boolean defaultValue) {
		return prefs().getBoolean(setting.key, defaultValue);
	}

	public static void setBoolean(Setting setting, boolean value) {
		// apply updates memory at once and writes to disk in the background, so a following get
		// already sees the value.
		prefs().edit().putBoolean(setting.key, value).apply();
	}

	public static int getInteger(Setting setting, int defaultValue) {
		return prefs().getInt(setting.key, defaultValue);
	}

	public static void setInteger(Setting setting, int value) {
		prefs().edit().putInt(setting.key, value).apply();
	}

	public static long getLong(Setting setting, long defaultValue) {
		return prefs().getLong(setting.key, defaultValue);
	}

	public static void setLong(Setting setting, long value) {
		prefs().edit().putLong(setting.key, value).apply();
	}

	public static String getString(Setting setting, String defaultValue) {
		return prefs().getString(setting.key, defaultValue);
	}

	public static void setString(Setting setting, String value) {
		prefs().edit().putString(setting.key, value).apply();
	}

	public static List<Integer> getIntegerList(Setting setting) {
		final List<Integer> list = new ArrayList<>();
		// An unset key reads as "", which splits to no parts and gives an empty list; the list [4,
		// 9] is stored as "4,9".
		for (String s : TextUtils.split(getString(setting, ""), ",")) {
			list.add(Integer.valueOf(s));
		}
		return list;
	}

	public static void setIntegerList(Setting setting, List<Integer> list) {
		setString(setting, TextUtils.join(",", list));
	}

	// Newest first, without repeats, keeping the last few.
	public static void addRecentInteger(Setting setting, int value) {
		final List<Integer> list = getIntegerList(setting);
		// Removes by value, not by index. Example with the cap of 5: [3,7,9,1,4] plus 9 becomes
		// [9,3,7,1,4]; plus 2 becomes [2,3,7,9,1,4], cut to [2,3,7,9,1].
		list.remove(Integer.valueOf(value));
		list.add(0, value);
		setIntegerList(setting, list.subList(0, Math.min(list.size(), RECENT_COUNT)));
	}
}
