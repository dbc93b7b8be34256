// Stands in for the vendor's account servers: sta1/sta2.mios.com (VerifyUser, VerifyToken,
// CreateUser, link_account, whatismyip), reached directly or through the login proxy on the four
// login.*.example names, and provision1/2.mios.com (provision_accessory). The accounts, their units
// and accessories come from accounts.json; what the requests add lives in memory until a reset.
package com.zenroza.stubs;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Accounts {
	static JSONObject data;	// {"relay", "accounts": [...], "activations": [{"code", "accessory"}]}
	static final Map<String, String> tokens = new HashMap<String, String>();	// token -> user name
	static JSONArray provisioned;
	private static final SecureRandom random = new SecureRandom();

	static void load(String dir) throws Exception {
		data = Stubs.read(dir, "accounts.json");
		tokens.clear();
		provisioned = new JSONArray();
	}

	static Object answer(String name, Stubs.Req r) throws JSONException {
		if (name.equals("VerifyUser.php")) {
			JSONObject account = account(r.get("reg_username"), r.get("reg_password"));
			if (account == null)
				return "Bad login";
			String token = key();
			tokens.put(token, account.getString("username"));
			return new JSONObject().put("token", token).put("units", account.getJSONArray("units"))
					.put("accesories", account.getJSONArray("accesories")).toString();
		}
		if (name.equals("VerifyToken.php"))
			return tokens.remove(r.get("key")) != null ? "OK" : "ERROR: Unknown key";
		if (name.equals("CreateUser.php")) {
			String user = r.need("reg_username"), password = r.need("reg_password"), email = r.need("reg_email");
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				return "ERROR: Invalid e-mail address";
			if (find(user) != null)
				return "ERROR: Username already in use";
			data.getJSONArray("accounts").put(new JSONObject().put("username", user).put("password", password)
					.put("email", email).put("units", new JSONArray()).put("accesories", new JSONArray()));
			return "OK";
		}
		if (name.equals("link_account.php")) {	// a POST: the account and code are in its body
			Stubs.Req form = r.form();
			JSONObject account = account(form.get("username"), form.get("password"));
			if (account == null)
				return "ERROR: Bad login";
			JSONArray waiting = data.getJSONArray("activations");
			for (int i = 0; i < waiting.length(); i++) {
				if (waiting.getJSONObject(i).getString("code").equals(form.get("activation"))) {
					account.getJSONArray("accesories").put(waiting.getJSONObject(i).getJSONObject("accessory"));
					waiting.remove(i);
					return "OK";
				}
			}
			return "ERROR: Invalid activation code";
		}
		if (name.equals("whatismyip.php"))
			return r.remote;
		if (name.equals("provision_accessory.php")) {
			JSONObject accessory = new JSONObject().put("HWKey", key()).put("token", key())
					.put("FWDServer", data.getString("relay")).put("PK_Accessory", 40000001 + provisioned.length());
			provisioned.put(accessory);
			return accessory.toString();
		}
		return null;
	}

	// The key an accessory got from provision_accessory.php, or null
	static String hwKey(int pkAccessory) {
		for (int i = 0; i < provisioned.length(); i++)
			if (provisioned.optJSONObject(i).optInt("PK_Accessory") == pkAccessory)
				return provisioned.optJSONObject(i).optString("HWKey");
		return null;
	}

	private static JSONObject account(String user, String password) {
		JSONObject account = find(user);
		return account != null && account.optString("password").equals(password) ? account : null;
	}

	private static JSONObject find(String user) {
		JSONArray accounts = data.optJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++)
			if (accounts.optJSONObject(i).optString("username").equals(user))
				return accounts.optJSONObject(i);
		return null;
	}

	private static String key() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return HexFormat.of().formatHex(bytes);
	}
}
