/*
 * Stand-in for the device's media store (authority "media"), which Robolectric lacks: rows of
 * images, downloads and other files in an SQLite table, their content in files under a temp folder.
 * A collection Uri (…/images/media, …/downloads, …/file) takes insert, query, update and delete; an
 * item Uri (…/<id>) takes query, update, delete and openFile. Set it up with install().
 */
package host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private static File sRoot;
    private static MediaStoreProvider sInstalled;
    private SQLiteDatabase mDb;

    /** Registers the provider; the files stay in one folder for the whole run, as on a device. */
    public static MediaStoreProvider install() {
        if (sInstalled != null) {
            sInstalled.mDb.close();
        }
        sInstalled = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        return sInstalled;
    }

    private static File getRoot() {
        if (sRoot == null) {
            try {
                sRoot = Files.createTempDirectory("media-store").toFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return sRoot;
    }

    @Override
    public boolean onCreate() {
        // The table lives only in memory, so each install() starts with no rows while the files
        // under the temp folder remain; a device's media store keeps its rows along with its
        // files.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, collection TEXT, _data TEXT,"
                + " _display_name TEXT, title TEXT, mime_type TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0,"
                + " date_added INTEGER)");
        return true;
    }

    /** "images", "downloads" or "file", whatever the volume. */
    private static String collection(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() > 1 ? segments.get(1) : "file";
    }

    private static boolean isItem(Uri uri) {
        return TextUtils.isDigitsOnly(uri.getLastPathSegment()) && uri.getPathSegments().size() > 2;
    }

    /** The rows a Uri names, and the caller's selection. */
    private static String where(Uri uri, String selection) {
        String own = isItem(uri) ? "_id = ?" : "collection = ?";
        return TextUtils.isEmpty(selection) ? own : own + " AND (" + selection + ")";
    }

    /** The Uri's own argument, then the caller's. */
    private static String[] args(Uri uri, String[] selectionArgs) {
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = isItem(uri) ? uri.getLastPathSegment() : collection(uri);
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (name == null) {
            name = "file" + System.nanoTime();
        }
        String relativePath = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (relativePath == null) {
            relativePath = "downloads".equals(collection(uri)) ? "Download" : "Pictures";
        }
        File file = new File(new File(getRoot(), relativePath), name);
        for (int i = 1; file.exists(); i++) {
            // A taken name gets a number put in front, as in 1_photo.jpg, and the row's display
            // name stays the name asked for; a device's media store instead numbers the name
            // before its extension, as in photo (1).jpg.
            file = new File(new File(getRoot(), relativePath), i + "_" + name);
        }
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put("collection", collection(uri));
        row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        long id = mDb.insert("files", null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query("files", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update("files", values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try (Cursor cursor = query(uri, new String[] {MediaStore.MediaColumns.DATA}, selection, selectionArgs, null)) {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
        }
        return mDb.delete("files", where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        try (Cursor cursor = query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (isItem(uri) && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        }
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Every Uri gets a null type here, while a device's media store gives the MIME type of an
        // item and a directory type for a collection.
        return null;
    }

    /**
     * Robolectric's own MediaStore shadow answers getBitmap with a blank bitmap; on a device it
     * decodes what the media store holds, as this does.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowImagesMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }
}
