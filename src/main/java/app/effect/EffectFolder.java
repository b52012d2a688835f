/*
 * A catalogue folder's fields, all final and set once by the constructor.
 */
package app.effect;

import java.util.List;

/**
 * A folder of the effect catalogue (Effects/EffectFolderList.xml), keyed by category and id.
 */
public class EffectFolder {

    public final String name;
    public final String id;
    public final String category;
    public final String sku;
    /**
     * The list is stored as given, so later changes the caller makes to it show here.
     */
    public final List<String> thumbnails;
    public final String videoUrl;

    public EffectFolder(String name, String id, String category, String sku,
                        List<String> thumbnails, String videoUrl) {
        this.name = name;
        this.id = id;
        this.category = category;
        this.sku = sku;
        this.thumbnails = thumbnails;
        this.videoUrl = videoUrl;
    }
}
