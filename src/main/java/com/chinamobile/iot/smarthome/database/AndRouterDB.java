/*
 * Stores and looks up device names by serial number in one SQLite table. The constructor opens a
 * writable database at once, so insert, update and the fetch methods work without calling open
 * first. open replaces that handle with one from a new helper. close only works after open,
 * because it releases mDbHelper. The string fetch walks the full cursor from the other fetch and
 * matches serials in Java rather than in SQL.
 */
package com.chinamobile.iot.smarthome.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AndRouterDB {
	public static final String KEY_ROWID = "_id";
	public static final String KEY_SN = "sn";
	public static final String KEY_DEVNAME = "device_name";
	public static final String KEY_APPLICATIONID="applicatio_id";

	private static final String DATABASE_NAME = "AndRouter.db";
	private static final String DATABASE_TABLE = "AndRouter";
	private static final int DATABASE_VERSION = 1;

	private SQLiteDatabase db;
	private Context mContext;
	private OpenHelper mDbHelper;

	public AndRouterDB(Context context) {
		mContext = context;
		OpenHelper openHelper = new OpenHelper(mContext);
		// The helper built here is kept only as a local, so mDbHelper stays null until open is
		// called, and closeDb is what releases this first handle.
		db = openHelper.getWritableDatabase();
	}

	/**
	 * onCreate runs the first time the database file is created; version 1 is the only schema
	 * version declared here.
	 */
	private static class OpenHelper extends SQLiteOpenHelper {
		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String SQL = "create table " + DATABASE_TABLE + "("
					+ KEY_ROWID + " integer primary key autoincrement,"
					+ KEY_SN + " text,"
					+ KEY_DEVNAME + " text,"
					+ KEY_APPLICATIONID + " text"
					+ ")";
			db.execSQL(SQL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP DATABASE IF EXISTS " + DATABASE_NAME);
			onCreate(db);
		}
	}

	/**
	 * values must hold three values in the order sn, device name, application id, matching the
	 * placeholders.
	 */
	public void insert(Object[] values) {

		// Values are bound to the three placeholders rather than concatenated, so quotes in a
		// serial or name need no escaping.
		String sql = "insert into " +
				DATABASE_TABLE + "(" +
				KEY_SN + "," + KEY_DEVNAME + "," + KEY_APPLICATIONID +
				") values (?,?,?)";
		db.execSQL(sql, values);
	}

	public void closeDb() {
		db.close();
	}

	public void open() {
		mDbHelper = new OpenHelper(mContext);
		db = mDbHelper.getWritableDatabase();
	}

	public void close() {
		mDbHelper.close();
	}

	public Cursor fetchRecords() throws SQLException {
		Cursor mCursor = db.query(true, DATABASE_TABLE, new String[] { KEY_ROWID,KEY_SN,
				KEY_DEVNAME,KEY_APPLICATIONID}, null, null, null, null, null, null);
		if (mCursor != null) {
			// Leaves the cursor on its first row, or past the end when the table is empty.
			mCursor.moveToFirst();
		}
		return mCursor;
	}


	/**
	 * Returns the device name of the first row whose serial equals sn, or null when nothing
	 * matches or the table is empty; e.g. rows (A, lamp), (B, fan) with sn B return fan on the
	 * second pass.
	 */
	public String fetchRecords(String sn) throws SQLException {
		String devicename=null;
		Cursor mCursor = fetchRecords();

		if ((null == mCursor) || (mCursor.getCount() == 0)) {
			if (mCursor != null) {
				mCursor.close();
			}
			return devicename;
		}
			// The do-while relies on the cursor already sitting on row one after fetchRecords.
			do {

				int snindex=mCursor.getColumnIndex(KEY_SN);
				int devnameindex=mCursor.getColumnIndex(KEY_DEVNAME);

				String supportsn=mCursor.getString(snindex);
				devicename=mCursor.getString(devnameindex);
				if(supportsn.equals(sn)){
					mCursor.close();
					return devicename;
				}
			} while (mCursor.moveToNext());

		if (mCursor != null) {
			mCursor.close();
		}
		return null;
	}

	/**
	 * Renames every row with that serial, and changes nothing if no row has it.
	 */
	public void update(String devicename, String sn) {
		String sql = "UPDATE AndRouter SET device_name=? WHERE sn=?";
		Object[] arg = { devicename, sn };
		db.execSQL(sql, arg);
	}
}
