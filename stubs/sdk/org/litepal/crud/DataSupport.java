// Stand-in for the LitePal ORM (not served by any registry): DataSupport keeps a model's fields in
// the app's SQLite database "attendance.db". One table per model class (its simple name, lower
// case), made on first use from the declared non-static, non-transient fields of type
// int/long/boolean/double/float/String; the primary key column is "id", so a field named id is
// skipped. Only findAll, deleteAll and saveAll, the members the app calls, are here.
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.LitePalApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataSupport {
    private static final String DB_NAME = "attendance.db";
    private static Context helperContext;
    private static SQLiteOpenHelper helper;
    private static final Set<String> readyTables = new HashSet<String>();

    public static synchronized <T> List<T> findAll(Class<T> modelClass, long... ids) {
        SQLiteDatabase db = table(modelClass);
        String where = null;
        String[] args = null;
        if (ids != null && ids.length > 0) {
            StringBuilder sb = new StringBuilder("id IN (");
            args = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                sb.append(i == 0 ? "?" : ",?");
                args[i] = String.valueOf(ids[i]);
            }
            where = sb.append(")").toString();
        }
        List<Field> fields = columns(modelClass);
        List<T> result = new ArrayList<T>();
        Cursor c = db.query(tableName(modelClass), null, where, args, null, null, "id");
        try {
            Constructor<T> ctor = modelClass.getDeclaredConstructor();
            ctor.setAccessible(true);
            while (c.moveToNext()) {
                T model = ctor.newInstance();
                for (Field f : fields) {
                    int col = c.getColumnIndex(f.getName());
                    if (col < 0 || c.isNull(col)) {
                        continue;
                    }
                    Class<?> t = f.getType();
                    if (t == int.class) f.setInt(model, c.getInt(col));
                    else if (t == long.class) f.setLong(model, c.getLong(col));
                    else if (t == boolean.class) f.setBoolean(model, c.getInt(col) != 0);
                    else if (t == double.class) f.setDouble(model, c.getDouble(col));
                    else if (t == float.class) f.setFloat(model, c.getFloat(col));
                    else f.set(model, c.getString(col));
                }
                result.add(model);
            }
        } catch (Exception e) {
            throw new RuntimeException("cannot read " + modelClass.getName(), e);
        } finally {
            c.close();
        }
        return result;
    }

    /** Deletes all rows; conditions, if given, are a where clause followed by its ? arguments. */
    public static synchronized int deleteAll(Class<?> modelClass, String... conditions) {
        SQLiteDatabase db = table(modelClass);
        String where = null;
        String[] args = null;
        if (conditions != null && conditions.length > 0) {
            where = conditions[0];
            args = Arrays.copyOfRange(conditions, 1, conditions.length);
        }
        return db.delete(tableName(modelClass), where, args);
    }

    public static synchronized <T extends DataSupport> void saveAll(Collection<T> collection) {
        if (collection == null || collection.isEmpty()) {
            return;
        }
        Class<?> modelClass = collection.iterator().next().getClass();
        SQLiteDatabase db = table(modelClass);
        List<Field> fields = columns(modelClass);
        db.beginTransaction();
        try {
            for (T model : collection) {
                ContentValues values = new ContentValues();
                for (Field f : fields) {
                    Object v = f.get(model);
                    String name = f.getName();
                    if (v == null) values.putNull(name);
                    else if (v instanceof Integer) values.put(name, (Integer) v);
                    else if (v instanceof Long) values.put(name, (Long) v);
                    else if (v instanceof Boolean) values.put(name, (Boolean) v ? 1 : 0);
                    else if (v instanceof Double) values.put(name, (Double) v);
                    else if (v instanceof Float) values.put(name, (Float) v);
                    else values.put(name, (String) v);
                }
                // The row id that SQLite assigns is dropped here, so saved models get no id,
                // whereas LitePal gives each saved model its generated id.
                db.insertOrThrow(tableName(model.getClass()), null, values);
            }
            db.setTransactionSuccessful();
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
        }
    }

    private static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }

    private static List<Field> columns(Class<?> modelClass) {
        List<Field> result = new ArrayList<Field>();
        for (Field f : modelClass.getDeclaredFields()) {
            int mod = f.getModifiers();
            Class<?> t = f.getType();
            boolean supported = t == int.class || t == long.class || t == boolean.class
                    || t == double.class || t == float.class || t == String.class;
            if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                    || !supported || f.getName().equalsIgnoreCase("id")) {
                continue;
            }
            f.setAccessible(true);
            result.add(f);
        }
        return result;
    }

    private static String sqlType(Class<?> t) {
        if (t == double.class || t == float.class) return "REAL";
        if (t == String.class) return "TEXT";
        return "INTEGER";
    }

    /** The database with modelClass's table made (and any newly declared columns added). */
    private static SQLiteDatabase table(Class<?> modelClass) {
        Context context = LitePalApplication.getContext();
        if (context == null) {
            throw new IllegalStateException("LitePalApplication has not been created");
        }
        if (helper == null || helperContext != context) {
            if (helper != null) {
                helper.close();
            }
            helperContext = context;
            readyTables.clear();
            // The version is fixed at 1 and both callbacks are empty, unlike LitePal, which takes
            // the database name, version and mapped classes from litepal.xml and creates or
            // upgrades tables from them; here table() only ever adds missing columns and never
            // drops or retypes one.
            helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = tableName(modelClass);
        if (readyTables.add(table)) {
            db.execSQL("CREATE TABLE IF NOT EXISTS \"" + table
                    + "\" (id INTEGER PRIMARY KEY AUTOINCREMENT)");
            Set<String> existing = new HashSet<String>();
            Cursor c = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
            try {
                while (c.moveToNext()) {
                    existing.add(c.getString(c.getColumnIndex("name")).toLowerCase());
                }
            } finally {
                c.close();
            }
            for (Field f : columns(modelClass)) {
                if (!existing.contains(f.getName().toLowerCase())) {
                    db.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + f.getName()
                            + "\" " + sqlType(f.getType()));
                }
            }
        }
        return db;
    }
}
