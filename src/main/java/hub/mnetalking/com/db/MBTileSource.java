package hub.mnetalking.com.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

/**
 * Tile source over an MBTiles SQLite file: 256 px PNG tiles from its tiles table, zoom range from
 * its metadata table. The file is opened read-only and the handle is shared by all instances.
 */
public class MBTileSource extends BitmapTileSourceBase {

    private static final String TAG = "MBTileSource";

    private static final int DEFAULT_MIN_ZOOM = 0;
    private static final int DEFAULT_MAX_ZOOM = 18;
    private static final int TILE_SIZE_PIXELS = 256;

    private static SQLiteDatabase database;

    private final File file;

    private MBTileSource(int minZoom, int maxZoom, File file) {
        super("mbtiles", ResourceProxy.string.offline_mode, minZoom, maxZoom, TILE_SIZE_PIXELS, ".png");
        this.file = file;
    }

    /**
     * Opens the file afresh (closing a handle left open before) and reads minzoom and maxzoom from
     * its metadata; a missing value keeps the default range 0 to 18.
     */
    public static MBTileSource createFromFile(File file) {
        SQLiteDatabase db;
        synchronized (MBTileSource.class) {
            close();
            database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            db = database;
        }
        int minZoom = readZoom(db, "minzoom", DEFAULT_MIN_ZOOM);
        int maxZoom = readZoom(db, "maxzoom", DEFAULT_MAX_ZOOM);
        return new MBTileSource(minZoom, maxZoom, file);
    }

    public static synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * A map closing the shared handle (e.g. MapActivity's) must not stop another map still
     * showing the same file, so a closed handle is opened again here.
     */
    private static synchronized SQLiteDatabase getDatabase(File file) {
        if (database == null || !database.isOpen()) {
            database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        }
        return database;
    }

    private static int readZoom(SQLiteDatabase db, String name, int defaultZoom) {
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT value FROM metadata WHERE name = ?", new String[]{name});
            if (c.moveToFirst() && !c.isNull(0)) {
                return Integer.parseInt(c.getString(0).trim());
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "No " + name + " in metadata", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return defaultZoom;
    }

    /**
     * The tile's image data, or null when the file has no such tile or cannot be read. MBTiles
     * count rows from the bottom (TMS), so the row is 2^zoom - 1 - y.
     */
    public InputStream getInputStream(MapTile tile) {
        Cursor c = null;
        try {
            int zoom = tile.getZoomLevel();
            int row = (1 << zoom) - 1 - tile.getY();
            c = getDatabase(file).rawQuery(
                    "SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                    new String[]{String.valueOf(zoom), String.valueOf(tile.getX()), String.valueOf(row)});
            if (c.moveToFirst()) {
                byte[] data = c.getBlob(0);
                if (data != null) {
                    return new ByteArrayInputStream(data);
                }
            }
        } catch (RuntimeException e) {
            // e.g. the handle was closed by a detaching map while this query ran
            Log.w(TAG, "Cannot read tile " + tile, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }
}
