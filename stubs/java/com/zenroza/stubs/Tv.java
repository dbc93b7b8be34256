// Stands in for the network (Samsung) TVs: a TV's own remote port 55000 on the LAN, and the relay
// cr1.mios.com:21 that reaches a TV from anywhere. A text line a message, as backend.TVBackEnd
// speaks it. The TVs are the accounts' accessories of category 3 (accounts.json); their keys are
// the codes of their remote's buttons (download.json).
//   TV:    "A"+hex8(phone IP) -> hex(TV name)+"0400"+"6400"+"01" when the address is the one the
//          phone connects from, "00" at the end else.
//   relay: greets with VERSION+random; "{VERSION}A{hex8(PK_Accessory)}{hex8(phone IP)}
//          {md5hex(HWKey+random)[0..16]}" -> "AS" when HWKey is the one provision_accessory.php
//          gave that accessory; then "t"+hex8(TV's PK_AccessPoint) -> echoed for a known TV.
//   both:  "k"+key -> echoed once authenticated, for a key of the TV's remote.
package com.zenroza.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Tv {
	static final int PORT = 55000, RELAY_PORT = 21;
	static final String VERSION = "00100";
	private static final SecureRandom random = new SecureRandom();

	static void serve(Socket socket, boolean relay) {
		try (socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = socket.getOutputStream();
			String address = hex(socket.getInetAddress()), challenge = null;
			JSONObject tv = null;
			boolean authenticated = false;
			if (relay) {
				byte[] bytes = new byte[8];
				random.nextBytes(bytes);
				challenge = HexFormat.of().formatHex(bytes);
				send(out, VERSION + challenge);
			}
			for (String line; (line = in.readLine()) != null;) {
				String answer;
				synchronized (Stubs.class) {
					if (line.startsWith("k")) {
						answer = !authenticated || tv == null ? "ERROR: Not authenticated"
								: isKey(tv, line.substring(1)) ? line : "ERROR: No such key " + line.substring(1);
					} else if (!relay && line.startsWith("A")) {
						tv = find(socket.getLocalAddress().getHostAddress(), "InternalIP");
						authenticated = tv != null && line.equals("A" + address);
						answer = tv == null ? "ERROR: No TV here"
								: HexFormat.of().formatHex(tv.getString("Description").getBytes()) + "04006400" + (authenticated ? "01" : "00");
					} else if (relay && line.startsWith(VERSION + "A") && line.length() == 38) {
						String key = Accounts.hwKey((int) Long.parseLong(line.substring(6, 14), 16));
						authenticated = key != null && line.substring(14, 22).equals(address)
								&& line.substring(22).equals(md5(key + challenge).substring(0, 16));
						answer = authenticated ? "AS" : "ERROR: Not allowed";
					} else if (relay && line.startsWith("t") && authenticated) {
						tv = find("" + Long.parseLong(line.substring(1), 16), "PK_AccessPoint");
						answer = tv != null ? line : "ERROR: No such TV " + line.substring(1);
					} else {
						answer = "ERROR: Bad message " + line;
					}
				}
				send(out, answer);
			}
		} catch (Exception e) {
		}
	}

	private static void send(OutputStream out, String line) throws IOException {
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	// The TV accessory whose key has this value, or null
	private static JSONObject find(String value, String key) throws JSONException {
		JSONArray accounts = Accounts.data.getJSONArray("accounts");
		for (int a = 0; a < accounts.length(); a++) {
			JSONArray accessories = accounts.getJSONObject(a).getJSONArray("accesories");
			for (int i = 0; i < accessories.length(); i++) {
				JSONObject tv = accessories.getJSONObject(i);
				if (tv.optInt("category") == 3 && tv.optString(key).equals(value))
					return tv;
			}
		}
		return null;
	}

	// Whether the code is one of the buttons of the TV's remote
	private static boolean isKey(JSONObject tv, String code) throws JSONException {
		int remote = tv.has("relay_remote") ? tv.getInt("relay_remote") : tv.optInt("local_remote");
		JSONObject layout = Download.data.getJSONObject("remotes").optJSONObject("" + remote);
		JSONArray tabs = layout == null ? new JSONArray() : layout.getJSONArray("tabs");
		for (int t = 0; t < tabs.length(); t++) {
			JSONArray buttons = tabs.getJSONObject(t).getJSONArray("buttons");
			for (int i = 0; i < buttons.length(); i++)
				if (buttons.getJSONObject(i).getString("code").equals(code))
					return true;
		}
		return false;
	}

	private static String hex(InetAddress address) {
		return HexFormat.of().formatHex(address.getAddress());
	}

	private static String md5(String s) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
	}
}
