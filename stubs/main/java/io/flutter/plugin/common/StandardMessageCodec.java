// Stand-in for the Flutter embedding (io.flutter): the standard binary message format (type byte, then
// payload; sizes in 1/3/5 bytes; little-endian numbers; 4/8-byte alignment for numeric arrays and doubles).
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    /**
     * The Flutter embedding reads and writes in the platform's native byte order, but this stub
     * fixes little-endian, so the two agree only on little-endian hardware.
     */
    static final ByteOrder ORDER = ByteOrder.LITTLE_ENDIAN;

    private static final byte NULL = 0;
    private static final byte TRUE = 1;
    private static final byte FALSE = 2;
    private static final byte INT = 3;
    private static final byte LONG = 4;
    private static final byte BIGINT = 5;
    private static final byte DOUBLE = 6;
    private static final byte STRING = 7;
    private static final byte BYTE_ARRAY = 8;
    private static final byte INT_ARRAY = 9;
    private static final byte LONG_ARRAY = 10;
    private static final byte DOUBLE_ARRAY = 11;
    private static final byte LIST = 12;
    private static final byte MAP = 13;
    private static final byte FLOAT_ARRAY = 14;

    @Nullable
    @Override
    public ByteBuffer encodeMessage(@Nullable Object message) {
        if (message == null) return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        writeValue(stream, message);
        return toBuffer(stream);
    }

    @Nullable
    @Override
    public Object decodeMessage(@Nullable ByteBuffer message) {
        if (message == null) return null;
        message.order(ORDER);
        Object value = readValue(message);
        if (message.hasRemaining()) throw new IllegalArgumentException("Message corrupted");
        return value;
    }

    /** A direct buffer holding the stream's bytes, positioned at 0 with limit = size. */
    static ByteBuffer toBuffer(ByteArrayOutputStream stream) {
        // The embedding's codecs return the filled buffer with its position left at the end, and
        // its messenger takes the message size from that position. This stub flips the buffer
        // instead, so position 0 and the limit bound the bytes.
        byte[] bytes = stream.toByteArray();
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length).order(ORDER);
        buffer.put(bytes);
        buffer.flip();
        return buffer;
    }

    protected static final void writeSize(@NonNull ByteArrayOutputStream stream, int value) {
        // The embedding only asserts that a size is not negative, but this stub throws
        // IllegalArgumentException.
        if (value < 0) throw new IllegalArgumentException("negative size " + value);
        if (value < 254) {
            stream.write(value);
        } else if (value <= 0xffff) {
            stream.write(254);
            writeChar(stream, value);
        } else {
            stream.write(255);
            writeInt(stream, value);
        }
    }

    protected static final void writeChar(@NonNull ByteArrayOutputStream stream, int value) {
        stream.write(value);
        stream.write(value >>> 8);
    }

    protected static final void writeInt(@NonNull ByteArrayOutputStream stream, int value) {
        for (int i = 0; i < 4; i++) stream.write(value >>> (8 * i));
    }

    protected static final void writeLong(@NonNull ByteArrayOutputStream stream, long value) {
        for (int i = 0; i < 8; i++) stream.write((int) (value >>> (8 * i)));
    }

    protected static final void writeFloat(@NonNull ByteArrayOutputStream stream, float value) {
        writeInt(stream, Float.floatToIntBits(value));
    }

    protected static final void writeDouble(@NonNull ByteArrayOutputStream stream, double value) {
        writeLong(stream, Double.doubleToLongBits(value));
    }

    protected static final void writeBytes(@NonNull ByteArrayOutputStream stream, @NonNull byte[] bytes) {
        writeSize(stream, bytes.length);
        stream.write(bytes, 0, bytes.length);
    }

    protected static final void writeAlignment(@NonNull ByteArrayOutputStream stream, int alignment) {
        int mod = stream.size() % alignment;
        if (mod != 0) {
            for (int i = 0; i < alignment - mod; i++) stream.write(0);
        }
    }

    /** Writes type byte and payload for value; subclasses handle their own types and call super for the rest. */
    protected void writeValue(@NonNull ByteArrayOutputStream stream, @Nullable Object value) {
        if (value == null) {
            stream.write(NULL);
        } else if (value instanceof Boolean) {
            stream.write((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Number) {
            if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                stream.write(INT);
                writeInt(stream, ((Number) value).intValue());
            } else if (value instanceof Long) {
                stream.write(LONG);
                writeLong(stream, (Long) value);
            } else if (value instanceof Float || value instanceof Double) {
                stream.write(DOUBLE);
                writeAlignment(stream, 8);
                writeDouble(stream, ((Number) value).doubleValue());
            } else if (value instanceof BigInteger) {
                stream.write(BIGINT);
                writeBytes(stream, ((BigInteger) value).toString(16).getBytes(StandardCharsets.UTF_8));
            } else {
                throw new IllegalArgumentException("Unsupported Number type: " + value.getClass());
            }
        } else if (value instanceof CharSequence) {
            stream.write(STRING);
            writeBytes(stream, value.toString().getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof byte[]) {
            stream.write(BYTE_ARRAY);
            writeBytes(stream, (byte[]) value);
        } else if (value instanceof int[]) {
            int[] a = (int[]) value;
            stream.write(INT_ARRAY);
            writeSize(stream, a.length);
            writeAlignment(stream, 4);
            for (int v : a) writeInt(stream, v);
        } else if (value instanceof long[]) {
            long[] a = (long[]) value;
            stream.write(LONG_ARRAY);
            writeSize(stream, a.length);
            writeAlignment(stream, 8);
            for (long v : a) writeLong(stream, v);
        } else if (value instanceof double[]) {
            double[] a = (double[]) value;
            stream.write(DOUBLE_ARRAY);
            writeSize(stream, a.length);
            writeAlignment(stream, 8);
            for (double v : a) writeDouble(stream, v);
        } else if (value instanceof float[]) {
            float[] a = (float[]) value;
            stream.write(FLOAT_ARRAY);
            writeSize(stream, a.length);
            writeAlignment(stream, 4);
            for (float v : a) writeFloat(stream, v);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            stream.write(LIST);
            writeSize(stream, list.size());
            for (Object o : list) writeValue(stream, o);
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            stream.write(MAP);
            writeSize(stream, map.size());
            for (Map.Entry<?, ?> e : map.entrySet()) {
                writeValue(stream, e.getKey());
                writeValue(stream, e.getValue());
            }
        } else {
            throw new IllegalArgumentException(
                    "Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
        }
    }

    protected static final int readSize(@NonNull ByteBuffer buffer) {
        if (!buffer.hasRemaining()) throw new IllegalArgumentException("Message corrupted");
        int b = buffer.get() & 0xff;
        if (b < 254) return b;
        if (b == 254) return buffer.getChar();
        return buffer.getInt();
    }

    @NonNull
    protected static final byte[] readBytes(@NonNull ByteBuffer buffer) {
        int length = readSize(buffer);
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return bytes;
    }

    protected static final void readAlignment(@NonNull ByteBuffer buffer, int alignment) {
        int mod = buffer.position() % alignment;
        if (mod != 0) buffer.position(buffer.position() + alignment - mod);
    }

    /** Reads one type byte and the value that follows. */
    @Nullable
    protected final Object readValue(@NonNull ByteBuffer buffer) {
        if (!buffer.hasRemaining()) throw new IllegalArgumentException("Message corrupted");
        byte type = buffer.get();
        return readValueOfType(type, buffer);
    }

    /** Reads the payload of a value whose type byte was already read; subclasses add custom types. */
    @Nullable
    protected Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
        switch (type) {
            case NULL:
                return null;
            case TRUE:
                return true;
            case FALSE:
                return false;
            case INT:
                return buffer.getInt();
            case LONG:
                return buffer.getLong();
            case BIGINT:
                return new BigInteger(new String(readBytes(buffer), StandardCharsets.UTF_8), 16);
            case DOUBLE:
                readAlignment(buffer, 8);
                return buffer.getDouble();
            case STRING:
                return new String(readBytes(buffer), StandardCharsets.UTF_8);
            case BYTE_ARRAY:
                return readBytes(buffer);
            case INT_ARRAY: {
                int n = readSize(buffer);
                int[] a = new int[n];
                readAlignment(buffer, 4);
                buffer.asIntBuffer().get(a);
                buffer.position(buffer.position() + 4 * n);
                return a;
            }
            case LONG_ARRAY: {
                int n = readSize(buffer);
                long[] a = new long[n];
                readAlignment(buffer, 8);
                buffer.asLongBuffer().get(a);
                buffer.position(buffer.position() + 8 * n);
                return a;
            }
            case DOUBLE_ARRAY: {
                int n = readSize(buffer);
                double[] a = new double[n];
                readAlignment(buffer, 8);
                buffer.asDoubleBuffer().get(a);
                buffer.position(buffer.position() + 8 * n);
                return a;
            }
            case FLOAT_ARRAY: {
                int n = readSize(buffer);
                float[] a = new float[n];
                readAlignment(buffer, 4);
                buffer.asFloatBuffer().get(a);
                buffer.position(buffer.position() + 4 * n);
                return a;
            }
            case LIST: {
                int n = readSize(buffer);
                List<Object> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) list.add(readValue(buffer));
                return list;
            }
            case MAP: {
                int n = readSize(buffer);
                // The embedding decodes maps into a HashMap, but this stub uses a LinkedHashMap,
                // which keeps the keys in the order they were read.
                Map<Object, Object> map = new LinkedHashMap<>();
                for (int i = 0; i < n; i++) {
                    Object key = readValue(buffer);
                    map.put(key, readValue(buffer));
                }
                return map;
            }
            default:
                throw new IllegalArgumentException("Message corrupted: unknown type " + (type & 0xff));
        }
    }
}
