package com.camera.simplemjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a multipart/x-mixed-replace MJPEG stream one JPEG at a time. Each part's boundary and
 * headers come before the JPEG's start marker (FF D8); the JPEG is read for the part's
 * Content-Length when it has one, else up to its end marker (FF D9).
 */
public class MjpegInputStream extends DataInputStream {
	private static final int FRAME_MAX_LENGTH = 40000 + 100;
	private static final Pattern CONTENT_LENGTH = Pattern.compile("Content-Length:\\s*(\\d+)",
			Pattern.CASE_INSENSITIVE);

	public MjpegInputStream(InputStream in) {
		super(new BufferedInputStream(in, FRAME_MAX_LENGTH));
	}

	/**
	 * Returns null when the stream ends before a whole frame, or when the frame cannot be decoded.
	 */
	public Bitmap readMjpegFrame() throws IOException {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		int prev = -1;
		int b;
		while (true) {
			b = read();
			if (b == -1)
				return null;
			if (prev == 0xFF && b == 0xD8)
				break;
			header.write(b);
			prev = b;
		}

		ByteArrayOutputStream frame = new ByteArrayOutputStream(FRAME_MAX_LENGTH);
		frame.write(0xFF);
		frame.write(0xD8);
		Matcher m = CONTENT_LENGTH.matcher(header.toString("ISO-8859-1"));
		if (m.find()) {
			// Content-Length counts the two start bytes already read.
			byte[] rest = new byte[Integer.parseInt(m.group(1)) - 2];
			readFully(rest);
			frame.write(rest);
		} else {
			prev = -1;
			while (true) {
				b = read();
				if (b == -1)
					return null;
				frame.write(b);
				if (prev == 0xFF && b == 0xD9)
					break;
				prev = b;
			}
		}
		return BitmapFactory.decodeByteArray(frame.toByteArray(), 0, frame.size());
	}
}
