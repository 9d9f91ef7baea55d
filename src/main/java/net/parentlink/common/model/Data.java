/*
 * Owns the app's SQLite database: Organization and InboxMessage tables come from ORM annotations,
 * while Feed, CustomLink and ActiveNotification are plain SQL. get hands out one helper per
 * application context. resetDatabaseOnUpgrade clears stored data when the installed version code
 * differs from the saved one, and processOrgAnonInfo turns a district's info JSON into preferences
 * plus Feed and CustomLink rows, then marks the school info as updated.
 */
package net.parentlink.common.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.PLApplication;
import net.parentlink.common.PLLog;
import net.parentlink.common.PLUtil;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class Data extends OrmLiteSqliteOpenHelper {
	/**
	 * Every table onUpgrade drops; a table left out of this list is not rebuilt.
	 */
	public static final String[] TABLES = {"Organization", "InboxMessage", "Feed", "CustomLink", "ActiveNotification"};

	private static Data instance;
	private final Context context;

	private Data(Context context) {
		super(context, "parentlink.db", null, 1);
		this.context = context;
	}

	public static synchronized Data get() {
		// Rebuilt when the application context changes, so a helper tied to an earlier context is
		// not reused.
		if (instance == null || instance.context != PLApplication.getContext()) {
			instance = new Data(PLApplication.getContext());
		}
		return instance;
	}

	@Override public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Organization.class);
			TableUtils.createTable(connectionSource, InboxMessage.class);
		} catch (SQLException e) {
			// createTable throws a checked SQLException, which this override cannot pass on.
			throw new IllegalStateException(e);
		}
		// Feed and CustomLink share the four columns that replaceRows fills.
		for (String table : new String[]{"Feed", "CustomLink"}) {
			db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, type TEXT, name TEXT, url TEXT)");
		}
		db.execSQL("CREATE TABLE ActiveNotification (_id INTEGER PRIMARY KEY, type TEXT)");
	}

	@Override public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Any version change drops all stored rows before the tables are created anew.
		for (String table : TABLES) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		onCreate(db, connectionSource);
	}

	public Dao<Organization, Integer> getOrganizations() throws SQLException {
		return getDao(Organization.class);
	}

	public Dao<InboxMessage, Integer> getInboxMessages() throws SQLException {
		return getDao(InboxMessage.class);
	}

	public static void resetDatabaseOnUpgrade() {
		final Context context = PLApplication.getContext();
		int version = 0;
		try {
			// If the lookup fails, version stays 0 and is compared as such.
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			PLLog.error("No package info: " + e);
		}
		// The default of -1 means a first launch always clears. Example: saved 12, installed 13,
		// so data and update times are cleared and 13 is saved.
		if (SettingsManager.getInteger(Setting.AppVersion, -1) != version) {
			DatabaseUtil.clearDatabase();
			PLUtil.clearUpdatedTimes();
			SettingsManager.setInteger(Setting.AppVersion, version);
		}
	}

	// Stores the district's settings and links, as the app's screens read them.
	public static void processOrgAnonInfo(JSONObject info) {
		if (info == null) {
			return;
		}
		final JSONObject settings = info.optJSONObject("settings");
		for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
			final String key = keys.next();
			final Object value = settings.opt(key);
			// Booleans keep their type; anything else, numbers included, is stored as its text, so
			// such keys read back through getString.
			if (value instanceof Boolean) {
				SettingsManager.setBoolean(Setting.fromKey(key), (Boolean) value);
			} else {
				SettingsManager.setString(Setting.fromKey(key), value.toString());
			}
		}
		final SQLiteDatabase db = get().getWritableDatabase();
		// Feed types are read in lower case (facebook_multiple), link types as given (SPORTSCORE_multiple).
		final Map<String, Integer> feeds = replaceRows(db, "Feed", info.optJSONArray("feeds"));
		// Example: feed types FACEBOOK, FACEBOOK, SPORTS give facebook_multiple true and
		// sports_multiple false.
		for (Map.Entry<String, Integer> e : feeds.entrySet()) {
			SettingsManager.setBoolean(Setting.fromKey(e.getKey().toLowerCase() + "_multiple"), e.getValue() > 1);
		}
		for (Map.Entry<String, Integer> e : replaceRows(db, "CustomLink", info.optJSONArray("customLinks")).entrySet()) {
			SettingsManager.setBoolean(Setting.fromKey(e.getKey() + "_multiple"), e.getValue() > 1);
		}
		// True only when some feed has the type SPORTS exactly.
		SettingsManager.setBoolean(Setting.Sports, feeds.containsKey("SPORTS"));
		// Runs after CustomLink is refilled, so the link found is one just stored.
		selectFirstLink(db, Setting.SportScoreSelected, "SPORTSCORE");
		selectFirstLink(db, Setting.SportWebsiteSelected, "SPORTWEBSITE");
		PLUtil.setUpdatedTime(PLUtil.Resource.SCHOOL_INFO);
	}

	/**
	 * Empties the table, then inserts one row per JSON object and counts rows by type; missing
	 * fields store 0 or "". Example: types A, B, A give {A=2, B=1}.
	 */
	private static Map<String, Integer> replaceRows(SQLiteDatabase db, String table, JSONArray rows) {
		final Map<String, Integer> typeCounts = new HashMap<>();
		db.delete(table, null, null);
		for (int i = 0; i < rows.length(); i++) {
			final JSONObject row = rows.optJSONObject(i);
			final ContentValues values = new ContentValues();
			values.put("_id", row.optInt("_id"));
			values.put("type", row.optString("type"));
			values.put("name", row.optString("name"));
			values.put("url", row.optString("url"));
			db.insert(table, null, values);
			final Integer count = typeCounts.get(row.optString("type"));
			typeCounts.put(row.optString("type"), count == null ? 1 : count + 1);
		}
		return typeCounts;
	}

	/**
	 * -1 means no link chosen yet, so a choice already stored is kept; when no link has the type,
	 * the setting stays -1. Takes the first row the query returns.
	 */
	private static void selectFirstLink(SQLiteDatabase db, Setting selected, String type) {
		if (SettingsManager.getInteger(selected, -1) == -1) {
			final Cursor c = db.rawQuery("SELECT _id FROM CustomLink WHERE type = ? LIMIT 1", new String[]{type});
			if (c.moveToFirst()) {
				SettingsManager.setInteger(selected, c.getInt(0));
			}
			c.close();
		}
	}
}
