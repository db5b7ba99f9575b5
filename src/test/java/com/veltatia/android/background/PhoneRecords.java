/*
 * The device's call log (content://call_log/calls) and text-message store (content://sms), which
 * Android's telephony providers hold and Robolectric lacks: a table each in an in-memory SQLite
 * database, filled by what the phone and messaging apps write (insert) and read by query with the
 * caller's columns, selection and order; an insert tells the observers of the changed row.
 */
package com.veltatia.android.background;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

public class PhoneRecords extends ContentProvider {

    private SQLiteDatabase db;

    /** Installs the two stores on the device. */
    static void install() {
        Robolectric.setupContentProvider(PhoneRecords.class, "call_log");
        Robolectric.setupContentProvider(PhoneRecords.class, "sms");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE call_log (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, name TEXT, numbertype INTEGER, duration INTEGER, date INTEGER)");
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, type INTEGER, date INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(uri.getAuthority(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority()), db.insert(uri.getAuthority(), null, values));
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(uri.getAuthority(), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(uri.getAuthority(), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
