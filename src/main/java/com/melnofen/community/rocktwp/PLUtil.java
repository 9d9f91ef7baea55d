/*
 * Adds app-specific helpers to the shared PLUtil: a branding flag read from resources, and the
 * reset that happens when the user changes district.
 */
package com.melnofen.community.rocktwp;

import android.app.Activity;
import android.content.Intent;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.PLApplication;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;

public class PLUtil extends net.parentlink.common.PLUtil {
	public static boolean isBranded() {
		return PLApplication.getContext().getResources().getBoolean(R.bool.is_branded);
	}

	// Forgets the district, its data and the login, then asks for a district again.
	public static void changeDistrict(Activity activity) {
		// The host, auth token, login id, refresh times and every table are all cleared before the
		// restart, so nothing from the old district carries over.
		SettingsManager.setString(Setting.VirtualHost, null);
		setAuthToken(null);
		setLoginID(null);
		clearUpdatedTimes();
		DatabaseUtil.clearDatabase();
		// NEW_TASK with CLEAR_TASK removes every activity in the task, so going back cannot reach
		// the old district's screens.
		activity.startActivity(new Intent(activity, ChooseDistrict.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		activity.finish();
	}
}
