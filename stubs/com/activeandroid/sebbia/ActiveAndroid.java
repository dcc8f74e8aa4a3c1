// Stand-in for com.activeandroid.sebbia.ActiveAndroid (ActiveAndroid, Sebbia fork), which can't be had here.
// Holds the one SQLite database (named by the AA_DB_NAME manifest meta-data, default "Application.db"),
// creates each model's table on first use (from its @Table/@Column fields, inherited ones included), and
// keeps the entity cache (one loaded instance per table and id), as ActiveAndroid's Cache does.
// Foreign keys are enforced, as ActiveAndroid turns them on.
package com.activeandroid.sebbia;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.activeandroid.sebbia.internal.TableInfo;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ActiveAndroid {
    private static final String TAG = "ActiveAndroid";
    public static final String DEFAULT_DB_NAME = "Application.db";

    private static SQLiteDatabase database;
    private static Context context;
    private static Object initApplication;
    private static final Set<Class<?>> createdTables = new HashSet<Class<?>>();
    /**
     * Unbounded here; ActiveAndroid's Cache keeps entities in an LruCache sized by its
     * configuration, so entries there can be evicted.
     */
    private static final Map<String, Model> entities = new HashMap<String, Model>();

    private ActiveAndroid() {
    }

    /** Opens (creating if needed) the database; forgets the tables checked and the entity cache of a previous run. */
    public static synchronized void initialize(Context ctx) {
        dispose();
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        String name = DEFAULT_DB_NAME;
        try {
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null && meta.getString("AA_DB_NAME") != null) {
                name = meta.getString("AA_DB_NAME");
            }
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Log.w(TAG, "Could not read AA_DB_NAME; using " + name, e);
        }
        database = app.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
        database.setForeignKeyConstraintsEnabled(true);
        context = app;
        initApplication = app;
    }

    public static synchronized void dispose() {
        if (database != null && database.isOpen()) {
            try {
                database.close();
            } catch (RuntimeException e) {
                Log.w(TAG, "close failed", e);
            }
        }
        database = null;
        context = null;
        createdTables.clear();
        entities.clear();
    }

    /**
     * The open database. Initialises itself from the current application if initialize() has not run, and
     * re-initialises when the process's application has changed since (a new Robolectric test).
     */
    public static SQLiteDatabase getDatabase() {
        // Asked outside the lock: the application may be being created on the main thread right now.
        Object current = currentApplication();
        synchronized (ActiveAndroid.class) {
            return getDatabase(current);
        }
    }

    private static synchronized SQLiteDatabase getDatabase(Object current) {
        if (database == null || !database.isOpen() || (current != null && current != initApplication)) {
            Context ctx = current instanceof Context ? (Context) current : context;
            if (ctx == null) {
                throw new IllegalStateException("ActiveAndroid is not initialized: call ActiveAndroid.initialize(Context)");
            }
            initialize(ctx);
        }
        return database;
    }

    private static java.lang.reflect.Method currentApplicationMethod;

    private static Object currentApplication() {
        try {
            if (currentApplicationMethod == null) {
                currentApplicationMethod = Class.forName("android.app.ActivityThread").getMethod("currentApplication");
            }
            return currentApplicationMethod.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** Creates the model's table (and indexes, missing columns, referenced tables) once per initialisation. */
    public static SQLiteDatabase ensureTable(Class<? extends Model> type) {
        Object current = currentApplication();
        synchronized (ActiveAndroid.class) {
            return ensureTable(type, getDatabase(current));
        }
    }

    private static synchronized SQLiteDatabase ensureTable(Class<? extends Model> type, SQLiteDatabase db) {
        if (!createdTables.add(type)) {
            return db;
        }
        TableInfo info = TableInfo.get(type);
        db.execSQL(info.getCreateTableSql());
        Set<String> existing = new HashSet<String>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(\"" + info.getTableName().replace("\"", "\"\"") + "\")", null);
        try {
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(nameIndex));
            }
        } finally {
            cursor.close();
        }
        for (TableInfo.ColumnInfo c : info.getColumns()) {
            if (!existing.contains(c.name)) {
                db.execSQL("ALTER TABLE \"" + info.getTableName().replace("\"", "\"\"") + "\" ADD COLUMN " + info.columnDefinition(c));
            }
        }
        for (String sql : info.getCreateIndexSql()) {
            db.execSQL(sql);
        }
        for (Class<? extends Model> referenced : info.getReferencedTypes()) {
            ensureTable(referenced, db);
        }
        return db;
    }

    /** Turns query rows into models: the cached instance for a row's id is refilled, else a new one is made. */
    @SuppressWarnings("unchecked")
    public static <T extends Model> List<T> processCursor(Class<? extends Model> type, Cursor cursor) {
        TableInfo info = TableInfo.get(type);
        List<T> result = new ArrayList<T>();
        int idIndex = cursor.getColumnIndex(info.getIdName());
        try {
            Constructor<? extends Model> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            while (cursor.moveToNext()) {
                Model entity = idIndex >= 0 ? getCachedEntity(type, cursor.getLong(idIndex)) : null;
                if (entity == null) {
                    entity = ctor.newInstance();
                }
                entity.loadFromCursor(cursor);
                result.add((T) entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot instantiate " + type.getName() + " (needs a no-argument constructor)", e);
        }
        return result;
    }

    private static String key(Class<? extends Model> type, long id) {
        return TableInfo.get(type).getTableName() + "@" + id;
    }

    public static synchronized Model getCachedEntity(Class<? extends Model> type, long id) {
        return entities.get(key(type, id));
    }

    static synchronized void addEntity(Model entity) {
        entities.put(key(entity.getClass(), entity.getId()), entity);
    }

    static synchronized void removeEntity(Model entity) {
        if (entity.getId() != null) {
            entities.remove(key(entity.getClass(), entity.getId()));
        }
    }

    /** Forgets every loaded instance (after bulk deletes, whose cascades may remove rows of other tables). */
    public static synchronized void clearCache() {
        entities.clear();
    }
}
