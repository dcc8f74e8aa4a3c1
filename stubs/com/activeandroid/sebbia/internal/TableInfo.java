// Part of the stand-in for ActiveAndroid (Sebbia fork), which can't be had here: what a Model class maps to
// (table name, id column, @Column fields including inherited ones), the SQL that creates its table, and
// its filler (the generated <Model>$$ActiveAndroidModelFiller when one exists, else a reflection filler).
package com.activeandroid.sebbia.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds, on first request, the mapping of a model class and caches it per class: its table name,
 * id column, columns, filler, and the SQL for its table, indexes and added columns. In
 * ActiveAndroid, TableInfo only describes the mapping, and SQLiteUtils builds the CREATE TABLE and
 * index statements.
 */
public final class TableInfo {
    private static final String TAG = "ActiveAndroid";
    private static final Map<Class<?>, TableInfo> INFOS = new ConcurrentHashMap<Class<?>, TableInfo>();

    public static final class ColumnInfo {
        public final Field field;
        public final String name;
        public final Column column;
        final String sqlType;

        ColumnInfo(Field field, String name, Column column, String sqlType) {
            this.field = field;
            this.name = name;
            this.column = column;
            this.sqlType = sqlType;
        }
    }

    private final Class<? extends Model> type;
    private final String tableName;
    private final String idName;
    private final List<ColumnInfo> columns;
    private volatile ModelFiller filler;

    private TableInfo(Class<? extends Model> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        this.tableName = table != null ? table.name() : type.getSimpleName();
        this.idName = table != null ? table.id() : Table.DEFAULT_ID_NAME;
        this.columns = Collections.unmodifiableList(columnsOf(type));
    }

    public static TableInfo get(Class<? extends Model> type) {
        TableInfo info = INFOS.get(type);
        if (info == null) {
            info = new TableInfo(type);
            INFOS.put(type, info);
        }
        return info;
    }

    /** The @Column fields of type and its superclasses up to Model, subclass fields first. */
    private static List<ColumnInfo> columnsOf(Class<?> type) {
        List<ColumnInfo> result = new ArrayList<ColumnInfo>();
        for (Class<?> c = type; c != null && c != Model.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                String sqlType = ModelHelper.sqlType(field.getType());
                if (sqlType == null) {
                    Log.e(TAG, "No type mapping for " + field.getType() + " (" + c.getName() + "." + field.getName() + "); not stored");
                    continue;
                }
                field.setAccessible(true);
                String name = column.name().isEmpty() ? field.getName() : column.name();
                result.add(new ColumnInfo(field, name, column, sqlType));
            }
        }
        return result;
    }

    public Class<? extends Model> getType() {
        return type;
    }

    public String getTableName() {
        return tableName;
    }

    public String getIdName() {
        return idName;
    }

    public List<ColumnInfo> getColumns() {
        return columns;
    }

    public ModelFiller getFiller() {
        if (filler == null) {
            filler = fillerFor(type);
        }
        return filler;
    }

    @SuppressWarnings("unchecked")
    private static ModelFiller fillerFor(Class<?> c) {
        if (c == null || c == Model.class || !Model.class.isAssignableFrom(c)) {
            return null;
        }
        Class<?> fillerClass;
        try {
            fillerClass = Class.forName(c.getName() + ModelFiller.SUFFIX, true, c.getClassLoader());
        } catch (ClassNotFoundException e) {
            return new ReflectionFiller(get((Class<? extends Model>) c).columns);
        }
        try {
            ModelFiller generated = (ModelFiller) fillerClass.getDeclaredConstructor().newInstance();
            generated.superModelFiller = fillerFor(c.getSuperclass());
            return generated;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot instantiate " + fillerClass.getName(), e);
        }
    }

    /** Model-typed columns' classes, whose tables a foreign key of this table refers to. */
    @SuppressWarnings("unchecked")
    public List<Class<? extends Model>> getReferencedTypes() {
        List<Class<? extends Model>> result = new ArrayList<Class<? extends Model>>();
        for (ColumnInfo c : columns) {
            Class<?> t = c.field.getType();
            if (Model.class.isAssignableFrom(t) && isConcreteTable(t)) {
                result.add((Class<? extends Model>) t);
            }
        }
        return result;
    }

    private static boolean isConcreteTable(Class<?> t) {
        return !Modifier.isAbstract(t.getModifiers()) && t.getAnnotation(Table.class) != null;
    }

    static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    @SuppressWarnings("unchecked")
    public String getCreateTableSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(tableName)).append(" (")
                .append(quote(idName)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
        Map<String, Column.ConflictAction> groupActions = new LinkedHashMap<String, Column.ConflictAction>();
        for (ColumnInfo c : columns) {
            sql.append(", ").append(columnDefinition(c));
            String[] names = c.column.uniqueGroups();
            Column.ConflictAction[] actions = c.column.onUniqueConflicts();
            for (int i = 0; i < names.length; i++) {
                List<String> members = groups.get(names[i]);
                if (members == null) {
                    members = new ArrayList<String>();
                    groups.put(names[i], members);
                }
                members.add(quote(c.name));
                if (i < actions.length) {
                    groupActions.put(names[i], actions[i]);
                }
            }
        }
        for (Map.Entry<String, List<String>> group : groups.entrySet()) {
            Column.ConflictAction action = groupActions.get(group.getKey());
            sql.append(", UNIQUE (").append(join(group.getValue())).append(") ON CONFLICT ")
                    .append((action != null ? action : Column.ConflictAction.FAIL).name());
        }
        return sql.append(")").toString();
    }

    /** The column definition used both by CREATE TABLE and by ALTER TABLE ADD COLUMN. */
    @SuppressWarnings("unchecked")
    public String columnDefinition(ColumnInfo c) {
        StringBuilder sql = new StringBuilder(quote(c.name)).append(' ').append(c.sqlType);
        Class<?> t = c.field.getType();
        if (Model.class.isAssignableFrom(t) && isConcreteTable(t)) {
            TableInfo ref = get((Class<? extends Model>) t);
            // The ON UPDATE action is fixed to NO ACTION in this stub, while ActiveAndroid takes
            // it from the column's onUpdate attribute, which this stub's Column does not declare.
            sql.append(" REFERENCES ").append(quote(ref.tableName)).append('(').append(quote(ref.idName)).append(')')
                    .append(" ON DELETE ").append(c.column.onDelete().name().replace('_', ' '))
                    .append(" ON UPDATE NO ACTION");
        }
        return sql.toString();
    }

    public List<String> getCreateIndexSql() {
        List<String> result = new ArrayList<String>();
        for (ColumnInfo c : columns) {
            if (c.column.index()) {
                result.add("CREATE INDEX IF NOT EXISTS " + quote("index_" + tableName + "_" + c.name)
                        + " ON " + quote(tableName) + " (" + quote(c.name) + ")");
            }
        }
        return result;
    }

    private static String join(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(p);
        }
        return sb.toString();
    }

    /** Copies @Column fields by reflection, for model classes without a generated filler. */
    static final class ReflectionFiller extends ModelFiller {
        private final List<ColumnInfo> columns;

        ReflectionFiller(List<ColumnInfo> columns) {
            this.columns = columns;
        }

        @Override
        public void loadFromCursor(Model model, Cursor cursor) {
            for (ColumnInfo c : columns) {
                int index = cursor.getColumnIndex(c.name);
                if (index < 0) {
                    continue;
                }
                Object value = ModelHelper.read(cursor, c.field.getType(), index);
                if (value == null && c.field.getType().isPrimitive()) {
                    continue; // like ActiveAndroid: a NULL leaves a primitive field at its current value
                }
                try {
                    c.field.set(model, value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        @Override
        public void fillContentValues(Model model, ContentValues contentValues) {
            for (ColumnInfo c : columns) {
                ModelHelper.put(contentValues, c.name, c.field.getType(), valueOf(c, model));
            }
        }

        @Override
        public void bindStatement(Model model, SQLiteStatement statement, Map<String, Integer> columnIndexes) {
            ContentValues values = new ContentValues();
            fillContentValues(model, values);
            for (String key : values.keySet()) {
                Integer index = columnIndexes.get(key);
                if (index == null) {
                    continue;
                }
                Object value = values.get(key);
                if (value == null) {
                    statement.bindNull(index);
                } else if (value instanceof byte[]) {
                    statement.bindBlob(index, (byte[]) value);
                } else if (value instanceof Float || value instanceof Double) {
                    statement.bindDouble(index, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    statement.bindLong(index, ((Number) value).longValue());
                } else if (value instanceof Boolean) {
                    statement.bindLong(index, ((Boolean) value) ? 1 : 0);
                } else {
                    statement.bindString(index, value.toString());
                }
            }
        }

        private static Object valueOf(ColumnInfo c, Model model) {
            try {
                return c.field.get(model);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
