/*
 * Emits particles at random spots of a rectangle centred on the path position, limited to places
 * where a mask image has non-black pixels. onAttach creates the mask resource and queues it with
 * the particle system. The first generatePosition call copies the loaded bitmap's pixels into a
 * direct buffer and releases the resource. Each position then draws random points until one lands
 * on a non-black pixel and maps it into the configured width and height. onRelease drops both the
 * resource and the pixel copy.
 */
package particle;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MaskEmitter  extends Emitter {

    public static class MaskConfig extends EmitterConfig {

        public float width;

        public float height;

        public String maskFile;


        public MaskConfig() {

        }

    }

    /**
     * Passed with the mask file to each ParticleResource this emitter creates.
     */
    public static int maxMaskSize = 512;

    //////////////////////////////////////////////////////////////////////////////
    // static methods
    static public void createEmitter(Element emitter, String id, ParticleSystem system) {
        MaskConfig config = new MaskConfig();
        EmitterConfig parent = (EmitterConfig) config;
        Emitter.parseAttributes(emitter, parent);
        MaskEmitter.parseMaskAttribs(emitter, config);
        MaskEmitter emitter2 = new MaskEmitter(id, config, system.getRandom());
        system.addEmitter(emitter2);
        ParticleEmitter.parseParticles(emitter, emitter2);
    }

    static public void parseMaskAttribs(Element emitter, MaskConfig config) {
        NodeList ext_attribs = emitter.getElementsByTagName("EmitterAttribExt");
        // Only the first EmitterAttribExt descendant is read. Absent attributes leave width and
        // height at 0 and maskFile null.
        Element ext_attrib = (Element) ext_attribs.item(0);
        String value = null;
        value = ext_attrib.getAttribute("RectangleWidth");
        if (!TextUtils.isEmpty(value)) {
            config.width = Float.parseFloat(value);
        }
        value = ext_attrib.getAttribute("RectangleHeight");
        if (!TextUtils.isEmpty(value)) {
            config.height = Float.parseFloat(value);
        }
        value = ext_attrib.getAttribute("MaskFile");
        if (!TextUtils.isEmpty(value)) {
            config.maskFile = value;
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // fields
    public MaskConfig config;

    public ParticleResource maskTexture;

    public ByteBuffer maskPixels;

    public int maskWidth;

    public int maskHeight;


    public MaskEmitter(String name, MaskConfig config, Random random)
    {
        super(name, EmitterType.Mask, config, random);
        this.maskTexture = null;
        this.maskPixels = null;
        this.config = config;
    }


    //////////////////////////////////////////////////////////////////////////////
    // overridden methods
    @Override
    public void log(String fmt, Object... args) {
    }

    @Override
    public EmitterConfig getConfig() {
        return this.config;
    }

    @Override
    public Position3 generatePosition(int index) {
        // Pixels are copied lazily on the first request, once the texture may have loaded.
        if (this.maskPixels == null) {
            this.generateMapPoints();
        }
        Position3 position = this.getPosition();
        if (this.maskPixels != null) {
            // try up to 100 random points until one hits a non-black mask pixel
            for (int i = 0; i < 100; ++i) {
                // Draws from the particle system's random generator rather than this emitter's
                // own.
                float xRate = this.particleSystem.getRandom().nextFloat();
                float yRate = this.particleSystem.getRandom().nextFloat();
                int xIndex = (int) (this.maskWidth * xRate);
                int yIndex = (int) (this.maskHeight * yRate);
                // Treats each pixel as four bytes in row order: width 100, x 10 and y 2 give byte
                // offset 4 * (10 + 200) = 840.
                int index2 = 4 * (xIndex + yIndex * this.maskWidth);
                byte red = 0;
                byte green = 0;
                byte blue = 0;
                red = this.maskPixels.get(index2);
                green = this.maskPixels.get(index2 + 1);
                blue = this.maskPixels.get(index2 + 2);
                // A pixel counts if any of its first three bytes is nonzero; the fourth byte is
                // not checked.
                if ((blue != 0 || green != 0 || red != 0)) {
                    // Maps the sample to an offset from the rectangle's centre: xRate 0.75 with
                    // width 0.4 gives 0.1.
                    float horizontal = (xRate - 0.5f) * this.config.width;
                    float vertical = (yRate - 0.5f) * this.config.height;
                    position.translate(horizontal, vertical, 0);
                    this.log("getRandomPosition, random (%f, %f), offset (%f, %f), point (%f, %f, %f)", xRate, yRate, horizontal, vertical, position.posX, position.posY, position.posZ);
                    break;
                }
            }
        }
        // If all 100 tries miss, or no pixels were copied, the path position comes back without an
        // offset.
        return position;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // public functions
    @Override
    public void onAttach() {
        // Releases any earlier texture before replacing it, so repeated attaches keep only one
        // resource.
        if (this.maskTexture != null) {
            this.maskTexture.release();
            this.maskTexture = null;
        }
        this.maskTexture = new ParticleResource(this.config.maskFile, maxMaskSize);
        this.particleSystem.addWaitingResource(this.maskTexture);
    }

    @Override
    public void onRelease() {
        if (this.maskTexture != null) {
            this.maskTexture.release();
            this.maskTexture = null;
        }
        if (this.maskPixels != null) {
            this.maskPixels.clear();
            this.maskPixels = null;
        }
    }

    public final void generateMapPoints() {
        this.log("generateMapPoints");
        if (this.maskPixels != null) {
            this.maskPixels.clear();
            this.maskPixels = null;
        }
        // Without a texture nothing is copied and maskPixels stays null. A null bitmap still
        // releases the texture, so later calls return unoffset positions.
        if (this.maskTexture != null) {
            Bitmap bitmap = this.maskTexture.getBitmap();
            if (bitmap != null) {
                this.maskWidth = bitmap.getWidth();
                this.maskHeight = bitmap.getHeight();
                int size = bitmap.getByteCount();
                this.log("  MaskBitmap, size %dx%d, byte count %d", this.maskWidth, this.maskHeight, size);
                this.maskPixels = ByteBuffer.allocateDirect(size);
                // The copy advances the buffer's position, but generatePosition reads with
                // absolute gets, so that position does not matter.
                bitmap.copyPixelsToBuffer(this.maskPixels);
            }
            this.maskTexture.release();
            this.maskTexture = null;
        }
        this.log("generateMapPoints, done");
    }

}
