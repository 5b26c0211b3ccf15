/*
 * Reads and writes app records in the App table through the injected database helper, and keeps
 * the first full read in an in-memory list that later reads return. open must run before any query
 * or write, because they use the database handle it sets. One static lock serializes reads,
 * inserts, updates and deletes. getMD5Hashes and getFootprintToMD5Map build their results from
 * getAllApps while already holding that lock, which works because Java monitors are reentrant.
 */
package org.telriza.andrubis.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.telriza.andrubis.model.App;
import org.telriza.andrubis.model.SubmissionStat;

@Singleton
public class AppDatasource {
    /**
     * Static, so this lock is shared by every instance, not only by this singleton.
     */
    private static final Object MUTEX = new Object();
    /**
     * Filled once by getAllApps; while it is empty the next call queries the table again.
     */
    private List<App> appList = new ArrayList<>();
    @Inject
    private AndrubisDBHelper dbHelper;
    private SQLiteDatabase database;

    public void open() throws SQLException {
	    // Opens only when there is no handle yet or the previous one was closed, so repeated calls
	    // reuse an open handle.
	    if (this.database == null || (this.database != null && !this.database.isOpen())) {
            this.database = this.dbHelper.getWritableDatabase();
        }
    }

    public void close() {
        // Requires open to have run; with a null handle this throws NullPointerException.
        this.database.close();
        this.dbHelper.close();
    }

    public List<App> getAllApps() {
        synchronized (MUTEX) {
            String selectQuery;
            Cursor cursor;
            // The list is loaded from the database only once and then served from memory
            if (this.appList.isEmpty()) {
                selectQuery = "SELECT  * FROM App";
                cursor = this.database.rawQuery(selectQuery, null);
                // An empty table leaves appList empty, so the following call runs the query again.
                if (cursor.getCount() == 0) {
                    cursor.close();
                } else {
                    try {
                        if (cursor.moveToFirst()) {
                            while (!cursor.isAfterLast()) {
                                // A null MD5 in the first column ends the scan, and rows after it
                                // are not read.
                                if (cursor.isNull(0)) {
                                    break;
                                }
                                App app = new App();
                                app.md5Hash = cursor.getString(0);
                                // STATUS text must equal a SubmissionStat constant name, otherwise
                                // valueOf throws; the finally block still closes the cursor.
                                app.setStatus(SubmissionStat.valueOf(cursor.getString(1)));
                                app.xmlReport = cursor.getString(2);
                                app.taskID = cursor.getString(3);
                                // A null footprint leaves the App's footPrint at its default
                                // value.
                                if (!cursor.isNull(4)) {
                                    app.footPrint = cursor.getString(4);
                                }
                                this.appList.add(app);
                                cursor.moveToNext();
                            }
                        }
                    }
                    finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
           // The same list object is returned on every call, so all callers share one instance.
           return this.appList;
        }
    }

	public String getMD5Hashes() {
		synchronized (MUTEX) {
            StringBuilder md5Builder = new StringBuilder();
			List<String> keyList = new ArrayList<>();
            for (App app : getAllApps()) {
                keyList.add(app.md5Hash);
            }
            // Example: hashes c3, a1 and b2 give "a1 b2 c3"; order follows the default locale's
            // Collator, and no apps give an empty string after trim.
            Collections.sort(keyList, Collator.getInstance());
			for (String key : keyList)
                md5Builder.append(key + " ");
				return md5Builder.toString().trim();
        }
    }

	public Map<String, String> getFootprintToMD5Map() {
		synchronized (MUTEX) {
            Map<String, String> footprint2MD5Map = new HashMap<>();
			for (App app : getAllApps())
                footprint2MD5Map.put(app.footPrint, app.md5Hash);
            return footprint2MD5Map;
        }
    }

    public long insert(App app) {
        synchronized (MUTEX) {
            ContentValues values = new ContentValues();
            values.put("MD5", app.md5Hash);
            values.put("STATUS", app.getStatus());
            values.put("REPORT", app.xmlReport);
            values.put("TASKID", app.taskID);
            values.put("FOOTPRINT", app.footPrint);
	        // CONFLICT_REPLACE makes a row with the same MD5 be replaced instead of failing; the
	        // result is the new row ID, or -1 on error.
	        return this.database.insertWithOnConflict("App", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public int update(App app) {
        synchronized (MUTEX) {
            ContentValues values = new ContentValues();
            values.put("MD5", app.md5Hash);
            values.put("STATUS", app.getStatus());
            values.put("REPORT", app.xmlReport);
            values.put("TASKID", app.taskID);
            values.put("FOOTPRINT", app.footPrint);
	        // Matches on MD5 and returns the number of rows changed, 0 when no row has that hash.
	        return this.database.update("App", values, "MD5 = ?", new String[]{String.valueOf(app.md5Hash)});
        }
    }

    public int delete(App app) {
        synchronized (MUTEX) {
	        // Returns the number of rows removed, 0 when the MD5 is not stored.
	        return this.database.delete("App", "MD5 = ?", new String[]{String.valueOf(app.md5Hash)});
        }
    }
}
