package nl.bribelix.tfnxDroid.map2;

import java.io.File;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.modules.TileWriter;

/**
 * Stores the rendered offline tiles in osmdroid's tile cache, where MapTileFilesystemProvider, first
 * in the provider chain, finds them again.
 */
public class MapsforgeTileWriter extends TileWriter {

    /**
     * Drops the cached tiles of the named source, because its map files or theme changed. The
     * folder is renamed at once, so no old tile is read after this call, and deleted in the
     * background.
     */
    public void dropTiles(String name) {
        File dir = new File(Configuration.getInstance().getOsmdroidTileCache(), name);
        final File old = new File(dir.getParentFile(), name + "." + System.currentTimeMillis());
        if (dir.renameTo(old)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    delete(old);
                }
            }, "TileCacheCleanup").start();
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
