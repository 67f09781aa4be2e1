/*
 * Stand-in for the system downloads provider (authority downloads): one table holding the columns
 * the app reads, in android.provider.Downloads.Impl's terms. all_downloads and my_downloads both
 * read it, with the selection the caller passes; insert, update and delete change it and notify
 * the observers of content://downloads/all_downloads, as the download service does. A test or the
 * start writes the rows the service would write for a download that DownloadManager enqueued.
 */
package downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class DownloadsProvider extends ContentProvider {

    public static final Uri ALL_DOWNLOADS = Uri.parse("content://downloads/all_downloads");
    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY, uri TEXT,"
                + " status INTEGER, current_bytes INTEGER DEFAULT 0, total_bytes INTEGER DEFAULT -1,"
                + " deleted INTEGER DEFAULT 0, notificationpackage TEXT, _data TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mDatabase.query("downloads", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDatabase.insert("downloads", null, values);
        notifyChange();
        return ContentUris.withAppendedId(ALL_DOWNLOADS, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDatabase.update("downloads", values, selection, selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDatabase.delete("downloads", selection, selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public void shutdown() {
        mDatabase.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(ALL_DOWNLOADS, null);
    }
}
