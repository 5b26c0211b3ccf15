/*
 * Creates and versions the SQLite database that stores app records, with one App table keyed by
 * MD5 and holding status, report, task ID and footprint as text columns.
 */
package org.telriza.andrubis.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
class AndrubisDBHelper extends SQLiteOpenHelper {
    static final String DATABASE_CREATE = "create table App (MD5 text primary key, STATUS text, REPORT text, TASKID text, FOOTPRINT text);";
    static final String DATABASE_DROP = "DROP TABLE IF EXISTS App";

    @Inject
    public AndrubisDBHelper(Context context) {
        // Version 1; raising it makes SQLiteOpenHelper call onUpgrade, which drops the App table
        // and recreates it empty, so every stored row is lost.
        super(context, "andrubis.db", null, 1);
    }

    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL(DATABASE_DROP);
        onCreate(database);
    }
}
