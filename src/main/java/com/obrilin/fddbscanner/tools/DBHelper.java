/*
 * Keeps the app's local SQLite data in four tables: day separators, profile values, flags, and
 * favorite items stored one per row as XML written by Simple's Persister. open() must run before
 * any accessor, because every accessor goes through the database field that open() sets, and
 * close() releases that field and then the helper. Profile and flag rows are keyed by their enum's
 * ordinal and hold text, with an empty string doubling as "no value". Any version increase drops
 * every table and recreates the schema, so upgrades discard stored data.
 */
package com.obrilin.fddbscanner.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obrilin.fddbscanner.fddb.xml.item.ShortItem;
import com.obrilin.fddbscanner.fddb.xml.profile.dayseparator;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class DBHelper extends SQLiteOpenHelper {
	private final String TAG = "fddb-scanner-db";
	private static final String DATABASE_NAME = "fddb-scanner.db";
	/**
	 * Raising this makes onUpgrade run on existing installs, which drops every table.
	 */
	private static final int DATABASE_VERSION = 4;

	public static final String TABLE_DAYSEPARATORS = "dayseparators";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_START = "start";
	public static final String COLUMN_CENTER = "center";
	public static final String COLUMN_END = "end";

	public static final String TABLE_PROFILE = "profile";
	public static final String COLUMN_VALUE = "value";

	public static final String TABLE_FLAGS = "flags";

	/**
	 * Null until open() runs; every accessor and close() dereference it.
	 */
	private SQLiteDatabase database;

	/**
	 * Each constant's ordinal is its row id in the profile table, so reordering constants or
	 * inserting new ones before existing ones maps stored values to other keys.
	 */
	public enum PROFILE_KEY {
		gender, 
		birthday, 
		height, 
		dvkj
	}
	
	/**
	 * Ordinals are row ids in the flags table, under the same rule as PROFILE_KEY.
	 */
	public enum FLAG {
		HAS_PROFILE,
		HAS_FAVORITES,
		NEEDS_FAVORITES_UPDATE
	}

	private static final String CREATE_TABLE_DAYSEPARATORS = "create table "
			+ TABLE_DAYSEPARATORS + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_NAME
			+ " text not null, " + COLUMN_START + " integer, " 
			+ COLUMN_CENTER + " integer, " + COLUMN_END + " integer);";
	
	/**
	 * Ids here are not generated; setProfileValue writes the key's ordinal explicitly.
	 */
	private static final String CREATE_TABLE_PROFILE = "create table "
			+ TABLE_PROFILE + "(" + COLUMN_ID
			+ " integer primary key, " + COLUMN_VALUE
			+ " text not null);";
	
	private static final String CREATE_TABLE_FLAGS = "create table "
			+ TABLE_FLAGS + "(" + COLUMN_ID
			+ " integer primary key, " + COLUMN_VALUE
			+ " text not null);";
	
	/**
	 * Each row holds one ShortItem serialized to XML text.
	 */
	private static final String CREATE_TABLE_FAVITEMS = "create table "
			+ "fav_items" + "(" + COLUMN_ID
			+ " integer primary key autoincrement, content"
			+ " text not null);";

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void open() throws SQLException {
	    database = this.getWritableDatabase();
	}
	
	/**
	 * Replaces the whole favorites list by dropping and recreating the table, so an empty list
	 * leaves the table empty. No transaction wraps the loop, so a serialization failure partway
	 * leaves the items before it stored.
	 */
	public void setFavoriteItems(List<ShortItem> items) throws SQLException {
		database.execSQL("DROP TABLE IF EXISTS fav_items");
		database.execSQL(CREATE_TABLE_FAVITEMS);
		Serializer serializer = new Persister();
		for (ShortItem item: items) {
			Writer writer = new StringWriter();
			try {
				serializer.write(item, writer);
			} catch (Exception e) {
				// The library's checked exception becomes Android's unchecked SQLException, so
				// callers need no catch clause.
				throw new SQLException("Could not parse items for storage in database. Error: " + e.toString());
			}
			ContentValues values = new ContentValues();
			values.put("content", writer.toString());
			database.insert("fav_items", null, values);	
		}
	}
	
	public List<ShortItem> getFavoriteItems() throws SQLException {
		List<ShortItem> list = new ArrayList<ShortItem>();
		Cursor cursor = database.query("fav_items", new String[]{"content"}, null, null, null, null, null);
		Serializer serializer = new Persister();
		// On an empty table moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String content = cursor.getString(0);
			Reader reader = new StringReader(content);
			ShortItem item;
			try {
				// Non-strict reading ignores stored elements that ShortItem does not map.
				item = serializer.read(ShortItem.class, reader, false);
			} catch (Exception e) {
				// The cursor is closed here because the throw skips the close after the loop.
				cursor.close();
				throw new SQLException("Could not deserialize favorite items in database into ShortItems. Error: " + e.toString());
			}
			list.add(item);
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}
	
	public String getProfileValue(PROFILE_KEY key) {
		// The id filter is the key's ordinal, e.g. height selects row 2.
		Cursor cursor = database.query(TABLE_PROFILE, new String[] {COLUMN_VALUE}, COLUMN_ID + "=" + key.ordinal(), null, null, null, null);
		String value = "";
		// A missing row yields an empty string, which callers cannot tell apart from a stored
		// empty value.
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			value = cursor.getString(0);
		}
		cursor.close();
		return value;
	}
	
	public void setProfileValue(PROFILE_KEY key, String value) {
		ContentValues val = new ContentValues();
		val.put(COLUMN_ID, key.ordinal());
		val.put(COLUMN_VALUE, value);
		// Presence is inferred from an empty read, so the insert path is taken both for a missing
		// row and for one holding "", which the insert replaces.
		if (getProfileValue(key).equals("")) {
			database.insertWithOnConflict(TABLE_PROFILE, null, val, SQLiteDatabase.CONFLICT_REPLACE);
		} else {
			database.update(TABLE_PROFILE, val, COLUMN_ID + "=" + key.ordinal(), null);
		}
	}

	public String getFlag(FLAG flag) {
		Cursor cursor = database.query(TABLE_FLAGS, new String[] {COLUMN_VALUE}, COLUMN_ID + "=" + flag.ordinal(), null, null, null, null);
		String value = "";
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			value = cursor.getString(0);
		}
		cursor.close();
		return value;
	}
	
	public void setFlag(FLAG flag, String value) {
		ContentValues val = new ContentValues();
		val.put(COLUMN_ID, flag.ordinal());
		val.put(COLUMN_VALUE, value);
		// As with profile values, an empty read sends the write through the replacing insert, and
		// a non-empty one through update.
		if (getFlag(flag).equals("")) {
			database.insertWithOnConflict(TABLE_FLAGS, null, val, SQLiteDatabase.CONFLICT_REPLACE);
		} else {
			database.update(TABLE_FLAGS, val, COLUMN_ID + "=" + flag.ordinal(), null);
		}
	}

	/**
	 * Returns the new row id, or -1 if SQLite's insert fails.
	 */
	public long addSeparator(String name, int hodstart, int hodcenter, int hodend) {
		ContentValues val = new ContentValues();
		val.put(COLUMN_NAME, name);
		val.put(COLUMN_START, hodstart);
		val.put(COLUMN_CENTER, hodcenter);
		val.put(COLUMN_END, hodend);
		long insertId = database.insert(TABLE_DAYSEPARATORS, null, val);
		return insertId;
	}

	public void flushTableSeparators() {
		// Empties the table by dropping and recreating it rather than deleting rows.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_DAYSEPARATORS);
		database.execSQL(CREATE_TABLE_DAYSEPARATORS);		
	}
	
	public List<dayseparator> getAllSeparators() {
		List<dayseparator> separatorlist = new ArrayList<dayseparator>();
		// Columns are read back by position, so the getters below follow this projection's order:
		// name, start, center, end.
		Cursor cursor = database.query(TABLE_DAYSEPARATORS, new String[] { COLUMN_NAME, COLUMN_START, COLUMN_CENTER, COLUMN_END },
				null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			dayseparator separator = new dayseparator();
			separator.name = cursor.getString(0);
			separator.starthod = cursor.getInt(1);
			separator.centerhod = cursor.getInt(2);
			separator.endhod = cursor.getInt(3);
			separatorlist.add(separator);
			cursor.moveToNext();
		}
		cursor.close();
		return separatorlist;
	}
	
	public dayseparator getSeparator(int id) {
		Cursor cursor = database.query(TABLE_DAYSEPARATORS, new String[] { COLUMN_NAME, COLUMN_START, COLUMN_CENTER, COLUMN_END },
				COLUMN_ID + "=" + id, null, null, null, null);
		// The id must exist: the row count is not checked before reading, so a missing id makes
		// the getters below fail on the empty cursor.
		cursor.moveToFirst();
		dayseparator separator = new dayseparator();
		separator.name = cursor.getString(0);
		separator.starthod = cursor.getInt(1);
		separator.centerhod = cursor.getInt(2);
		separator.endhod = cursor.getInt(3);
		cursor.close();
		return separator;
	}
	
	@Override
	public void close() {
		// The field must have been set by open(), since it is closed before the helper itself.
		database.close();
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE_DAYSEPARATORS);
		database.execSQL(CREATE_TABLE_PROFILE);
		database.execSQL(CREATE_TABLE_FLAGS);
		database.execSQL(CREATE_TABLE_FAVITEMS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		// Every table is dropped, not migrated, whatever oldVersion is.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DAYSEPARATORS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PROFILE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FLAGS);
		db.execSQL("DROP TABLE IF EXISTS " + "fav_items");
		onCreate(db);
	}
}
