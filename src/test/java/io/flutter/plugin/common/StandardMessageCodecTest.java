package io.flutter.plugin.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class StandardMessageCodecTest {
    private static Object roundTrip(Object value) {
        ByteBuffer encoded = StandardMessageCodec.INSTANCE.encodeMessage(value);
        return StandardMessageCodec.INSTANCE.decodeMessage(encoded);
    }

    @Test
    public void everyValueTypeSurvivesTheRoundTrip() {
        Map<Object, Object> map = new HashMap<>();
        map.put("k", Arrays.asList(1, "x".repeat(300), null));
        map.put(7L << 40, true);
        List<Object> values = Arrays.asList(null, true, false, 42, 7L << 40, new java.math.BigInteger("123456789012345678901234567890"),
                3.5, "héllo", map);
        assertEquals(values, roundTrip(values));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) roundTrip(new byte[] {1, 2, 3}));
        assertArrayEquals(new int[] {1, -2}, (int[]) roundTrip(new int[] {1, -2}));
        assertArrayEquals(new long[] {1L << 50}, (long[]) roundTrip(new long[] {1L << 50}));
        assertArrayEquals(new double[] {0.25, -1}, (double[]) roundTrip(new double[] {0.25, -1}), 0);
        assertArrayEquals(new float[] {0.5f}, (float[]) roundTrip(new float[] {0.5f}), 0);
    }

    @Test
    public void methodCallsAndEnvelopesRoundTrip() {
        MethodCall call = StandardMethodCodec.INSTANCE.decodeMethodCall(
                StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("m", Arrays.asList(1, "a"))));
        assertEquals("m", call.method);
        assertEquals(Arrays.asList(1, "a"), call.arguments);
        assertEquals("ok", StandardMethodCodec.INSTANCE.decodeEnvelope(StandardMethodCodec.INSTANCE.encodeSuccessEnvelope("ok")));
        try {
            StandardMethodCodec.INSTANCE.decodeEnvelope(StandardMethodCodec.INSTANCE.encodeErrorEnvelope("E1", "bad", 5));
            throw new AssertionError("an error envelope decodes as an exception");
        } catch (FlutterException e) {
            assertEquals("E1", e.code);
            assertEquals(5, e.details);
        }
    }
}
