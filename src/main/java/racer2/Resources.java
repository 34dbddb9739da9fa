/*
 * Caches images by id: loadImage reads each one on its first request and returns the same Image
 * after that, while unload drops the entry so the next request reads the file again.
 */
package racer2;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The game's images by id, read from /img/<id>.png and kept until unloaded.
 */
final class Resources {
    private final Hashtable images = new Hashtable();

    final Image loadImage(int id) {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            try {
                image = Image.createImage("/img/" + id + ".png");
            } catch (IOException e) {
                throw new RuntimeException("image " + id + ": " + e);
            }
            images.put(key, image);
        }
        return image;
    }

    final void unload(int id) {
        images.remove(new Integer(id));
    }
}
