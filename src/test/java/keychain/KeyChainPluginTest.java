/*
 * Exercises KeyChainPlugin over its method channel, with each call sending a map of the feature,
 * the test-server flag and an optional value. One test shows that receipts, id lists and pending
 * items are kept apart per feature and per server. The other shows that an unknown feature or a
 * missing value gives false or null rather than an error.
 */
package keychain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testing.DartSide;

@RunWith(RobolectricTestRunner.class)
public class KeyChainPluginTest {
    private final FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());

    /**
     * Getters pass a null key, so only feature and isTestServer are sent.
     */
    private Object call(String method, String feature, boolean testServer, String key, String value) {
        Map<String, Object> args = new HashMap<>();
        args.put("feature", feature);
        args.put("isTestServer", testServer);
        if (key != null) args.put(key, value);
        // A negative timeout skips running the looper, so the reply must already be set when
        // dispatch returns, or the call fails.
        return new DartSide(engine).timeout(-1).call("plugins.ycvbeauty/keyChainService", method, args);
    }

    @Test
    public void keepsEachKindPerFeatureAndServer() {
        engine.getPlugins().add(new KeyChainPlugin());
        assertEquals(true, call("setICloudReceipt", "subscription", false, "receipt", "r1"));
        assertEquals("r1", call("getKeychainReceiptId", "subscription", false, null, null));
        assertEquals("r1", call("getiCloudReceiptId", "subscription", false, null, null));
        // The same feature with isTestServer true has its own store, so the receipt saved for
        // false is not seen.
        assertNull(call("getKeychainReceiptId", "subscription", true, null, null));
        call("setICloudId", "consumable", false, "id", "b");
        call("setICloudId", "consumable", false, "id", "a");
        call("setICloudId", "consumable", false, "id", "c");
        assertEquals(true, call("deleteICloudId", "consumable", false, "id", "c"));
        // After c is deleted, the ids come back as a, b even though they were added as b, a, c.
        assertEquals(Arrays.asList("a", "b"), call("getICloudIds", "consumable", false, null, null));
        assertEquals(Collections.emptyList(), call("getICloudIds", "subscription", false, null, null));
        call("setPendingItem", "subscription", true, "id", "p1");
        assertEquals("p1", call("getPendingItem", "subscription", true, null, null));
        assertEquals(true, call("deletePendingItem", "subscription", true, null, null));
        assertNull(call("getPendingItem", "subscription", true, null, null));
    }

    @Test
    public void unknownFeatureOrMissingValueFailsQuietly() {
        engine.getPlugins().add(new KeyChainPlugin());
        assertEquals(false, call("setICloudReceipt", "gold", false, "receipt", "r1"));
        assertNull(call("getKeychainReceiptId", "gold", false, null, null));
        assertEquals(false, call("setPendingItem", "subscription", false, null, null));
    }
}
