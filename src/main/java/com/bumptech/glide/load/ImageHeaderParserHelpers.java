/*
 * Asks an ordered list of image header parsers for an image's type or orientation, and returns the
 * first answer that is not "unknown". Each public entry point wraps its source (a stream, a byte
 * buffer or a file-descriptor rewinder) in a small reader callback. A shared internal loop then
 * applies that callback to each parser in list order. Streams are marked once and reset after
 * every parser, so each parser reads from the same start. File descriptors get a fresh buffered
 * stream per parser and are rewound afterwards. A result of -1 or UNKNOWN means no parser
 * recognised the data.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class ImageHeaderParserHelpers {

    /**
     * Hides how one parser is applied to a particular source, so getTypeInternal can use one loop
     * for every kind of input.
     */
    private interface TypeReader {
        ImageHeaderParser.ImageType getType(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    /**
     * The orientation counterpart of TypeReader, consumed by getOrientationInternal.
     */
    private interface OrientationReader {
        int getOrientation(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    /**
     * A null stream yields -1 without asking any parser; otherwise the stream ends up positioned
     * at the mark after each parser.
     */
    public static int getOrientation(List<ImageHeaderParser> list, InputStream inputStream, final ArrayPool arrayPool) throws IOException {
        if (inputStream == null) {
            return -1;
        }
        // Each parser call ends in reset(), which needs a marked position, so streams without mark
        // support are wrapped in a RecyclableBufferedInputStream first.
        if (!inputStream.markSupported()) {
            inputStream = new RecyclableBufferedInputStream(inputStream, arrayPool);
        }
        // The read limit bounds how far a parser may read before reset can fail, so one mark
        // serves every parser in the list.
        inputStream.mark(5242880);
        final InputStream inputStream2 = inputStream;
        return getOrientationInternal(list, new OrientationReader() {
            @Override
            public int getOrientation(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getOrientation(inputStream2, arrayPool);
                } finally {
                    // Resetting in finally returns the stream to the mark even when a parser
                    // throws, so the next parser and the caller both see the original start.
                    inputStream2.reset();
                }
            }
        });
    }

    /**
     * Unlike the stream variant, each parser here reads through its own newly opened stream over
     * the same descriptor.
     */
    public static int getOrientation(List<ImageHeaderParser> list, final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, final ArrayPool arrayPool) throws IOException {
        return getOrientationInternal(list, new OrientationReader() {
            @Override
            public int getOrientation(ImageHeaderParser imageHeaderParser) throws IOException {
                InputStream stream = null;
                int orientation;
                try {
                    // The descriptor is rewound before opening, so reading starts at the file's
                    // beginning whatever earlier parsers consumed.
                    stream = new RecyclableBufferedInputStream(new FileInputStream(parcelFileDescriptorRewinder.rewindAndGet().getFileDescriptor()), arrayPool);
                    orientation = imageHeaderParser.getOrientation(stream, arrayPool);
                } catch (Throwable th) {
                    // The stream is still null if rewinding or opening failed, so there is nothing
                    // to close.
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                        }
                    }
                    // The descriptor is rewound even on failure, which leaves it at the start for
                    // later users, and then the original error is rethrown.
                    parcelFileDescriptorRewinder.rewindAndGet();
                    throw th;
                }
                // Close errors are swallowed so that a successfully read orientation is not lost.
                try {
                    stream.close();
                } catch (IOException e) {
                }
                parcelFileDescriptorRewinder.rewindAndGet();
                return orientation;
            }
        });
    }

    /**
     * Returns the first value other than -1. For example, with parsers [A returns -1, B returns 6,
     * C], the result is 6 and C is never called. An empty list gives -1, and an exception from any
     * parser stops the loop and propagates.
     */
    private static int getOrientationInternal(List<ImageHeaderParser> list, OrientationReader intParserCallback) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            int orientation = intParserCallback.getOrientation(list.get(i));
            if (orientation != -1) {
                return orientation;
            }
        }
        return -1;
    }

    /**
     * Mirrors the stream-based getOrientation: a null stream gives UNKNOWN, and the stream is
     * reset to one mark after each parser.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> list, InputStream inputStream, final ArrayPool arrayPool) throws IOException {
        if (inputStream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        if (!inputStream.markSupported()) {
            inputStream = new RecyclableBufferedInputStream(inputStream, arrayPool);
        }
        inputStream.mark(5242880);
        final InputStream inputStream2 = inputStream;
        return getTypeInternal(list, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getType(inputStream2);
                } finally {
                    inputStream2.reset();
                }
            }
        });
    }

    /**
     * The same buffer object goes to each parser as-is, because this method does no position
     * saving or restoring.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> list, final ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return getTypeInternal(list, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser imageHeaderParser) throws IOException {
                return imageHeaderParser.getType(byteBuffer);
            }
        });
    }

    /**
     * Mirrors the descriptor-based getOrientation: a fresh stream per parser, with the descriptor
     * rewound before and after each read.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> list, final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, final ArrayPool arrayPool) throws IOException {
        return getTypeInternal(list, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser imageHeaderParser) throws IOException {
                InputStream stream = null;
                ImageHeaderParser.ImageType type;
                try {
                    stream = new RecyclableBufferedInputStream(new FileInputStream(parcelFileDescriptorRewinder.rewindAndGet().getFileDescriptor()), arrayPool);
                    type = imageHeaderParser.getType(stream);
                } catch (Throwable th) {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                        }
                    }
                    parcelFileDescriptorRewinder.rewindAndGet();
                    throw th;
                }
                try {
                    stream.close();
                } catch (IOException e) {
                }
                parcelFileDescriptorRewinder.rewindAndGet();
                return type;
            }
        });
    }

    /**
     * Returns the first type that is not UNKNOWN, trying parsers in list order. An empty list or
     * all-UNKNOWN answers give UNKNOWN.
     */
    private static ImageHeaderParser.ImageType getTypeInternal(List<ImageHeaderParser> list, TypeReader imageTypeParserCallback) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser.ImageType type = imageTypeParserCallback.getType(list.get(i));
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }
}
