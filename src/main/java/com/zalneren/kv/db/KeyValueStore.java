/*
 * Stores string pairs in an SQLite table whose name also names the database file, with column aid
 * holding the key and adf the value. Each call builds a new StoreDbHelper, so the table is created
 * on first use; putValue appends rows and getValue reads the last matching one.
 */
package com.zalneren.kv.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 基于SQLite的简单键值存储
 */
public class KeyValueStore {
    StoreDbHelper helper;
    SQLiteDatabase database;
    // 自定义的表名
    String tableName;
    // 其他所需参数
    Context context;
    int version;
    SQLiteDatabase.CursorFactory factory;

    public KeyValueStore(Context context, String tableName, SQLiteDatabase.CursorFactory factory, int version) {
        this.context = context;
        this.tableName = tableName;
        this.factory = factory;
        this.version = version;
    }

    /**
     * 通过key获取value
     * @param key 键
     * @return 最后一条匹配记录的值，没有则为null
     */
    public String getValue(String key) {
        helper = new StoreDbHelper(context, tableName, null, version);
        database = helper.getReadableDatabase();
        // With no ORDER BY the row order is whatever SQLite returns; the last cursor row wins, and
        // null is returned when no row matches.
        Cursor cursor = database.query(tableName, new String[] { "adf" }, "aid=?", new String[] { key }, null, null, null);
        if (cursor.moveToLast()) {
            return cursor.getString(0);
        } else {
            return null;
        }
    }

    /**
     * 存储一组键值对
     * @param key 键
     * @param value 值
     */
    public void putValue(String key, String value) {
        helper = new StoreDbHelper(context, tableName, null, version);
        database = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("aid", key);
        cv.put("adf", value);
        // Plain insert: writing a key twice leaves two rows, and getValue then picks whichever the
        // cursor yields last.
        database.insert(tableName, null, cv);
        database.close();
    }
}
