/*
 * Routes the three write calls unchanged to the subclass's performInsert, performUpdate and
 * performDelete and returns their results as they are; query and getType stay with the subclass.
 * openHelper is set in onCreate, which the system calls before any of them.
 */
package com.mivorio.dev288282.app335976;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A content provider over one SQLite database: insert, update and delete hand on to the
 * subclass's perform methods, which work on openHelper's database and call notifyChange for what
 * they changed.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Set once in onCreate and used by the subclass's perform methods; null before that.
     */
    protected SQLiteOpenHelper openHelper;

    /** The database helper; called once, when the provider is created. */
    public abstract SQLiteOpenHelper getSQLiteOpenHelper(Context context);

    public abstract Uri performInsert(Uri uri, ContentValues values);

    public abstract int performUpdate(Uri uri, ContentValues values, String where, String[] whereArgs);

    public abstract int performDelete(Uri uri, String where, String[] whereArgs);

    @Override
    public boolean onCreate() {
        openHelper = getSQLiteOpenHelper(getContext());
        // true tells the system the provider started.
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return performInsert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        return performUpdate(uri, values, where, whereArgs);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        return performDelete(uri, where, whereArgs);
    }

    /** Tells the observers of uri (and of the URIs under it) that its data changed. */
    protected void notifyChange(Uri uri) {
        // The null observer excludes no one, so every registered observer is told of the change.
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
