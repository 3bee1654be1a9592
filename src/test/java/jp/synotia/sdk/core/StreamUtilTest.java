/*
 * Tests StreamUtil. readString decodes UTF-8 when the charset is null and closes its stream, a
 * named charset is honoured, and copy moves every byte.
 */
package jp.synotia.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public class StreamUtilTest {

    @Test
    public void readStringDefaultsToUtf8AndCloses() throws Exception {
        final boolean[] closed = new boolean[1];
        // Overriding close records whether readString closes the stream it was given.
        ByteArrayInputStream in = new ByteArrayInputStream("日本語テキスト".getBytes(StandardCharsets.UTF_8)) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        assertEquals("日本語テキスト", StreamUtil.readString(in, null));
        assertTrue(closed[0]);
        // In ISO-8859-1 é is one byte, which UTF-8 decoding would not turn back into é, so this
        // shows the named charset is used.
        assertEquals("café", StreamUtil.readString(
                new ByteArrayInputStream("café".getBytes(StandardCharsets.ISO_8859_1)), "ISO-8859-1"));
    }

    @Test
    public void copyCopiesEveryByte() throws Exception {
        // A fixed seed keeps the 20000 random bytes the same on every run.
        byte[] data = new byte[20000];
        new Random(1).nextBytes(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtil.copy(new ByteArrayInputStream(data), out);
        assertArrayEquals(data, out.toByteArray());
    }
}
