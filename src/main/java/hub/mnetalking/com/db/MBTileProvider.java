/*
 * Serves osmdroid map tiles from an MBTiles file. The base array provider gets a tile source built
 * from the file, and a module provider reading that same source is added to its provider list.
 */
package hub.mnetalking.com.db;

import java.io.File;
import java.util.Collections;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;

public class MBTileProvider extends MapTileProviderArray {
    public MBTileProvider(IRegisterReceiver registerReceiver, File file) {
        super(MBTileSource.createFromFile(file), registerReceiver);
        final MBTileModuleProvider tileProvider =
                new MBTileModuleProvider(registerReceiver, file, (MBTileSource) getTileSource());
        Collections.addAll(mTileProviderList, tileProvider);
    }

    @Override
    public void detach() {
        super.detach();
        // Runs after the base detach and closes the tile source opened from the file.
        MBTileSource.close();
    }
}
