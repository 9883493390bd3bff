/*
 * Builds an in-memory MJPEG stream of two complete multipart JPEG parts and a third part that is
 * cut off. It checks that successive readFrame calls on the same stream return each frame without
 * its headers or trailing CRLF, and then null.
 */
package it.velreria.vimar.videoentryphone.commons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The MJPEG frame parsing: the JPEG parts between the multipart headers, and a cut-off last part. */
public class MjpegViewTest {

	@Test
	public void framesAreTheJpegPartsOfTheStream() throws Exception {
		// The FF 00 pair inside this frame is not an end marker, so the frame ends only at the
		// final FF D9.
		byte[] first = {(byte) 0xFF, (byte) 0xD8, 1, (byte) 0xFF, 0, 2, (byte) 0xFF, (byte) 0xD9};
		byte[] second = {(byte) 0xFF, (byte) 0xD8, 3, (byte) 0xFF, (byte) 0xD9};
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write("--frame\r\nContent-Type: image/jpeg\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		stream.write(first);
		stream.write("\r\n--frame\r\nContent-Type: image/jpeg\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		stream.write(second);
		// The third part opens with FF D8 but ends without FF D9, so the third read must give
		// null, not a partial frame.
		stream.write(new byte[]{'\r', '\n', (byte) 0xFF, (byte) 0xD8, 4, 5});
		InputStream in = new ByteArrayInputStream(stream.toByteArray());

		assertArrayEquals(first, MjpegView.readFrame(in));
		assertArrayEquals(second, MjpegView.readFrame(in));
		assertNull(MjpegView.readFrame(in));
	}
}
