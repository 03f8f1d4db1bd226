package hub.mnetalking.com.db;

import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tile provider module that serves the tiles of an MBTileSource, read on file-system threads.
 */
public class MBTileModuleProvider extends MapTileModuleProviderBase {

    private MBTileSource tileSource;

    /**
     * The receiver and the file are not needed here: the source has already opened the file.
     */
    public MBTileModuleProvider(IRegisterReceiver receiverRegistrar, File file, MBTileSource tileSource) {
        super(NUMBER_OF_TILE_FILESYSTEM_THREADS, TILE_FILESYSTEM_MAXIMUM_QUEUE_SIZE);
        this.tileSource = tileSource;
    }

    @Override
    protected String getName() {
        return "MBTiles File Provider";
    }

    @Override
    protected String getThreadGroupName() {
        return "mbtiles";
    }

    @Override
    protected Runnable getTileLoader() {
        return new TileLoader();
    }

    @Override
    public boolean getUsesDataConnection() {
        return false;
    }

    @Override
    public int getMinimumZoomLevel() {
        return tileSource != null ? tileSource.getMinimumZoomLevel() : MINIMUM_ZOOMLEVEL;
    }

    @Override
    public int getMaximumZoomLevel() {
        return tileSource != null ? tileSource.getMaximumZoomLevel() : MAXIMUM_ZOOMLEVEL;
    }

    /**
     * Only an MBTileSource can be served; any other source leaves this module without tiles.
     */
    @Override
    public void setTileSource(ITileSource pTileSource) {
        tileSource = pTileSource instanceof MBTileSource ? (MBTileSource) pTileSource : null;
    }

    private class TileLoader extends MapTileModuleProviderBase.TileLoader {

        @Override
        protected Drawable loadTile(MapTileRequestState pState) throws CantContinueException {
            MBTileSource source = tileSource;
            if (source == null) {
                return null;
            }
            InputStream in = source.getInputStream(pState.getMapTile());
            if (in == null) {
                return null;
            }
            try {
                return source.getDrawable(in);
            } catch (BitmapTileSourceBase.LowMemoryException e) {
                throw new CantContinueException(e);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
