package hub.mnetalking.com.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteException;

import java.io.File;

/**
 * Works like SQLiteOpenHelper, but the database file is new File(folder, name) instead of a file
 * in the app's private database folder. The open database is kept until close().
 */
public abstract class SDCardSQLiteOpenHelper {

    private final File mFile;
    private final CursorFactory mFactory;
    private final int mNewVersion;

    private SQLiteDatabase mDatabase;
    private boolean mIsInitializing;

    /**
     * Creates the folder right away, so files can be downloaded into it before the database is
     * first opened.
     */
    public SDCardSQLiteOpenHelper(String folder, String name, CursorFactory factory, int version) {
        File dir = new File(folder);
        dir.mkdirs();
        mFile = new File(dir, name);
        mFactory = factory;
        mNewVersion = version;
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        return getDatabaseLocked(true);
    }

    /**
     * Opens the database for writing when possible; if that fails it is opened read-only, as
     * SQLiteOpenHelper does.
     */
    public synchronized SQLiteDatabase getReadableDatabase() {
        return getDatabaseLocked(false);
    }

    private SQLiteDatabase getDatabaseLocked(boolean writable) {
        if (mDatabase != null) {
            if (!mDatabase.isOpen()) {
                mDatabase = null;
            } else if (!writable || !mDatabase.isReadOnly()) {
                return mDatabase;
            }
        }

        if (mIsInitializing) {
            throw new IllegalStateException("getDatabase called recursively");
        }

        SQLiteDatabase db = mDatabase;
        try {
            mIsInitializing = true;

            if (db != null) {
                // Open read-only before; reopen it for writing.
                db.close();
                db = null;
            }
            try {
                db = SQLiteDatabase.openOrCreateDatabase(mFile, mFactory);
            } catch (SQLiteException e) {
                if (writable) {
                    throw e;
                }
                db = SQLiteDatabase.openDatabase(mFile.getPath(), mFactory, SQLiteDatabase.OPEN_READONLY);
            }

            // Version 0 is a new file: onCreate. A lower version: onUpgrade. A higher one is left
            // as it is.
            int version = db.getVersion();
            if (version < mNewVersion) {
                if (db.isReadOnly()) {
                    throw new SQLiteException("Can't upgrade read-only database from version "
                            + version + " to " + mNewVersion + ": " + mFile.getPath());
                }
                db.beginTransaction();
                try {
                    if (version == 0) {
                        onCreate(db);
                    } else {
                        onUpgrade(db, version, mNewVersion);
                    }
                    db.setVersion(mNewVersion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            mDatabase = db;
            return db;
        } finally {
            mIsInitializing = false;
            if (db != null && db != mDatabase) {
                db.close();
            }
        }
    }

    /**
     * Closes the open database; the next get...Database call opens it again.
     */
    public synchronized void close() {
        if (mIsInitializing) {
            throw new IllegalStateException("Closed during initialization");
        }
        if (mDatabase != null && mDatabase.isOpen()) {
            mDatabase.close();
        }
        mDatabase = null;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
