/*
 * A bare SQLiteOpenHelper that stores its constructor arguments in fields and leaves both
 * lifecycle callbacks empty. As a result, a newly created database has no tables, and version
 * changes migrate nothing.
 */
package com.cyrimex.senestro.core.utils;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

public class SQLiteUtils extends SQLiteOpenHelper {

    private final Context m_context;
    private final String m_databaseName;
    private SQLiteDatabase.CursorFactory m_cursorFactory;
    private DatabaseErrorHandler m_databaseErrorHandler;
    private int m_databaseVersion;
    private String m_currentStatement;

    /**
     * Every argument is passed straight to SQLiteOpenHelper; a null databaseName gives an
     * in-memory database, and a version below 1 makes the super constructor throw
     * IllegalArgumentException.
     */
    public SQLiteUtils(@Nullable Context context, @Nullable String databaseName, @Nullable SQLiteDatabase.CursorFactory factory, int version, @Nullable DatabaseErrorHandler errorHandler) {
        super(context, databaseName, factory, version, errorHandler);
        m_context = context;
        m_databaseName = databaseName;
        m_cursorFactory = factory;
        m_databaseVersion = version;
        m_databaseErrorHandler = errorHandler;
    }

    /**
     * Runs once, when the database file is first created; tables would have to be created here,
     * and none are.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Runs when the stored version is lower than the constructor's version; the version number is
     * then raised without any schema change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
