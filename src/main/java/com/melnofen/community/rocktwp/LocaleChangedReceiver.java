package com.melnofen.community.rocktwp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// The system's locale change starts the service that drops what was saved in the old language.
public class LocaleChangedReceiver extends BroadcastReceiver {
	@Override public void onReceive(Context context, Intent intent) {
		// The work runs in LocaleUpdateService, not in this short-lived receiver.
		context.startService(new Intent(context, LocaleUpdateService.class));
	}
}
