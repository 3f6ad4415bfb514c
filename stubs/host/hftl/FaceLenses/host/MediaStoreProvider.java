/*
 * Host side (Android's media provider): a stand-in for MediaStore's images, a ContentProvider
 * for authority "media" that the host registers. Rows live in SQLite, pictures as files under
 * the external storage directory, in the row's RELATIVE_PATH. Only what FaceLenses calls:
 * insert, openFile, query and delete.
 */
package hftl.FaceLenses.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT,"
                + " relative_path TEXT, date_modified INTEGER, _data TEXT)");
        return true;
    }

    /** Adds a row and names its file after the display name, as a new picture of the collection. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(MediaColumns.DATE_MODIFIED)) row.put(MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        File dir = new File(Environment.getExternalStorageDirectory(), row.getAsString(MediaColumns.RELATIVE_PATH));
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        String name = row.getAsString(MediaColumns.DISPLAY_NAME);
        File file = new File(dir, name + ".jpg");
        for (int n = 1; file.exists(); n++) file = new File(dir, name + " (" + n + ").jpg");
        row.put(MediaColumns.DATA, file.getPath());
        long id = db.insert("images", null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = pathOf(uri);
        if (path == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** Removes a picture's row and file. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String path = pathOf(uri);
        if (path == null) return 0;
        new File(path).delete();
        return db.delete("images", "_id = ?", new String[]{String.valueOf(ContentUris.parseId(uri))});
    }

    private String pathOf(Uri uri) {
        try (Cursor row = db.query("images", new String[]{MediaColumns.DATA}, "_id = ?",
                new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
