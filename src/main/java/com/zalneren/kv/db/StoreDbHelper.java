/*
 * Opens an SQLite database named after the table and, on first creation, creates that table with
 * an aid column of varchar(32) and an adf column of varchar(36), lengths SQLite does not enforce.
 * onUpgrade only logs, so raising the version keeps the existing table and rows.
 */
package com.zalneren.kv.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * KeyValueStore开启的数据库里创建表的辅助类
 */
public class StoreDbHelper extends SQLiteOpenHelper {
    // 自定义的表名
    String tableName;

    public StoreDbHelper(Context context, String tableName, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, tableName, factory, version);
        this.tableName = tableName;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String createTableSQL = "create table " + tableName + "(aid varchar(32)," + "adf varchar(36)" + ")";
        Log.i("TestSQLite", "create Database------------->");
        db.execSQL(createTableSQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("TestSQLite", "update Database------------->");
    }
}
