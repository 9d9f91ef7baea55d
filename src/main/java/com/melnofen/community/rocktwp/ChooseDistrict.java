/*
 * Asks for a district address and stores it as the virtual host that API and sign-in addresses are
 * built from. It then restarts the app at the splash screen.
 */
package com.melnofen.community.rocktwp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import net.parentlink.common.PLActivity;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;

public class ChooseDistrict extends PLActivity {
	@Override protected String getAnalyticsViewTitle() {
		return "Choose District";
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_district);
	}

	// The continue button's click: the address becomes the virtual host and the app starts over.
	public void chooseDistrict(View v) {
		// The text is trimmed, so surrounding spaces never reach the stored host.
		final String address = ((EditText) findViewById(R.id.district)).getText().toString().trim();
		if (!PLUtil.validateString(address)) {
			PLUtil.getAlertDialogBuilder(this).setTitle(R.string.error).setMessage(R.string.enter_district).setNeutralButton(R.string.ok, null).show();
			return;
		}
		SettingsManager.setString(Setting.VirtualHost, address);
		startActivity(new Intent(this, SplashScreen.class));
		// Finishing removes this screen, so going back from the splash screen does not return
		// here.
		finish();
	}
}
