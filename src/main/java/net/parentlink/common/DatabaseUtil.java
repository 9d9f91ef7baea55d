/*
 * Wraps the Data database helper. executeBlock runs a callback against Data.get() and turns an
 * SQLException into a logged null; the inbox and update helpers build on it. executeSelectQuery
 * returns a raw cursor that its caller must close. clearDatabase deletes all rows of each table
 * listed in Data.TABLES.
 */
package net.parentlink.common;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import net.parentlink.common.model.Data;
import net.parentlink.common.model.InboxMessage;

public class DatabaseUtil {
	public interface DatabaseBlock<T> {
		T databaseTransaction(@NonNull Data db) throws SQLException;
	}

	public static <T> T executeBlock(DatabaseBlock<T> block) {
		try {
			return block.databaseTransaction(Data.get());
		} catch (SQLException e) {
			PLLog.error("Database error: " + e);
			// On failure callers receive null, so results such as getInboxMessages can be null.
			return null;
		}
	}

	public static Cursor executeSelectQuery(String query, String... args) {
		return Data.get().getReadableDatabase().rawQuery(query, args);
	}

	public static void clearDatabase() {
		final SQLiteDatabase db = Data.get().getWritableDatabase();
		for (String table : Data.TABLES) {
			db.delete(table, null, null);
		}
	}

	// Newest first: the message pager's positions follow this order.
	public static List<InboxMessage> getInboxMessages() {
		return executeBlock(db -> db.getInboxMessages().queryBuilder().orderBy("date", false).query());
	}

	public static void deleteInboxMessages(Integer... ids) {
		// The ids are passed in one call, so all of them go through a single deleteIds.
		executeBlock(db -> db.getInboxMessages().deleteIds(Arrays.asList(ids)));
	}

	@SuppressWarnings("unchecked")
	public static void update(Object row) {
		// The DAO for the row's runtime class is cast to accept Object, hence the suppressed
		// unchecked warning.
		executeBlock(db -> ((Dao<Object, ?>) db.getDao(row.getClass())).update(row));
	}
}
