// Starts the stand-ins for the servers the app talks to: the account servers (Accounts), the unit
// behind its relay (Unit) and the download server (Download), all on 127.0.0.1: HTTP 80, HTTPS 443
// with a certificate of its own made at start for the names in stubs/hosts, the unit's own HTTP
// port 3480, the unit camera's MJPEG stream on 8090, and the network TV (Tv) on its port 55000 and
// behind its relay on 21. The unit also answers on this machine's LAN address (lan()), ports 80 and 3480.
package com.zenroza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class Stubs {
	public static final int MJPEG_PORT = 8090;
	static final String PASSWORD = "stubs";
	static byte[][] frames;
	private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stubs");
		t.setDaemon(true);
		return t;
	});

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Stand-ins up on 127.0.0.1: 80, 443, 3480, " + MJPEG_PORT + "; the unit on " + lan() + ": 80, 3480");
		Thread.currentThread().join();
	}

	// Brings every stand-in up once per JVM
	public static synchronized void start() {
		if (elsewhere("start") || System.getProperty("stubs.up") != null)
			return;
		try {
			InetAddress local = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
			reset();
			frames = new byte[8][];
			for (int i = 0; i < frames.length; i++)
				frames[i] = picture("jpg", 160, 120, List.of(new int[] {i * 16, 44, 32, 32}));
			// every port is taken before the keystore is made anew
			HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 0);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
			HttpServer mjpeg = HttpServer.create(new InetSocketAddress(local, MJPEG_PORT), 0);
			ServerSocket unit = new ServerSocket(3480, 50, local);
			// the unit is on the phone's LAN too: its port 80 and 3480 on this machine's own address
			String lan = lan();
			HttpServer lanHttp = lan == null ? null : HttpServer.create(new InetSocketAddress(lan, 80), 0);
			ServerSocket lanUnit = lan == null ? null : new ServerSocket(3480, 50, InetAddress.getByName(lan));
			ServerSocket tv = new ServerSocket(Tv.PORT, 50, local), relay = new ServerSocket(Tv.RELAY_PORT, 50, local);
			https.setHttpsConfigurator(new HttpsConfigurator(keystore()));
			http.createContext("/", Stubs::handle);
			https.createContext("/", Stubs::handle);
			mjpeg.createContext("/", Stubs::stream);
			List<HttpServer> servers = new ArrayList<HttpServer>(List.of(http, https, mjpeg));
			if (lan != null) {
				lanHttp.createContext("/", Stubs::handle);
				servers.add(lanHttp);
				pool.execute(() -> accept(lanUnit, Stubs::serve));
			}
			for (HttpServer server : servers) {
				server.setExecutor(pool);
				pool.submit(server::start).get();	// from a daemon thread: its dispatcher is one too
			}
			pool.execute(() -> accept(unit, Stubs::serve));
			pool.execute(() -> accept(tv, socket -> Tv.serve(socket, false)));
			pool.execute(() -> accept(relay, socket -> Tv.serve(socket, true)));
			System.setProperty("stubs.up", "1");
		} catch (Exception e) {
			throw new IllegalStateException("The stand-ins did not start", e);
		}
	}

	// This machine's own IPv4 address on eth0 or wlan0, which the app takes for the phone's LAN
	// address (BackEnd.getLocalIpAddress), or null
	public static String lan() {
		try {
			for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress address : Collections.list(face.getInetAddresses()))
					if (address instanceof Inet4Address && !address.isLoopbackAddress()
							&& (face.getName().contains("eth0") || face.getName().contains("wlan0")))
						return address.getHostAddress();
		} catch (SocketException e) {
		}
		return null;
	}

	// Reloads the data files (system property stubs.data, default stubs/data) into memory
	public static void reset() {
		if (elsewhere("reset"))
			return;
		synchronized (Stubs.class) {
			String dir = System.getProperty("stubs.data", "stubs/data");
			try {
				Accounts.load(dir);
				Unit.load(dir);
				Download.load(dir);
			} catch (Exception e) {
				throw new IllegalStateException("Cannot read the stand-ins' data in " + dir, e);
			}
		}
	}

	// The unit goes off: its relay and LAN ports answer that it is offline, until the next reset
	public static void unplug() {
		if (elsewhere("unplug"))
			return;
		synchronized (Stubs.class) {
			Unit.unplugged = true;
		}
	}

	// A test's sandbox loads its own copy of this class: the call goes to the copy of the system
	// class loader, so that one set of servers and data serves every caller.
	private static boolean elsewhere(String method) {
		ClassLoader system = ClassLoader.getSystemClassLoader();
		if (Stubs.class.getClassLoader() == system)
			return false;
		try {
			Class.forName(Stubs.class.getName(), true, system).getMethod(method).invoke(null);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e.getCause());
		}
	}

	static JSONObject read(String dir, String name) throws Exception {
		return new JSONObject(Files.readString(Path.of(dir, name)));
	}

	private static SSLContext keystore() throws Exception {
		File file = new File(System.getProperty("stubs.keystore", "target/stubs.p12")).getAbsoluteFile();
		file.delete();
		file.getParentFile().mkdirs();
		StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
		for (String line : Files.readAllLines(Path.of(System.getProperty("jdk.net.hosts.file", "stubs/hosts")))) {
			String[] names = line.replaceAll("#.*", "").trim().split("\\s+");
			for (int i = 1; i < names.length; i++)
				san.append(",dns:").append(names[i]);
		}
		// keytool wants passwords of 6 characters or more, so it writes to a store of its own
		File made = File.createTempFile("stubs", ".p12");
		made.delete();
		char[] word = (PASSWORD + "-key").toCharArray();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=fwd1.mios.com",
				"-ext", san.toString(), "-storetype", "PKCS12", "-keystore", made.getPath(),
				"-storepass", new String(word), "-keypass", new String(word)).redirectErrorStream(true).start();
		String output = new String(keytool.getInputStream().readAllBytes());
		if (keytool.waitFor() != 0)
			throw new IOException("keytool failed: " + output);
		KeyStore keys = KeyStore.getInstance("PKCS12"), from = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(made)) {
			from.load(in, word);
		}
		made.delete();
		keys.load(null, null);
		keys.setKeyEntry("stubs", from.getKey("stubs", word), PASSWORD.toCharArray(), from.getCertificateChain("stubs"));
		try (OutputStream out = new FileOutputStream(file)) {
			keys.store(out, PASSWORD.toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(factory.getKeyManagers(), null, null);
		return ssl;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String target = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);	// a POST's fields
		byte[] body = answer(target, form, exchange.getRemoteAddress().getAddress().getHostAddress());
		exchange.getResponseHeaders().set("Content-Type", type(body));
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	// The unit's port 3480: the app asks it for "//data_request?…", which HttpServer refuses, so
	// this reads the request line itself
	private static void accept(ServerSocket server, Consumer<Socket> handler) {
		while (true) {
			try {
				Socket socket = server.accept();
				pool.execute(() -> handler.accept(socket));
			} catch (IOException e) {
				return;
			}
		}
	}

	private static void serve(Socket socket) {
		try (socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			String[] request = String.valueOf(in.readLine()).split(" ");
			for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine())
				;
			byte[] body = request.length < 2 ? "ERROR: Bad request".getBytes()
					: answer(request[1], "", socket.getInetAddress().getHostAddress());
			OutputStream out = socket.getOutputStream();
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type(body) + "\r\nContent-Length: " + body.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
		} catch (IOException e) {
		}
	}

	// The camera's MJPEG stream, at the address the unit's "relay" request hands out
	private static void stream(HttpExchange exchange) throws IOException {
		boolean known;
		synchronized (Stubs.class) {
			known = Unit.isStream(exchange.getRequestURI().getPath().substring(1));
		}
		if (!known) {
			byte[] body = "ERROR: No such stream".getBytes();
			exchange.sendResponseHeaders(404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			for (int i = 0; i < 300; i++) {
				byte[] frame = frames[i % frames.length];
				out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n").getBytes());
				out.write(frame);
				out.write("\r\n".getBytes());
				out.flush();
				Thread.sleep(200);
			}
		} catch (IOException | InterruptedException e) {
		}
	}

	static synchronized byte[] answer(String target, String form, String remote) {
		Object reply;
		try {
			Req r = new Req(target, remote);
			r.form = form;
			reply = route(r);
		} catch (Exception e) {
			reply = "ERROR: " + e.getMessage();
		}
		return reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.UTF_8);
	}

	static Object route(Req r) throws Exception {
		String name = r.path.substring(r.path.lastIndexOf('/') + 1);
		if (Boolean.getBoolean("stubs.log"))
			System.out.println("stubs: " + name + " id=" + r.get("id") + " action=" + r.get("action"));
		if (name.equals("proxy.php")) {
			// the login proxy hands the call on to the server its url names
			String url = r.need("url");
			int path = url.indexOf('/', url.indexOf("://") + 3);
			return route(new Req(path < 0 ? "/" : url.substring(path), r.remote));
		}
		if (name.endsWith(".php") && !name.equals("proxy-ui5.php")) {
			Object reply = Accounts.answer(name, r);
			if (reply == null)
				reply = Download.answer(name, r);
			return reply != null ? reply : "ERROR: No such request " + name;
		}
		if (r.path.startsWith("/remotes/"))
			return Download.remote(r.path);
		if (r.get("id") != null)
			return Unit.answer(r);
		return "ERROR: No such request " + r.path;
	}

	private static String type(byte[] body) {
		if (body.length > 0 && body[0] == (byte) 0x89)
			return "image/png";
		if (body.length > 0 && body[0] == (byte) 0xFF)
			return "image/jpeg";
		if (body.length > 0 && (body[0] == '{' || body[0] == '['))
			return "application/json";
		return "text/plain; charset=utf-8";
	}

	// A picture of light boxes {x, y, w, h} on a dark ground, as "jpg" or "png" bytes
	static byte[] picture(String format, int width, int height, List<int[]> boxes) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(40, 44, 52));
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(200, 200, 190));
		for (int[] box : boxes)
			g.fillRoundRect(box[0], box[1], box[2], box[3], 8, 8);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, format, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	// A request: its path and its parameters, url-decoded, in order (a name may come twice); the
	// fields a POST carries in its body are form()'s
	static class Req {
		final String path, remote;
		final List<String[]> params = new ArrayList<String[]>();
		String form = "";

		Req(String target, String remote) {
			this.remote = remote;
			int query = target.indexOf('?');
			path = query < 0 ? target : target.substring(0, query);
			if (query >= 0) {
				for (String pair : target.substring(query + 1).split("&")) {
					int is = pair.indexOf('=');
					if (!pair.isEmpty())
						params.add(new String[] {decode(is < 0 ? pair : pair.substring(0, is)), is < 0 ? "" : decode(pair.substring(is + 1))});
				}
			}
		}

		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				return s;
			}
		}

		Req form() {
			return new Req("?" + form, remote);
		}

		String get(String name) {
			for (String[] p : params)
				if (p[0].equals(name))
					return p[1];
			return null;
		}

		String last(String name) {
			String value = null;
			for (String[] p : params)
				if (p[0].equals(name))
					value = p[1];
			return value;
		}

		// A parameter that must be there and not empty
		String need(String name) {
			String value = get(name);
			if (value == null || value.trim().isEmpty())
				throw new IllegalArgumentException("Missing " + name);
			return value.trim();
		}
	}
}
