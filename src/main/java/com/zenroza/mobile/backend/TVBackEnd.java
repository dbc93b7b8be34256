package com.zenroza.mobile.backend;

import com.zenroza.mobile.Utils;
import com.zenroza.mobile.model.TV;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The network TV's remote protocol over a TCP socket, a text line a message: straight to the TV
 * (type 2) or through the relay (type 3), which greets with its protocol version and a random.
 */
public class TVBackEnd {

	/**
	 * In milliseconds, for the connect and for each read.
	 */
	private static final int TIMEOUT = 10000;

	public static Socket openSocket(String host, int port) {
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), TIMEOUT);
			// A silent TV makes a read fail after 10 s, so sendText returns null instead of
			// waiting forever.
			socket.setSoTimeout(TIMEOUT);
			return socket;
		} catch (IOException e) {
			System.out.println("TV socket: " + e.toString());
			return null;
		}
	}

	private static String readLine(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// Reads byte by byte up to '\n', which is dropped. The end of the stream before it gives
		// null, even after some bytes.
		for (int c; (c = in.read()) != '\n';) {
			if (c == -1) {
				return null;
			}
			line.write(c);
		}
		// Decoded only once the line is whole, so no UTF-8 character is split. trim() also drops a
		// trailing '\r'.
		return line.toString("UTF-8").trim();
	}

	/**
	 * @return the relay's greeting (type 3), or the TV's answer to this phone's address (type 2)
	 */
	public static String authenticate(Socket socket, int tvType) {
		// This type speaks first: its greeting is read and nothing is sent.
		if (tvType == TV.TV_TYPE_SAMSUNG_REMOTE) {
			try {
				return readLine(socket);
			} catch (IOException e) {
				return null;
			}
		}
		// The socket's local address is the one this phone uses on the network that reaches the
		// TV.
		return sendText(socket, "A" + Utils.ipToHex(socket.getLocalAddress().getHostAddress()));
	}

	/**
	 * Sends a line and reads the answer's line; null when the socket fails.
	 */
	public static String sendText(Socket socket, String text) {
		try {
			OutputStream out = socket.getOutputStream();
			out.write((text + "\n").getBytes("UTF-8"));
			out.flush();
			return readLine(socket);
		} catch (IOException e) {
			return null;
		}
	}

	public static String sendCommand(Socket socket, String code, int tvType) {
		// The key code follows "k"; the answer line is returned, or null.
		return sendText(socket, "k" + code);
	}
}
