/*
 * Base for media items that keep their path and orientation as strings in a metadata map under the
 * clmeta-path and clmeta-orientation keys. Subclasses add their own toString and may override
 * release, which does nothing here.
 */
package app.media.timeline;

import java.util.HashMap;
import java.util.Map;

public abstract class MediaAsset
{
    public final Map metadata = new HashMap();

    /**
     * Returns an empty string both when the key is absent and when it maps to null.
     */
    public String getMeta(String key)
    {
        if (!metadata.containsKey(key)) {
            return "";
        }
        String value = (String)metadata.get(key);
        return value != null ? value : "";
    }

    public String getPath()
    {
        return getMeta("clmeta-path");
    }

    public Orientation getOrientation()
    {
        if (!metadata.containsKey("clmeta-orientation")) {
            return Orientation.ORIENTATION_0;
        }

        Orientation orientation = Orientation.ORIENTATION_0;
        // A stored value that is null or not numeric makes parseInt throw NumberFormatException.
        int degree = Integer.parseInt((String)metadata.get("clmeta-orientation"));
        // Only 90, 180 and 270 change the result; any other number, such as 45, yields
        // ORIENTATION_0.
        switch (degree) {
            case 0:
            default:
                break;
            case 90:
                orientation = Orientation.ORIENTATION_90;
                break;
            case 180:
                orientation = Orientation.ORIENTATION_180;
                break;
            case 270:
                orientation = Orientation.ORIENTATION_270;
                break;
        }

        return orientation;
    }

    public void setOrientation(Orientation orientation)
    {
        // Stored as the degree number, so getOrientation reads back the same orientation.
        metadata.put("clmeta-orientation", Integer.toString(orientation.getDegrees()));
    }

    public enum Orientation
    {
        ORIENTATION_0(0),
        ORIENTATION_90(90),
        ORIENTATION_180(180),
        ORIENTATION_270(270);

        public final int degrees;

        Orientation(int degrees)
        {
            this.degrees = degrees;
        }

        public int getDegrees()
        {
            return degrees;
        }
    }

    public void release()
    {
    }

    public void setPath(String value)
    {
        metadata.put("clmeta-path", value);
    }
}
