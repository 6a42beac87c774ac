/*
 * Creates the local SQLite database at version 1. On first open, onCreate builds ten tables and
 * stores the installed app's versionName in T_VERSION. Callers reach the database through
 * getReadableDatabase or getWritableDatabase, and SQLiteOpenHelper runs onCreate only when the
 * database file does not exist yet.
 */
package com.ixrovel.cutpaper.db;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens "CutPaperHall.db", the cut-paper side's local store: series, pictures, user, company,
 * licence state and download counts.
 */
public class CutPaperHallDbHelper extends SQLiteOpenHelper {
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases instead of
	 * onCreate.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "CutPaperHall.db";
	/**
	 * Kept because onCreate needs the package manager to read the version name.
	 */
	private Context context;

	public CutPaperHallDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE T_USER (USER_NAME TEXT, MACHINE_CODE TEXT, CHINESE_NAME TEXT)");
		db.execSQL("CREATE TABLE T_COMPANY (COMPANY_NAME TEXT, MACHINE_CODE TEXT)");
		// SID is the primary key, so CutPaperHomeFragment's INSERT OR REPLACE overwrites a series
		// with the same SID instead of adding a second row.
		db.execSQL("CREATE TABLE T_HALL (SID INTEGER PRIMARY KEY, SERIES_NAME TEXT, SERIES_CODE TEXT, CREATE_DATE TEXT, UPDATE_DATE TEXT, IS_DELETED INTEGER)");
		db.execSQL("CREATE TABLE T_HALL_PAPER (SID INTEGER PRIMARY KEY, IS_DELETED INTEGER, PICTURE_NO TEXT, PICTURE_NAME TEXT, IMAGE_NAME TEXT, HALL_SID INTEGER, BELONG_TO_MYPAPER TEXT, CHECKED TEXT, IS_SHARED TEXT, SHARED_INFO TEXT, UPDATE_DATE TEXT, SHARE_COUNT TEXT, IS_RECOMMENDED TEXT)");
		db.execSQL("CREATE TABLE T_HALL_CHECKED (SID INTEGER PRIMARY KEY, SERIES_CODE TEXT, SERIES_NAME TEXT, CREATE_DATE TEXT, UPDATE_DATE TEXT)");
		db.execSQL("CREATE TABLE T_HALL_DOWNLOAD_CHECKED (SID INTEGER PRIMARY KEY, SERIES_CODE TEXT, SERIES_NAME TEXT, CREATE_DATE TEXT, UPDATE_DATE TEXT)");
		db.execSQL("CREATE TABLE T_USER_DOWNLOAD (MACHINE_CODE TEXT, DOWNLOAD_AMOUNT INTEGER)");
		db.execSQL("CREATE TABLE T_PERMISSION (AVAILABLE_DATE TEXT, MACHINE_CODE TEXT, PASS_PERMISSION TEXT)");
		db.execSQL("CREATE TABLE T_VERSION (VERSION TEXT)");
		db.execSQL("CREATE TABLE T_USER_DETAILS (USER_NAME TEXT, MACHINE_CODE TEXT, CHINESE_NAME TEXT, PHONE_NO INTEGER, EMAIL TEXT, TITLE TEXT, EIL_NO TEXT, QC_NO TEXT, ADDRESS TEXT, DESCRIPTION TEXT, USER_IMAGE BLOB, ATTACH_PATH_1 TEXT, ATTACH_PATH_2 TEXT, ATTACH_PATH_3 TEXT, ATTACH_PATH_4 TEXT, QR_PATH TEXT, USER_IMAGE_PATH TEXT)");
		// If the package cannot be found, T_VERSION stays empty. The tables already exist at that
		// point, because the exception is caught after they are created.
		try {
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			db.execSQL("INSERT INTO T_VERSION(VERSION) VALUES(?)", new Object[] { versionName });
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
