package app.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cesar.params.Effect;
import cesar.params.IntParam;
import cesar.params.Param;
import cesar.params.SelectionParam;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EffectManagerTest {

    /** Loads the catalogue from the app's assets as MainActivity's deferred init does. */
    public static void loadCatalogue() throws InterruptedException {
        EffectManager.init(RuntimeEnvironment.getApplication());
        long deadline = System.currentTimeMillis() + 10000;
        while (EffectManager.isNotReady() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue("catalogue loaded", !EffectManager.isNotReady());
    }

    @Before
    public void setUp() throws InterruptedException {
        loadCatalogue();
    }

    @Test
    public void initLoadsEffectsWithParametersAndFolders() {
        Effect title = EffectManager.getEffect("Title", "Default");
        assertEquals("100", title.getID());
        assertEquals("Effects/Title/Default", title.getFilePath());
        assertEquals(64, ((IntParam) title.getParameter("fontSize")).getValue());
        assertEquals("SANS_SERIF", ((SelectionParam) title.getParameter("font")).getSelected());
        assertEquals(Param.ParamType.SELECTION, title.getParameter("startingPathName").getType());
        assertEquals("title", title.getParameterList().get(0));

        Effect none = EffectManager.getEffect("private_", "NoTransition");
        assertEquals("0", none.getID());
        assertEquals(0, none.getParameterSize());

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

        assertNull(EffectManager.getEffect("Title", "Missing"));
        assertNull(EffectManager.getEffect("Missing", "Default"));
    }
}
