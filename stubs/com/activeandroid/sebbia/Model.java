// Stand-in for com.activeandroid.sebbia.Model (ActiveAndroid, Sebbia fork), which can't be had here.
// A row of the table named by the subclass's @Table: save() inserts (getting an auto-increment id) or updates,
// delete() removes the row, load() reads one by id. Equality follows ActiveAndroid: same table and id.
package com.activeandroid.sebbia;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.activeandroid.sebbia.internal.TableInfo;
import com.activeandroid.sebbia.query.Select;

public abstract class Model {
    private static final String TAG = "ActiveAndroid";

    private Long mId = null;

    public Model() {
    }

    /** The row id; null until the first successful save() (or load). */
    public Long getId() {
        return mId;
    }

    /**
     * Inserts the row when it has no id yet, else updates it (re-inserting under the same id if the row is gone).
     * A unique group declared with ConflictAction.REPLACE replaces the conflicting row. Returns the id, or null
     * if the insert failed (the error is logged, as SQLiteDatabase.insert does).
     */
    public Long save() {
        // No ContentResolver change notification is sent here, unlike ActiveAndroid's save().
        TableInfo info = TableInfo.get(getClass());
        SQLiteDatabase db = ActiveAndroid.ensureTable(getClass());
        ContentValues values = new ContentValues();
        info.getFiller().fillContentValues(this, values);
        if (mId != null) {
            int updated = db.update(info.getTableName(), values, quote(info.getIdName()) + " = ?", new String[] {String.valueOf(mId)});
            if (updated > 0) {
                ActiveAndroid.addEntity(this);
                return mId;
            }
            values.put(info.getIdName(), mId);
        }
        long id = db.insert(info.getTableName(), null, values);
        if (id == -1) {
            Log.e(TAG, "Failed to save " + getClass().getName() + " into " + info.getTableName());
            return null;
        }
        mId = id;
        ActiveAndroid.addEntity(this);
        return mId;
    }

    /** Deletes the row (foreign keys declared with ON DELETE CASCADE take their rows with it). */
    public void delete() {
        if (mId == null) {
            return;
        }
        TableInfo info = TableInfo.get(getClass());
        SQLiteDatabase db = ActiveAndroid.ensureTable(getClass());
        db.delete(info.getTableName(), quote(info.getIdName()) + " = ?", new String[] {String.valueOf(mId)});
        ActiveAndroid.removeEntity(this);
    }

    /** The row with that id (always read from the database), or null. */
    public static <T extends Model> T load(Class<T> type, long id) {
        TableInfo info = TableInfo.get(type);
        return new Select().from(type).where(quote(info.getIdName()) + " = ?", id).executeSingle();
    }

    /** Sets the id from the cursor's id column, registers this instance in the entity cache and fills the columns. */
    public final void loadFromCursor(Cursor cursor) {
        TableInfo info = TableInfo.get(getClass());
        int idIndex = cursor.getColumnIndex(info.getIdName());
        if (idIndex >= 0 && !cursor.isNull(idIndex)) {
            mId = cursor.getLong(idIndex);
            ActiveAndroid.addEntity(this); // before filling, so references back to this row resolve to it
        }
        info.getFiller().loadFromCursor(this, cursor);
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Model && mId != null) {
            Model other = (Model) obj;
            return mId.equals(other.mId)
                    && TableInfo.get(getClass()).getTableName().equals(TableInfo.get(other.getClass()).getTableName());
        }
        return this == obj;
    }

    @Override
    public int hashCode() {
        int prime = 739;
        int hash = prime + prime * (mId == null ? super.hashCode() : mId.hashCode());
        return hash + prime * TableInfo.get(getClass()).getTableName().hashCode();
    }

    @Override
    public String toString() {
        return TableInfo.get(getClass()).getTableName() + "@" + mId;
    }
}
