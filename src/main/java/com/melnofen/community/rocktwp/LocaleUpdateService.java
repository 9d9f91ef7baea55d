/*
 * Resets data that depends on the locale by clearing the database, the saved home screen file and
 * the stored update times. It then sends the local PL_LOCALE_UPDATED broadcast so listeners can
 * react.
 */
package com.melnofen.community.rocktwp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import net.parentlink.common.DatabaseUtil;

public class LocaleUpdateService extends IntentService {
    public LocaleUpdateService() {
        super("PL_LocaleUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DatabaseUtil.clearDatabase();
        deleteFile("home_screen.json");
        PLUtil.clearUpdatedTimes();

        // The broadcast is sent only after all three clears, so a listener never sees data from
        // the old locale.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("PL_LOCALE_UPDATED"));
    }
}
