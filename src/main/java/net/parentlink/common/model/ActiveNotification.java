/*
 * Cancels the system notifications of one alert type and drops their rows, using the
 * ActiveNotification table's _id as the notification id.
 */
package net.parentlink.common.model;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.PLApplication;

// A notification on show, stored by its notification id and type.
public class ActiveNotification {
	public static void deleteNotificationsWithType(AlertTrigger.AlertType type) {
		final NotificationManager manager = (NotificationManager) PLApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Ids are read before the rows are deleted; in the other order there would be nothing left
		// to cancel.
		final Cursor c = DatabaseUtil.executeSelectQuery("SELECT _id FROM ActiveNotification WHERE type = ?", type.name());
		while (c.moveToNext()) {
			manager.cancel(c.getInt(0));
		}
		c.close();
		DatabaseUtil.executeBlock(db -> db.getWritableDatabase().delete("ActiveNotification", "type = ?", new String[]{type.name()}));
	}
}
