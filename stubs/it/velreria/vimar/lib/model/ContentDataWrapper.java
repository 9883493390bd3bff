package it.velreria.vimar.lib.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.velreria.vimar.lib.beans.ConfigurableItemDTO;
import it.velreria.vimar.lib.beans.MissedCallDTO;
import it.velreria.vimar.lib.beans.NotificationDTO;
import it.velreria.vimar.lib.beans.SettingItemDTO;
import it.velreria.vimar.lib.beans.StatusFlagDTO;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Stand-in for the panel library's access to the panel's shared data: here a SQLite database of
 * its own, whose schema and rows at rest are vimar_shared.sql beside this file. A change to the
 * missed calls is announced on DBConstants.CONTENT_URI_MISSED_CALLS.
 */
public class ContentDataWrapper {
	public static final String DATABASE_NAME = "vimar_shared.db";

	private final Context context;
	private final SQLiteOpenHelper helper;

	public ContentDataWrapper(Context context) {
		this.context = context.getApplicationContext();
		helper = new SQLiteOpenHelper(this.context, DATABASE_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String statement : readSchema().split(";\\s*\n")) {
					if (statement.replaceAll("--.*", "").trim().length() > 0) {
						db.execSQL(statement);
					}
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	private static String readSchema() {
		try (InputStream in = ContentDataWrapper.class.getResourceAsStream("vimar_shared.sql")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private StatusFlagDTO getFlag(String table, String name) {
		try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT value FROM " + table + " WHERE name = ?", new String[]{name})) {
			if (!c.moveToFirst()) {
				return null;
			}
			StatusFlagDTO flag = new StatusFlagDTO();
			flag.setName(name);
			flag.setValue(c.getInt(0));
			return flag;
		}
	}

	/**
	 * Writes the named row of a flags or settings table (the column's type keeps a flag an integer).
	 */
	private void putNameValue(String table, String name, String value) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("value", value);
		helper.getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private void setFlag(String table, StatusFlagDTO flag) {
		putNameValue(table, flag.getName(), String.valueOf(flag.getValue()));
	}

	public StatusFlagDTO getStatusFlag(String name) {
		return getFlag("status_flags", name);
	}

	public void setStatusFlag(StatusFlagDTO flag) {
		setFlag("status_flags", flag);
	}

	public StatusFlagDTO getSystemFlag(String name) {
		return getFlag("system_flags", name);
	}

	public void setSystemFlag(StatusFlagDTO flag) {
		setFlag("system_flags", flag);
	}

	public SettingItemDTO getSettingByName(String name) {
		try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT value FROM settings WHERE name = ?", new String[]{name})) {
			if (!c.moveToFirst()) {
				return null;
			}
			SettingItemDTO setting = new SettingItemDTO();
			setting.setValue(c.getString(0));
			return setting;
		}
	}

	private int getIntSetting(String name) {
		SettingItemDTO setting = getSettingByName(name);
		return setting == null ? 0 : Integer.parseInt(setting.getValue());
	}

	public int getSpeakerVolume() {
		return getIntSetting("SPEAKER_VOLUME");
	}

	public void setSpeakerVolume(int volume) {
		putNameValue("settings", "SPEAKER_VOLUME", String.valueOf(volume));
	}

	public int getRingtonesVolume() {
		return getIntSetting("RINGTONES_VOLUME");
	}

	public ArrayList<ConfigurableItemDTO> getConfigurableItemByType(String type) {
		ArrayList<ConfigurableItemDTO> items = new ArrayList<ConfigurableItemDTO>();
		try (Cursor c = helper.getReadableDatabase().rawQuery(
				"SELECT id, value, targa, function, description, image_name FROM configurable_items WHERE type = ? ORDER BY id",
				new String[]{type})) {
			while (c.moveToNext()) {
				ConfigurableItemDTO item = new ConfigurableItemDTO();
				item.setId(c.getInt(0));
				item.setValue(c.getString(1));
				item.setTarga(c.getString(2));
				item.setFunction(c.getString(3));
				item.setDescription(c.getString(4));
				item.setImage_name(c.getString(5));
				items.add(item);
			}
		}
		return items;
	}

	private ArrayList<MissedCallDTO> queryMissedCalls(String where) {
		ArrayList<MissedCallDTO> calls = new ArrayList<MissedCallDTO>();
		try (Cursor c = helper.getReadableDatabase().rawQuery(
				"SELECT id, timestamp, file_name, info, upload_flag, viewed, delete_flag FROM missed_calls" + where + " ORDER BY id DESC", null)) {
			while (c.moveToNext()) {
				MissedCallDTO call = new MissedCallDTO();
				call.setId(c.getInt(0));
				call.setTimestamp(c.getString(1));
				call.setFileName(c.getString(2));
				call.setInfo(c.getString(3));
				call.setUploadFlag(c.getInt(4));
				call.setViewed(c.getInt(5));
				call.setDeleteFlag(c.getInt(6));
				calls.add(call);
			}
		}
		return calls;
	}

	public ArrayList<MissedCallDTO> getMissedCalls() {
		return queryMissedCalls("");
	}

	public ArrayList<MissedCallDTO> getUndeletedMissedCalls() {
		return queryMissedCalls(" WHERE delete_flag = 0");
	}

	public int countCallsUnseen() {
		try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM missed_calls WHERE delete_flag = 0 AND viewed = 0", null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	private ContentValues missedCallValues(MissedCallDTO call) {
		ContentValues values = new ContentValues();
		values.put("timestamp", call.getTimestamp());
		values.put("file_name", call.getFileName());
		values.put("info", call.getInfo());
		values.put("upload_flag", call.getUploadFlag());
		values.put("viewed", call.getViewed());
		values.put("delete_flag", call.getDeleteFlag());
		return values;
	}

	private void missedCallsChanged() {
		context.getContentResolver().notifyChange(DBConstants.CONTENT_URI_MISSED_CALLS, null);
	}

	public void addMissedCall(MissedCallDTO call) {
		call.setId((int) helper.getWritableDatabase().insert("missed_calls", null, missedCallValues(call)));
		missedCallsChanged();
	}

	public void updateMissedCall(MissedCallDTO call) {
		helper.getWritableDatabase().update("missed_calls", missedCallValues(call), "id = ?", new String[]{String.valueOf(call.getId())});
		missedCallsChanged();
	}

	public void removeMissedCall(MissedCallDTO call) {
		helper.getWritableDatabase().delete("missed_calls", "id = ?", new String[]{String.valueOf(call.getId())});
		missedCallsChanged();
	}

	public void insertOrUpdateNotification(NotificationDTO notification) {
		ContentValues values = new ContentValues();
		values.put("module_name", notification.getModuleName());
		values.put("description", notification.getDescription());
		values.put("timestamp", notification.getTimestamp());
		values.put("display", notification.getDisplay());
		helper.getWritableDatabase().insertWithOnConflict("notifications", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void removeAllNotificationsOfModule(String moduleName) {
		helper.getWritableDatabase().delete("notifications", "module_name = ?", new String[]{moduleName});
	}

	public String getCurrentUser() {
		try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT name FROM users WHERE current = 1", null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/**
	 * The user's permission names from the from-th on, joined with the separator.
	 */
	public String getPermissionOfUserAsString(String user, int from, String separator) {
		StringBuilder permissions = new StringBuilder();
		try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT permission FROM user_permissions WHERE user = ? ORDER BY rowid", new String[]{user})) {
			for (int i = 0; c.moveToNext(); i++) {
				if (i >= from) {
					permissions.append(permissions.length() > 0 ? separator : "").append(c.getString(0));
				}
			}
		}
		return permissions.toString();
	}
}
