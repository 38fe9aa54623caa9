/*
 * Keeps one SQLite table, Apps, in the database "Sys_Applock" at version 1, reached through a
 * lazily created shared instance that uses the application context. Each row holds a package as
 * its primary key plus name, description, lock flag and an only-package-check flag. Booleans are
 * stored as 0/1 integers, and the SettingsSection is stored as Gson JSON text in HeaderType.
 * Queries match rows by comparing that exact JSON text. Each operation opens a database through
 * getWritableDatabase or getReadableDatabase, and several paths close it again on failure; the
 * next call reopens it.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.util.AppUtils;
import app.util.SettingsSection;

import com.dalsafen.applocker.UILApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class AppDatabase extends SQLiteOpenHelper {

    /**
     * Set lazily by getInstance; constructing an AppDatabase directly does not update it.
     */
    public static AppDatabase instance;

    public AppDatabase(Context context) {
        super(context, "Sys_Applock", null, 1);
        // Opening the writable database here runs onCreate on first use, so the Apps table exists
        // before any query.
        getWritableDatabase();
    }

    public static AppDatabase getInstance() {
        if (instance == null) {
            instance = new AppDatabase(UILApplication.getAppContext());
        }
        return instance;
    }

    public final void createTable(SQLiteDatabase db) {
        // PackageName is the primary key, so each package can have only one row.
        db.execSQL("create table  Apps(PackageName text primary key, AppName text, Description text, HeaderType text, IsLock integer, OnlyPkgCheck integer)");
    }

    public void deleteApp(String pkg) {
        SQLiteDatabase database = getWritableDatabase();
        try {
            // delete returns the number of rows removed, which is logged: 1 for a stored package
            // and 0 for an absent one.
            AppUtils.writeLog("Record " + pkg + " Deleted Successfully " + database.delete("Apps", "PackageName=?", new String[]{pkg}));
        } catch (Exception ex) {
            ex.printStackTrace();
            database.close();
        }
    }


    /**
     * A null section is passed through as null instead of being serialized.
     */
    public final String serializeCategory(SettingsSection section) {
        if (section == null) {
            return null;
        }
        return new Gson().toJson(section, new TypeToken<SettingsSection>() {
        }.getType());
    }

    public final SettingsSection parseCategory(String category) {
        if (category == null) {
            return null;
        }
        return new Gson().fromJson(category, new TypeToken<SettingsSection>() {
        }.getType());
    }


    public List<AppInfo> queryApps(boolean isLocked, SettingsSection category) {
        SQLiteDatabase database = getReadableDatabase();
        String query = "";
        if (isLocked) {
            // The serialized section is wrapped in single quotes so that HeaderType is compared
            // with the same JSON text that the insert methods stored.
            query = "select * from Apps where HeaderType = '" + serializeCategory(category) + "' " + "AND " + "IsLock" + " = 1";
        } else {
            query = "select * from Apps where HeaderType = '" + serializeCategory(category) + "'";
        }
        Log.e("getAllWithConditon", "getAllWithConditon query " + query);

        try {
            Cursor cursor = database.rawQuery(query, null);
            // The list is sized from the row count, or 0 when there is no cursor.
            List<AppInfo> packages = new ArrayList<>(cursor != null ? cursor.getCount() : 0);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    AppInfo entry = new AppInfo();
                    entry.setAppName(cursor.getString(cursor.getColumnIndex("AppName")));
                    entry.setPackageName(cursor.getString(cursor.getColumnIndex("PackageName")));
                    entry.setDescription(cursor.getString(cursor.getColumnIndex("Description")));
                    // The JSON in HeaderType is parsed back into a section, so each AppInfo gets
                    // the category it was inserted with.
                    entry.setCategory(parseCategory(cursor.getString(cursor.getColumnIndex("HeaderType"))));
                    // Integers become booleans here, and only the value 1 counts as true.
                    entry.setLocked(cursor.getInt(cursor.getColumnIndex("IsLock")) == 1);
                    entry.setOnlyPkgCheck(cursor.getInt(cursor.getColumnIndex("OnlyPkgCheck")) == 1);
                    packages.add(entry);
                }
                cursor.close();
            }
            return packages;

        } catch (Exception ex) {
            ex.printStackTrace();
            database.close();
        }
        // Reached only when the query throws, in which case the caller gets an empty list instead
        // of an error.
        return new ArrayList<>();
    }

    public int countApps(boolean isLocked) {
        SQLiteDatabase database = getWritableDatabase();
        try {
            String query = "";
            if (isLocked) {
                // Counts rows in every section; the number comes from the cursor's getCount over
                // the selected rows.
                query = "Select * from Apps where IsLock = 1";
            } else {
                query = "Select * from Apps";
            }
            Log.e("getAppsCount query ", "getSelectedAppsCount query " + query);
            Cursor cursor = database.rawQuery(query, null);
            int count = 0;
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
            return count;
        } catch (Exception ex) {
            ex.printStackTrace();
            database.close();
        } finally {
            // The finally block closes the database after both success and failure, and the next
            // database call reopens it.
            database.close();
        }
        return 0;
    }

    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any schema version change drops every stored row before the table is recreated.
        db.execSQL("DROP TABLE IF EXISTS Apps");
        onCreate(db);
    }

    public void insertApp(AppInfo info) {
        // Deleting first turns the insert into a replace, because otherwise the PackageName
        // primary key would reject a package that is already present.
        deleteApp(info.getPackageName());
        SQLiteDatabase database = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("AppName", info.getAppName());
            values.put("PackageName", info.getPackageName());
            values.put("Description", info.getDescription());
            values.put("HeaderType", serializeCategory(info.getCategory()));
            values.put("IsLock", info.isLocked() ? 1 : 0);
            values.put("OnlyPkgCheck", info.isOnlyPkgCheck() ? 1 : 0);
            // SQLiteDatabase.insert reports a constraint failure by returning -1 rather than by
            // throwing.
            database.insert("Apps", null, values);
            AppUtils.writeLog("Record inserted");
            database.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            database.close();
        }
    }

    public void insertApps(List<AppInfo> list) {
        SQLiteDatabase database = getWritableDatabase();
        try {
            for (AppInfo info : list) {
                ContentValues values = new ContentValues();
                values.put("AppName", info.getAppName());
                values.put("PackageName", info.getPackageName());
                values.put("Description", info.getDescription());
                values.put("HeaderType", serializeCategory(info.getCategory()));
                values.put("IsLock", info.isLocked() ? 1 : 0);
                values.put("OnlyPkgCheck", info.isOnlyPkgCheck() ? 1 : 0);
                // Returns the new row id, or -1 when the package is already present, since no
                // delete comes first; the loop continues in either case.
                long id = database.insert("Apps", null, values);
                Log.e("insert", "insert " + id);
            }
            database.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            database.close();
        }
    }

    public void updateLock(String pkg, boolean isLocked) {
        SQLiteDatabase database = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("IsLock", isLocked ? 1 : 0);
            // update returns the number of rows changed, which is logged: 0 when the package is
            // not stored, and no row is created in that case.
            AppUtils.writeLog("Record " + pkg + " Updated Successfully " + database.update("Apps", values, "PackageName=?", new String[]{pkg}));
        } catch (Exception ex) {
            ex.printStackTrace();
            database.close();
        }
    }
}
