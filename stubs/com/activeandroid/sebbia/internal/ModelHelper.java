// Stand-in for com.activeandroid.sebbia.internal.ModelHelper (ActiveAndroid, Sebbia fork), which can't be had here.
// Column value conversions used by the generated fillers and by the stand-in's reflection filler.
// getModel/getSerializable are generic (the published ones return Object) because the app's Photo filler
// assigns their results without a cast.
package com.activeandroid.sebbia.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.ActiveAndroid;
import com.activeandroid.sebbia.Model;

import java.lang.reflect.Modifier;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public final class ModelHelper {
    private ModelHelper() {
    }

    /** True for the types stored through a type serializer (as in ActiveAndroid: Date and Calendar, as epoch millis). */
    public static boolean isSerializable(Class<?> type) {
        return Date.class.isAssignableFrom(type) || Calendar.class.isAssignableFrom(type);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getSerializable(Cursor cursor, Class<T> type, int columnIndex) {
        if (columnIndex < 0 || cursor.isNull(columnIndex)) {
            return null;
        }
        long millis = cursor.getLong(columnIndex);
        if (Calendar.class.isAssignableFrom(type)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis);
            return (T) calendar;
        }
        if (type == java.sql.Date.class) {
            return (T) new java.sql.Date(millis);
        }
        if (Date.class.isAssignableFrom(type)) {
            return (T) new Date(millis);
        }
        throw new IllegalArgumentException("No serializer for " + type);
    }

    public static void setSerializable(ContentValues values, Class<?> type, Object value, String column) {
        Long millis = serializedMillis(type, value);
        if (millis == null) {
            values.putNull(column);
        } else {
            values.put(column, millis);
        }
    }

    public static void setSerializable(SQLiteStatement statement, Map<String, Integer> columns, Class<?> type, Object value, String column) {
        Long millis = serializedMillis(type, value);
        if (millis == null) {
            statement.bindNull(columns.get(column));
        } else {
            statement.bindLong(columns.get(column), millis);
        }
    }

    private static Long serializedMillis(Class<?> type, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Calendar) {
            return ((Calendar) value).getTimeInMillis();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        throw new IllegalArgumentException("No serializer for " + type);
    }

    /**
     * The model whose id is stored in the column: the cached instance if one is loaded, else loaded with
     * Model.load. Null for SQL NULL, a missing column (index -1) or a row that no longer exists.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getModel(Cursor cursor, Class<T> type, int columnIndex) {
        if (columnIndex < 0 || cursor.isNull(columnIndex) || !Model.class.isAssignableFrom(type)
                || Modifier.isAbstract(type.getModifiers())) {
            return null;
        }
        Class<? extends Model> modelType = (Class<? extends Model>) type;
        long id = cursor.getLong(columnIndex);
        Model cached = ActiveAndroid.getCachedEntity(modelType, id);
        if (cached != null) {
            return (T) cached;
        }
        return (T) Model.load(modelType, id);
    }

    // ---- used by the stand-in's reflection filler and table builder ----

    /** The SQLite column type for a field type, or null when ActiveAndroid has no mapping (the field is not stored). */
    static String sqlType(Class<?> type) {
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        if (type == String.class || type == char.class || type == Character.class || type.isEnum()) {
            return "TEXT";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        if (Model.class.isAssignableFrom(type) || isSerializable(type)) {
            return "INTEGER";
        }
        return null;
    }

    /** Reads a column as the field type wants it; null for SQL NULL or a missing column. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object read(Cursor cursor, Class<?> type, int index) {
        if (index < 0 || cursor.isNull(index)) {
            return null;
        }
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        }
        if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        }
        if (type == short.class || type == Short.class) {
            return cursor.getShort(index);
        }
        if (type == byte.class || type == Byte.class) {
            return (byte) cursor.getInt(index);
        }
        if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        }
        if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        }
        if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        }
        if (type == String.class) {
            return cursor.getString(index);
        }
        if (type == char.class || type == Character.class) {
            String s = cursor.getString(index);
            return s.isEmpty() ? null : s.charAt(0);
        }
        if (type == byte[].class) {
            return cursor.getBlob(index);
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, cursor.getString(index));
        }
        if (Model.class.isAssignableFrom(type)) {
            return getModel(cursor, type, index);
        }
        return getSerializable(cursor, type, index);
    }

    /** Puts a field value into ContentValues under its column (Model values as their id). */
    static void put(ContentValues values, String column, Class<?> type, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Model) {
            values.put(column, ((Model) value).getId());
        } else if (value instanceof Integer) {
            values.put(column, (Integer) value);
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else if (value instanceof Short) {
            values.put(column, (Short) value);
        } else if (value instanceof Byte) {
            values.put(column, (Byte) value);
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value);
        } else if (value instanceof Float) {
            values.put(column, (Float) value);
        } else if (value instanceof Double) {
            values.put(column, (Double) value);
        } else if (value instanceof String || value instanceof Character) {
            values.put(column, value.toString());
        } else if (value instanceof byte[]) {
            values.put(column, (byte[]) value);
        } else if (value instanceof Enum) {
            values.put(column, ((Enum<?>) value).name());
        } else {
            setSerializable(values, type, value, column);
        }
    }

    /** Converts a query argument to what SQLite compares: Model to its id, Boolean to 1/0, Enum to its name, dates to millis. */
    public static Object toSqlArgument(Object arg) {
        if (arg instanceof Model) {
            return ((Model) arg).getId();
        }
        if (arg instanceof Boolean) {
            return ((Boolean) arg) ? 1L : 0L;
        }
        if (arg instanceof Enum) {
            return ((Enum<?>) arg).name();
        }
        if (arg instanceof Date || arg instanceof Calendar) {
            return serializedMillis(arg.getClass(), arg);
        }
        if (arg instanceof Integer || arg instanceof Short || arg instanceof Byte) {
            return ((Number) arg).longValue();
        }
        if (arg instanceof Float) {
            return ((Float) arg).doubleValue();
        }
        if (arg instanceof Character) {
            return arg.toString();
        }
        return arg;
    }
}
