/*
 * Tests for the static effect catalogue under Robolectric. The catalogue is loaded from the app's
 * assets without blocking, and a poll waits for it. setUp loads it before each test, and tearDown
 * clears the initialized flag so every test starts from a fresh load. The tests check lookups by
 * category and name, parameter types and defaults, the folder map, the external handler classes,
 * and a crop change reaching a renderer. They also check that a load which throws still ends init.
 */
package app.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cesar.params.BooleanParameter;
import cesar.params.BoundingBoxParameter;
import cesar.params.ColorParameter;
import cesar.params.Effect;
import cesar.params.FloatParam;
import cesar.params.IntParam;
import cesar.params.Param;
import cesar.params.PositionParam;
import cesar.params.SelectionParam;
import com.renvivel.ycvbeauty.cesar.glfxwrapper.BlackAndWhite;
import com.torletro.cesar.glrenderer.GLRenderObj;
import com.torletro.cesar.glrenderer.GLRendererThread;

import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.RectF;

import java.nio.FloatBuffer;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EffectManagerTest {

    /** Loads the catalogue from the app's assets as MainActivity's deferred init does. */
    public static void loadCatalogue() throws InterruptedException {
        // init returns before the load is finished. The loop polls every 10 ms for up to 10 s, so
        // a load that never finishes fails the assertion below instead of hanging the run.
        EffectManager.init(RuntimeEnvironment.getApplication());
        long deadline = System.currentTimeMillis() + 10000;
        while (EffectManager.isNotReady() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // This fails only when the 10 s deadline ran out while the catalogue still reported not
        // ready.
        assertTrue("catalogue loaded", !EffectManager.isNotReady());
    }

    @Before
    public void setUp() throws InterruptedException {
        loadCatalogue();
    }

    /** The catalogue is static; the next test (or the app's start) loads it afresh. */
    @After
    public void tearDown() {
        EffectManager.setInitialized(false);
    }

    @Test
    public void initLoadsEffectsWithParametersAndFolders() {
        Effect title = EffectManager.getEffect("Title", "Default");
        assertEquals("100", title.getID());
        assertEquals("Effects/Title/Default", title.getFilePath());
        // The fontSize default of 64 and the SANS_SERIF font selection are the values read from
        // the assets.
        assertEquals(64, ((IntParam) title.getParameter("fontSize")).getValue());
        assertEquals("SANS_SERIF", ((SelectionParam) title.getParameter("font")).getSelected());
        assertEquals(Param.ParamType.SELECTION, title.getParameter("startingPathName").getType());
        // getParameterList is ordered, and its first entry for the default title is "title".
        assertEquals("title", title.getParameterList().get(0));

        // The "private_" category holds NoTransition, which has ID "0" and no parameters at all.
        Effect none = EffectManager.getEffect("private_", "NoTransition");
        assertEquals("0", none.getID());
        assertEquals(0, none.getParameterSize());

        // getFoldersByCategory maps a category to a map from folder key to EffectFolder. The raw
        // Map casts reflect the untyped return value.
        Map titleFolders = (Map) EffectManager.getFoldersByCategory().get("Title");
        assertEquals("Title", ((EffectFolder) titleFolders.get("title")).name);
    }

    @Test
    public void getEffectHandsOutCopiesAndNullForUnknownNames() {
        Effect first = EffectManager.getEffect("Title", "Default");
        ((IntParam) first.getParameter("fontSize")).setValue(10);
        Effect second = EffectManager.getEffect("Title", "Default");
        assertNotNull(second);
        assertEquals(64, ((IntParam) second.getParameter("fontSize")).getValue());

        // An unknown effect name in a known category returns null, and so does a known name in an
        // unknown category.
        assertNull(EffectManager.getEffect("Title", "Missing"));
        assertNull(EffectManager.getEffect("Missing", "Default"));
    }

    /**
     * The glfxwrapper effects are listed with their foreign class, loaded from the build, and the
     * parameters their handlers cast to.
     */
    @Test
    public void foreignEffectsCarryTheParametersTheirHandlersRead() {
        Effect bw = EffectManager.getEffect("Effect", "BlackAndWhite");
        assertEquals("Effects/Effect/BlackAndWhite", bw.getFilePath());
        assertEquals(BlackAndWhite.class, bw.getForeignClass());
        assertTrue(bw.getParameter("IDS_Vi_Param_InverseEffectArea_Name") instanceof BooleanParameter);
        assertTrue(bw.getParameter("IDS_Vi_Param_MaskType_Name") instanceof SelectionParam);
        // The mask's right edge defaults to 1. A delta of 0 makes this an exact comparison.
        assertEquals(1f, ((BoundingBoxParameter) bw.getParameter("IDS_Vi_Param_Mask_Name")).getRight(), 0f);
        assertTrue(EffectManager.getEffect("Effect", "Quake").getParameter("IDS_Vi_Param_bColor_Name") instanceof ColorParameter);
        assertTrue(EffectManager.getEffect("Effect", "Drain").getParameter("IDS_Vi_Param_Position_Name") instanceof PositionParam);

        Effect kenBurns = EffectManager.getEffect("private_", "KenBurns");
        assertEquals(1f, ((FloatParam) kenBurns.getParameter("cropWidth")).getValue(), 0f);
        // The Transition and Effect categories are counted together and must total 122.
        assertEquals(122, ((Map) EffectManager.getEffectsByCategory().get("Transition")).size()
                + ((Map) EffectManager.getEffectsByCategory().get("Effect")).size());
    }

    /** A crop change reaches the effect's own handler through the node's foreign wrapper. */
    @Test
    public void cropUpdateReachesTheForeignHandler() {
        // A fresh GLRenderObjManager builds the render object for the private Rotation effect.
        GLRenderObj rotation = new GLRendererThread.GLRenderObjManager()
                .createRenderObj(EffectManager.getEffect("private_", "Rotation"));
        rotation.updateCrop(new RectF(0.1f, 0.2f, 0.6f, 0.7f));
        // The crop rectangle has left 0.1, top 0.2, right 0.6 and bottom 0.7. In the first shape's
        // texture coordinates, index 0 carries the left value 0.1 and index 7 carries the bottom
        // value 0.7.
        FloatBuffer texCoords = rotation.getShapeModifier().shapeAt(0).texCoordBuffer;
        assertEquals(0.1f, texCoords.get(0), 1e-6f);
        assertEquals(0.7f, texCoords.get(7), 1e-6f);
    }

    /** A load that throws still ends init, so readers stop waiting and a later init loads again. */
    @Test
    public void loadThatThrowsStillEndsInit() throws InterruptedException {
        // The flag is cleared so that this init runs a new load instead of finding the catalogue
        // already loaded.
        EffectManager.setInitialized(false);
        // The wrapped context throws from getResources, so the load fails.
        EffectManager.init(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                throw new IllegalStateException("no resources");
            }
        });
        long deadline = System.currentTimeMillis() + 10000;
        while (EffectManager.isNotReady() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // Once the load has failed, isNotReady is false, so a waiter like loadCatalogue stops
        // polling.
        assertFalse(EffectManager.isNotReady());
    }
}
