package com.calsalor.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the host's media provider (authority "media"), which Robolectric lacks. It lists the
 * .jpg and .png files under external storage, hidden folders left out, as
 * content://media/external/images/media (columns _id, _data) and as
 * content://media/external/images/thumbnails (_id, _data, image_id: one row per image, with the
 * image's own _id and path). content://media/external/images/media/ID is that one image.
 * A selection "column=?" and a sort order of one column (the callers pass "image_id") are
 * understood; rows come sorted by _data otherwise. A file keeps its _id for the life of the
 * provider. An image's type and its file, opened read-only, are served for
 * content://media/external/images/media/ID, which is what MediaStore thumbnails are made from.
 * It changes nothing.
 */
public class MediaProviderStandIn extends ContentProvider {
    private static final String[] MEDIA_COLUMNS = { "_id", "_data" };
    private static final String[] THUMB_COLUMNS = { "_id", "_data", "image_id" };
    private static final Pattern SELECTION = Pattern.compile("\\s*(\\w+)\\s*=\\s*\\?\\s*");

    private final Map<String, Long> ids = new HashMap<String, Long>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> segments = uri.getPathSegments();
        // external/images/media[/ID] or external/images/thumbnails
        if (segments.size() < 3 || !"images".equals(segments.get(1))) return null;
        boolean thumbs = "thumbnails".equals(segments.get(2));
        if (!thumbs && !"media".equals(segments.get(2))) return null;
        String[] columns = thumbs ? THUMB_COLUMNS : MEDIA_COLUMNS;
        if (projection == null) projection = columns;
        int[] picked = new int[projection.length];
        for (int i = 0; i < projection.length; i++) picked[i] = column(columns, projection[i]);

        List<Object[]> rows = new ArrayList<Object[]>();
        for (String path : listImages()) {
            Long id = idOf(path);
            rows.add(thumbs ? new Object[] { id, path, id } : new Object[] { id, path });
        }
        if (segments.size() > 3) rows = filter(rows, 0, String.valueOf(Long.parseLong(segments.get(3))));
        if (selection != null && selection.length() > 0) {
            Matcher m = SELECTION.matcher(selection);
            if (!m.matches() || selectionArgs == null || selectionArgs.length != 1) {
                throw new IllegalArgumentException("Unsupported selection " + selection);
            }
            rows = filter(rows, column(columns, m.group(1)), selectionArgs[0]);
        }
        sort(rows, columns, sortOrder == null ? "_data" : sortOrder);

        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : rows) {
            Object[] out = new Object[projection.length];
            for (int i = 0; i < picked.length; i++) out[i] = row[picked[i]];
            cursor.addRow(out);
        }
        return cursor;
    }

    /** Image files under external storage, hidden folders and files left out, sorted by path. */
    private static List<String> listImages() {
        List<String> found = new ArrayList<String>();
        collect(Environment.getExternalStorageDirectory(), found);
        Collections.sort(found);
        return found;
    }

    private static void collect(File folder, List<String> found) {
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            if (name.startsWith(".")) continue;
            if (file.isDirectory()) collect(file, found);
            else if (name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".png")) found.add(file.getPath());
        }
    }

    private Long idOf(String path) {
        Long id = ids.get(path);
        if (id == null) {
            id = nextId++;
            ids.put(path, id);
        }
        return id;
    }

    private static int column(String[] columns, String name) {
        int index = Arrays.asList(columns).indexOf(name);
        if (index < 0) throw new IllegalArgumentException("Invalid column " + name);
        return index;
    }

    private static List<Object[]> filter(List<Object[]> rows, int column, String value) {
        List<Object[]> kept = new ArrayList<Object[]>();
        for (Object[] row : rows) {
            if (String.valueOf(row[column]).equals(value)) kept.add(row);
        }
        return kept;
    }

    private static void sort(List<Object[]> rows, String[] columns, String sortOrder) {
        final int key = column(columns, sortOrder.trim());
        Collections.sort(rows, new Comparator<Object[]>() {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            public int compare(Object[] a, Object[] b) {
                return ((Comparable) a[key]).compareTo(b[key]);
            }
        });
    }

    /** The image file that an address ending in an image's ID names (media/ID, thumbnails/ID); null otherwise. */
    private String pathOf(Uri uri) {
        if (uri.getPathSegments().size() <= 3) return null;
        Cursor cursor = query(uri, new String[] { "_data" }, null, null, null);
        if (cursor == null) return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        String path = pathOf(uri);
        if (path == null) return null;
        return path.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = pathOf(uri);
        if (path == null) throw new FileNotFoundException("No image at " + uri);
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The media stand-in only lists files");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The media stand-in only lists files");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The media stand-in only lists files");
    }
}
