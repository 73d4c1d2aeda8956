package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One entry of MapScene's image cache: the resource name and its image.
 */
final class ImageEntry {
    String name;
    Image image;

    /**
     * name is not set here; whoever builds the entry fills it in.
     */
    ImageEntry(Image image) {
        this.image = image;
    }
}
