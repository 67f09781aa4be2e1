/*
 * Stand-in for the launcher's folder provider (authority com.obtatec.launcher.settings). Each super
 * folder holds up to CAPACITY apps: query meta/superfolder/emptycount/<folder> answers one row with
 * the room left, insert meta/superfolder/update/<package> with folderTitle, title and icon puts the
 * app into that folder, and delete on the same address takes it out of its folder.
 */
package launcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LauncherProvider extends ContentProvider {

    public static final int CAPACITY = 12;
    /** Folder title to the apps it holds: package to the values the app inserted. */
    public final Map<String, Map<String, ContentValues>> folders = new LinkedHashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() != 4 || !path.get(2).equals("emptycount")) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {"emptycount"});
        Map<String, ContentValues> apps = folders.get(path.get(3));
        cursor.addRow(new Object[] {CAPACITY - (apps == null ? 0 : apps.size())});
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        List<String> path = uri.getPathSegments();
        if (path.size() != 4 || !path.get(2).equals("update")) {
            return null;
        }
        folders.computeIfAbsent(values.getAsString("folderTitle"), title -> new LinkedHashMap<>())
                .put(path.get(3), new ContentValues(values));
        return uri;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        int removed = 0;
        for (Map<String, ContentValues> apps : folders.values()) {
            if (apps.remove(path.get(path.size() - 1)) != null) {
                removed++;
            }
        }
        return removed;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
