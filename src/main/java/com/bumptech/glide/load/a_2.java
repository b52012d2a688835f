/*
 * Asks a list of ImageHeaderParser objects, in list order, for an image's orientation or type, and
 * returns the first answer that is not the "not found" value: -1 for orientation and UNKNOWN for
 * type. The public entry points take the image as a file descriptor rewinder, an InputStream or a
 * ByteBuffer. Each wraps the read by one parser in a g_2 or h_2 callback and hands it to the loop
 * d or h. After every parser, each callback restores its source by a stream reset,
 * BufferUtils.rewind or another rewinder.a() call.
 */
package com.bumptech.glide.load;

import stream.MatchingRecognizer;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import pool.ClipCrop;
import util.BufferUtils;

public abstract class a_2 {
    /**
     * The read by one parser for orientation, which d repeats until a parser answers something
     * other than -1.
     */
    public interface g_2 {
        int a(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    /**
     * The read by one parser for type, which h repeats until a parser answers something other than
     * UNKNOWN.
     */
    public interface h_2 {
        ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    /**
     * Each parser gets a new FileInputStream over the descriptor from rewinder.a(), wrapped in a
     * MatchingRecognizer with the pool. The finally block releases the wrapper and calls
     * rewinder.a() again, even when the parser throws.
     */
    public static int a(List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder rewinder, final ClipCrop byteArrayPool) throws IOException {
        return d(parsers, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                MatchingRecognizer is = null;
                try {
                    is = new MatchingRecognizer(new FileInputStream(rewinder.a().getFileDescriptor()), byteArrayPool);
                    int parseOrientation = parser.d(is, byteArrayPool);
                    return parseOrientation;
                } finally {
                    if (is != null) {
                        is.release();
                    }
                    rewinder.a();
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType e(List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder rewinder, final ClipCrop byteArrayPool) throws IOException {
        return h(parsers, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                MatchingRecognizer is = null;
                try {
                    is = new MatchingRecognizer(new FileInputStream(rewinder.a().getFileDescriptor()), byteArrayPool);
                    ImageHeaderParser.ImageType parseType = parser.c(is);
                    return parseType;
                } finally {
                    if (is != null) {
                        is.release();
                    }
                    rewinder.a();
                }
            }
        });
    }

    /**
     * A null stream gives -1 without asking any parser. A stream without mark support is first
     * wrapped in a MatchingRecognizer over the pool, and mark and reset are then called on the
     * wrapper.
     */
    public static int b(List<ImageHeaderParser> parsers, InputStream is, ClipCrop byteArrayPool) throws IOException {
        if (is == null) {
            return -1;
        }
        if (!is.markSupported()) {
            is = new MatchingRecognizer(is, byteArrayPool);
        }
        final InputStream inputStreamInstance = is;
        // Each parser reads from the marked position and resets afterwards.
        inputStreamInstance.mark(5242880);
        final ClipCrop byteArrayPool2 = byteArrayPool;
        return d(parsers, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                try {
                    int parseOrientation = parser.d(inputStreamInstance, byteArrayPool2);
                    return parseOrientation;
                } finally {
                    // Runs even when the parser throws, so the stream is back at the mark when the
                    // exception reaches the caller.
                    inputStreamInstance.reset();
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType f(List<ImageHeaderParser> parsers, InputStream is, ClipCrop byteArrayPool) throws IOException {
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        if (!is.markSupported()) {
            is = new MatchingRecognizer(is, byteArrayPool);
        }
        final InputStream inputStreamInstance = is;
        // Each parser reads from the marked position and resets afterwards.
        inputStreamInstance.mark(5242880);
        return h(parsers, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                try {
                    ImageHeaderParser.ImageType parseType = parser.c(inputStreamInstance);
                    return parseType;
                } finally {
                    inputStreamInstance.reset();
                }
            }
        });
    }

    /**
     * A null buffer gives -1. BufferUtils.rewind runs on the buffer after each parser, including
     * one that throws.
     */
    public static int c(List<ImageHeaderParser> parsers, final ByteBuffer buffer, final ClipCrop byteArrayPool) throws IOException {
        if (buffer == null) {
            return -1;
        }
        return d(parsers, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                try {
                    int parseOrientation = parser.b(buffer, byteArrayPool);
                    return parseOrientation;
                } finally {
                    BufferUtils.rewind(buffer);
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType g(List<ImageHeaderParser> parsers, final ByteBuffer buffer) throws IOException {
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return h(parsers, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                try {
                    ImageHeaderParser.ImageType parseType = parser.a(buffer);
                    return parseType;
                } finally {
                    BufferUtils.rewind(buffer);
                }
            }
        });
    }

    /**
     * Calls the callback on each parser in list order and returns the first type that is not
     * UNKNOWN, skipping the rest. An empty list, or UNKNOWN from every parser, gives UNKNOWN, and
     * an IOException ends the loop. Example: with parsers A, B, C, where A answers UNKNOWN and B
     * answers type T, the result is T and C is never called.
     */
    public static ImageHeaderParser.ImageType h(List<ImageHeaderParser> parsers, h_2 parser) throws IOException {
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser.ImageType type = parser.a((ImageHeaderParser) parsers.get(i));
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * Runs the same search for orientation, with -1 as the only "not found" value, so any other
     * result, 0 included, ends it. Example: A answers -1 and B answers 6, so the result is 6. An
     * empty list gives -1.
     */
    public static int d(List<ImageHeaderParser> parsers, g_2 parser) throws IOException {
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            int orientation = parser.a((ImageHeaderParser) parsers.get(i));
            if (orientation != -1) {
                return orientation;
            }
        }
        return -1;
    }
}
