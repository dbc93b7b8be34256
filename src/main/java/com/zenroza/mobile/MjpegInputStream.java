package com.zenroza.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The frames of an MJPEG stream: a multipart HTTP body whose parts are JPEG images.
 */
public class MjpegInputStream extends DataInputStream {

	private static final int TRIES = 3;

	/** The failed tries of read(), which gives up after TRIES */
	public static int noTries = 0;

	public MjpegInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Opens the stream of the URL, trying again until noTries reaches TRIES.
	 */
	public static MjpegInputStream read(String url) throws IOException {
		while (true) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				return new MjpegInputStream(connection.getInputStream());
			} catch (IOException e) {
				if (++noTries >= TRIES) {
					throw e;
				}
			}
		}
	}

	private String readHeaderLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c; (c = read()) != '\n';) {
			if (c == -1) {
				throw new IOException("end of stream");
			}
			line.write(c);
		}
		return line.toString().trim();
	}

	/**
	 * Reads the next part's headers and its JPEG body (of Content-Length bytes, or up to the JPEG's end marker).
	 */
	public Bitmap readMjpegFrame() throws IOException {
		int length = -1;
		boolean headers = false;
		for (String line = readHeaderLine(); !(headers && line.length() == 0); line = readHeaderLine()) {
			if (line.length() > 0 && !line.startsWith("--")) {
				headers = true;
				if (line.toLowerCase().startsWith("content-length:")) {
					length = Integer.parseInt(line.substring(15).trim());
				}
			}
		}
		byte[] frame;
		if (length >= 0) {
			frame = new byte[length];
			readFully(frame);
		} else {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int previous = 0, c = 0;
			while (!(previous == 0xFF && c == 0xD9)) {
				previous = c;
				if ((c = read()) == -1) {
					throw new IOException("end of stream");
				}
				out.write(c);
			}
			frame = out.toByteArray();
		}
		return BitmapFactory.decodeByteArray(frame, 0, frame.length);
	}
}
