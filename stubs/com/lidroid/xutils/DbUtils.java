// Stand-in for xUtils 2's DbUtils: stores objects in SQLite, one table per class and one TEXT column
// per non-static field; values are bound as parameters.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class DbUtils {
    private final SQLiteDatabase db;

    private DbUtils(SQLiteDatabase db) {
        this.db = db;
    }

    public static DbUtils create(Context context) {
        return new DbUtils(new SQLiteOpenHelper(context.getApplicationContext(), "xUtils.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase());
    }

    public void save(Object entity) throws DbException {
        try {
            List<Field> fields = table(entity.getClass());
            StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < values.length; i++) {
                Field f = fields.get(i);
                cols.append(i == 0 ? "" : ",").append('"').append(f.getName()).append('"');
                marks.append(i == 0 ? "?" : ",?");
                Object v = f.get(entity);
                values[i] = v == null ? null : String.valueOf(v);
            }
            db.execSQL("INSERT INTO " + name(entity.getClass()) + " (" + cols + ") VALUES (" + marks + ")", values);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public <T> List<T> findAll(Class<T> type) throws DbException {
        List<T> list = new ArrayList<T>();
        try {
            List<Field> fields = table(type);
            Constructor<T> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            // A class that was never saved gives an empty list, because table() has just created
            // its table; xUtils 2 returns null when the table does not exist.
            try (Cursor cursor = db.rawQuery("SELECT * FROM " + name(type) + " ORDER BY rowid", null)) {
                while (cursor.moveToNext()) {
                    T item = ctor.newInstance();
                    for (Field f : fields) {
                        String s = cursor.getString(cursor.getColumnIndexOrThrow(f.getName()));
                        if (s != null) f.set(item, parse(f.getType(), s));
                    }
                    list.add(item);
                }
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
        return list;
    }

    public void deleteAll(Class<?> type) throws DbException {
        try {
            table(type);
            db.execSQL("DELETE FROM " + name(type));
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    private static String name(Class<?> type) {
        return '"' + type.getName().replace('.', '_') + '"';
    }

    // The stored fields of a class; creates its table when missing.
    private List<Field> table(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        StringBuilder cols = new StringBuilder();
        // Every non-static field, inherited ones included, becomes an untyped TEXT column with no
        // primary key; xUtils 2 itself types its columns by field type and needs an id field.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
                f.setAccessible(true);
                fields.add(f);
                cols.append(cols.length() == 0 ? "" : ",").append('"').append(f.getName()).append("\" TEXT");
            }
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS " + name(type) + " (" + cols + ")");
        return fields;
    }

    private static Object parse(Class<?> t, String s) {
        if (t == int.class || t == Integer.class) return Integer.valueOf(s);
        if (t == long.class || t == Long.class) return Long.valueOf(s);
        if (t == boolean.class || t == Boolean.class) return Boolean.valueOf(s);
        if (t == double.class || t == Double.class) return Double.valueOf(s);
        if (t == float.class || t == Float.class) return Float.valueOf(s);
        return s;
    }
}
