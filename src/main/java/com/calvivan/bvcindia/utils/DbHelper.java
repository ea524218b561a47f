/*
 * Keeps one text value of the logged-in user's data in a local SQLite database, in a single-column
 * table. insertUserData replaces any stored row, getuserData reads the first row back or returns
 * null when the table is empty, and deleteUserData empties the table.
 */
package com.calvivan.bvcindia.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class DbHelper extends
        SQLiteOpenHelper
{
    Context con;
    private static final String DATABASE_NAME = "bvc_userdata";
    private static final String USER_DATA_TABLE_NAME = "userData";


    private HashMap hp;

    public DbHelper(Context context)
    {
        // Schema version 1 with the default cursor factory; onCreate runs only when the database
        // file is first created.
        super(context, DATABASE_NAME , null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "create table if not exists "+USER_DATA_TABLE_NAME+"(userLoginData text)"
        );

    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public boolean   insertUserData  (String data)
    { SQLiteDatabase db = this.getWritableDatabase();
        // Clearing the table before inserting keeps at most one row, so getuserData always reads
        // the latest value.
        db.delete(USER_DATA_TABLE_NAME, null, null);
        ContentValues contentValues;
        contentValues = new ContentValues();
        contentValues.put("userLoginData",data);
        db.insert(USER_DATA_TABLE_NAME, null, contentValues);
        return true; }

    public String getuserData()
    {   SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from "+USER_DATA_TABLE_NAME, null );
        // An empty table gives null, which callers can tell apart from a stored empty string.
        if(res.getCount() == 0) { return null; } else {
            String val="";
            res.moveToFirst();
            val  = res.getString(res.getColumnIndex("userLoginData"));
            res.close();
        return val; } }


    public Integer   deleteUserData()
    { SQLiteDatabase db = this.getWritableDatabase();
        // Returns the number of rows removed: 0 when nothing was stored, and normally 1 because
        // insertUserData keeps a single row.
        return db.delete(USER_DATA_TABLE_NAME,
                null ,
                null); }
}
