/*
 * Maps a rotation to the texture coordinates of a quad's four corners, stored as x,y pairs, and
 * mirrors them on request. The tables are public and shared, so getRotatedCoords flips a clone and
 * never the table itself.
 */
package coords;

import com.torletro.clgpuimage.Rotation;

/** Texture coordinates of the four-vertex quad for each rotation, optionally mirrored. */
public final class RotationCoords {
    public static final float[] TEXTURE_NO_ROTATION = {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};
    public static final float[] TEXTURE_ROTATED_90 = {1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f};
    public static final float[] TEXTURE_ROTATED_180 = {1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f};
    public static final float[] TEXTURE_ROTATED_270 = {0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f};

    private RotationCoords() {
    }

    /** A new array: the rotation's corners, with x mirrored for flipHorizontal and y for flipVertical. */
    public static float[] getRotatedCoords(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] base;
        // Any rotation other than 90, 180 or 270 uses the unrotated table.
        switch (rotation) {
            case ROTATION_90:
                base = TEXTURE_ROTATED_90;
                break;
            case ROTATION_180:
                base = TEXTURE_ROTATED_180;
                break;
            case ROTATION_270:
                base = TEXTURE_ROTATED_270;
                break;
            default:
                base = TEXTURE_NO_ROTATION;
                break;
        }
        float[] coords = base.clone();
        for (int i = 0; i < coords.length; i += 2) {
            if (flipHorizontal) {
                // Even indices hold x and odd indices hold y. Flipping x turns
                // TEXTURE_NO_ROTATION's first pair (0,1) into (1,1), and flipping both turns it
                // into (1,0).
                coords[i] = 1.0f - coords[i];
            }
            if (flipVertical) {
                coords[i + 1] = 1.0f - coords[i + 1];
            }
        }
        return coords;
    }
}
