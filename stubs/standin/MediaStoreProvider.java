// Stand-in for the device's media store (MediaStore images), which Robolectric lacks. A test or
// run registers it for the authority "media", e.g.
//   Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
// Rows live in an in-memory SQLite table; each row's bytes live in a real file
// <cache dir>/media/<id>. As on a device, RELATIVE_PATH is kept with a trailing "/", DATE_ADDED is
// set in seconds on insert and SIZE follows the bytes written.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Serves queries, inserts, updates and file opens on an in-memory table. insert makes an empty
 * cache file for each row and stores its path in _data, so bytes written through openFile show up
 * as SIZE on the next query. A row id at the end of the URI is ANDed into the caller's selection
 * as the first argument.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String TABLE = "images";
    private static final String RELATIVE_PATH = MediaStore.Images.Media.RELATIVE_PATH;

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " _display_name TEXT, mime_type TEXT, relative_path TEXT,"
                + " is_pending INTEGER DEFAULT 0, _size INTEGER DEFAULT 0, date_added INTEGER, _data TEXT)");
        return true;
    }

    /** content://media/<volume>/images/media[/<id>] */
    private static boolean isImages(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() >= 3 && segments.size() <= 4
                && "images".equals(segments.get(1)) && "media".equals(segments.get(2));
    }

    private static String rowId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() == 4 ? segments.get(3) : null;
    }

    private static String where(Uri uri, String selection) {
        return rowId(uri) == null ? selection : DatabaseUtils.concatenateWhere("_id = ?", selection);
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        String id = rowId(uri);
        return id == null ? selectionArgs : selectionArgs == null ? new String[]{id}
                : DatabaseUtils.appendSelectionArgs(new String[]{id}, selectionArgs);
    }

    /** Adds the trailing "/" a device keeps on RELATIVE_PATH; _data is the provider's own. */
    private static ContentValues clean(ContentValues values) {
        ContentValues copy = values == null ? new ContentValues() : new ContentValues(values);
        String relativePath = copy.getAsString(RELATIVE_PATH);
        if (relativePath != null && !relativePath.endsWith("/")) {
            copy.put(RELATIVE_PATH, relativePath + "/");
        }
        copy.remove(MediaStore.Images.Media.DATA);
        return copy;
    }

    /** SIZE follows the bytes in each row's file. */
    private void refreshSizes() {
        Cursor cursor = db.query(TABLE, new String[]{"_id", "_data"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            ContentValues size = new ContentValues();
            size.put(MediaStore.Images.Media.SIZE, new File(cursor.getString(1)).length());
            db.update(TABLE, size, "_id = ?", new String[]{cursor.getString(0)});
        }
        cursor.close();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        refreshSizes();
        return db.query(TABLE, projection, where(uri, selection), whereArgs(uri, selectionArgs),
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = clean(values);
        if (!row.containsKey(MediaStore.Images.Media.DATE_ADDED)) {
            row.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        long id = db.insert(TABLE, null, row);
        if (id < 0) {
            return null;
        }
        File file = new File(new File(getContext().getCacheDir(), "media"), String.valueOf(id));
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ContentValues data = new ContentValues();
        data.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        db.update(TABLE, data, "_id = ?", new String[]{String.valueOf(id)});
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(TABLE, clean(values), where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and always reports zero rows, whereas the platform's media store removes
        // the matching rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!isImages(uri) || rowId(uri) == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        Cursor cursor = db.query(TABLE, new String[]{"_data"}, "_id = ?", new String[]{rowId(uri)},
                null, null, null);
        String path = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        if (path == null) {
            throw new FileNotFoundException("No row for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }
}
