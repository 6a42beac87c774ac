package com.cutpaper;

import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the cut-paper hall database, opened writable by CutPaperHallDbHelper when the program
 * starts.
 */
public class DbUtils {
	public static SQLiteDatabase db;
}
