/*
 * Names the keys of stored preferences as typed constants that SettingsManager reads and writes.
 * The constants carry fixed keys, while fromKey wraps any string, so keys that arrive in server
 * data go through the same calls. Case matters: Data writes link flags as the link type plus
 * "_multiple", which for SPORTSCORE matches SportScoreMultiple.
 */
package net.parentlink.common;

public class Setting {
	public static final Setting SharePopupShown = new Setting("SharePopupShown"),
			SharePopupLaunchCount = new Setting("SharePopupLaunchCount"),
			LoginHelpText = new Setting("LoginHelpText"),
			GoogleLogin = new Setting("GoogleLogin"),
			FacebookLogin = new Setting("FacebookLogin"),
			ShowForgotPassword = new Setting("ShowForgotPassword"),
			HasEula = new Setting("HasEula"),
			GoogleToken = new Setting("GoogleToken"),
			Sports = new Setting("Sports"),
			SportScoreSelected = new Setting("SPORTSCORE_selected"),
			SportWebsiteSelected = new Setting("SPORTWEBSITE_selected"),
			SportScoreMultiple = new Setting("SPORTSCORE_multiple"),
			SportWebsiteMultiple = new Setting("SPORTWEBSITE_multiple"),
			VirtualHost = new Setting("VirtualHost"),
			Scheme = new Setting("Scheme"),
			AuthToken = new Setting("AuthToken"),
			LoginID = new Setting("LoginID"),
			LoginForced = new Setting("LoginForced"),
			PublicInfo = new Setting("PublicInfo"),
			OrgLabel = new Setting("OrgLabel"),
			Timezone = new Setting("Timezone"),
			GcmToken = new Setting("GcmToken"),
			AppVersion = new Setting("AppVersion");

	public final String key;

	private Setting(String key) {
		this.key = key;
	}

	/**
	 * Makes a new object on each call, so compare Settings by key, never with ==.
	 */
	public static Setting fromKey(String key) {
		return new Setting(key);
	}
}
