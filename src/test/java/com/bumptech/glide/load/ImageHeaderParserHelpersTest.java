/*
 * Checks that ImageHeaderParserHelpers asks its parsers in list order and keeps the first
 * conclusive answer, for orientation and for image type. Sources come as streams, ByteBuffers and
 * file descriptors, and a null source gives -1 or UNKNOWN. The two parsers disagree on which of
 * two orientation entries counts, so the value returned shows which parser answered. Stream and
 * descriptor inputs are written to temporary files, so they are read the way a file is.
 */
package com.bumptech.glide.load;

import static com.bumptech.glide.load.ImageHeaderParser.ImageType.*;
import static org.junit.Assert.*;

import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;
import com.bumptech.glide.load.resource.bitmap.ExifInterfaceImageHeaderParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageHeaderParserHelpersTest {
    /**
     * List order decides which of these two answers first. Every test shares both instances.
     */
    static final ImageHeaderParser GLIDE = new DefaultImageHeaderParser(), EXIF = new ExifInterfaceImageHeaderParser();
    /**
     * The first four bytes padded with zeros to 30 bytes. It has no orientation data, so it tests
     * type detection and the inconclusive orientation case.
     */
    static final byte[] PNG_BYTES = Arrays.copyOf(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, 30);
    /**
     * Only the stream and descriptor overloads take the pool. The ByteBuffer overloads take none.
     */
    final LruArrayPool pool = new LruArrayPool();

    /** A JPEG with two orientation entries: Glide's parser reads the first, ExifInterface keeps the last. */
    static byte[] jpeg(int first, int second) {
        return new byte[] {-1, -40, -1, -31, 0, 46, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 2, 1, 18, 0, 3, 0, 0, 0, 1, 0, (byte) first, 0, 0, 1, 18, 0, 3, 0, 0, 0, 1, 0, (byte) second,
                0, 0, 0, 0, 0, 0, -1, -38, 0, 2, -1, -39};
    }

    /** Without mark support, as a file's stream is. */
    static FileInputStream stream(byte[] bytes) throws Exception {
        return new FileInputStream(file(bytes));
    }

    static File file(byte[] bytes) throws Exception {
        // Writing to a real file lets both FileInputStream and ParcelFileDescriptor read the same
        // bytes from disk.
        File f = File.createTempFile("image", ".bin");
        Files.write(f.toPath(), bytes);
        return f;
    }

    static ParcelFileDescriptorRewinder descriptor(byte[] bytes) throws Exception {
        // Opened read-only and wrapped in the rewinder that the descriptor overloads of the
        // helpers take.
        return new ParcelFileDescriptorRewinder(ParcelFileDescriptor.open(file(bytes), ParcelFileDescriptor.MODE_READ_ONLY));
    }

    @Test
    public void orientationFromAStreamComesFromTheFirstConclusiveParser() throws Exception {
        // GLIDE first reads the first entry (3). With EXIF first, the last entry (6) wins.
        assertEquals(3, ImageHeaderParserHelpers.getOrientation(List.of(GLIDE, EXIF), stream(jpeg(3, 6)), pool));
        assertEquals(6, ImageHeaderParserHelpers.getOrientation(List.of(EXIF, GLIDE), stream(jpeg(3, 6)), pool));
        // ExifInterface takes orientation 0 as unknown; Glide's parser then reads the stream anew.
        assertEquals(6, ImageHeaderParserHelpers.getOrientation(List.of(EXIF, GLIDE), stream(jpeg(6, 0)), pool));
        // A PNG gives no orientation, so every listed parser is inconclusive and the result is -1.
        assertEquals(-1, ImageHeaderParserHelpers.getOrientation(List.of(GLIDE), stream(PNG_BYTES), pool));
        assertEquals(-1, ImageHeaderParserHelpers.getOrientation(List.of(GLIDE), (InputStream) null, pool));
    }

    // One parser per descriptor: on the JVM, closing a parser's stream closes the shared descriptor.
    @Test
    public void orientationFromAFileDescriptor() throws Exception {
        // With jpeg(6, 0), GLIDE reads the first entry, 6.
        assertEquals(6, ImageHeaderParserHelpers.getOrientation(List.of(GLIDE), descriptor(jpeg(6, 0)), pool));
    }

    @Test
    public void typeFromAStreamABufferAndAFileDescriptor() throws Exception {
        // EXIF alone gives UNKNOWN for a PNG, as a later line shows, so PNG here comes from GLIDE
        // after EXIF passes.
        assertEquals(PNG, ImageHeaderParserHelpers.getType(List.of(EXIF, GLIDE), stream(PNG_BYTES), pool));
        assertEquals(UNKNOWN, ImageHeaderParserHelpers.getType(List.of(GLIDE), (InputStream) null, pool));
        // Both entries are 1, so either parser order gives the same orientation. Only the type is
        // checked.
        assertEquals(JPEG, ImageHeaderParserHelpers.getType(List.of(EXIF, GLIDE), ByteBuffer.wrap(jpeg(1, 1))));
        assertEquals(UNKNOWN, ImageHeaderParserHelpers.getType(List.of(EXIF), ByteBuffer.wrap(PNG_BYTES)));
        // A null buffer gives UNKNOWN.
        assertEquals(UNKNOWN, ImageHeaderParserHelpers.getType(List.of(GLIDE), null));
        assertEquals(JPEG, ImageHeaderParserHelpers.getType(List.of(GLIDE), descriptor(jpeg(1, 1)), pool));
    }
}
