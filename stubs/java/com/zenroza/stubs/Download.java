// Stands in for the download servers download1/download2.mios.com: TV remote layouts
// (remotes/{id}/2/r.json) and their background images, drawn from the layout, and the TV wizard's
// IR manufacturers and device types, from download.json; added manufacturers live in memory.
package com.zenroza.stubs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Download {
	static JSONObject data;	// {"remotes": {id: layout}, "types": {id: name}, "manufacturers": [{"id", "name", "types"}]}

	static void load(String dir) throws Exception {
		data = Stubs.read(dir, "download.json");
	}

	static Object answer(String name, Stubs.Req r) throws JSONException {
		JSONArray makers = data.getJSONArray("manufacturers");
		if (name.equals("get_ir_manufacturers.php")) {
			JSONObject list = new JSONObject();
			for (int i = 0; i < makers.length(); i++)
				list.put(makers.getJSONObject(i).getString("id"), makers.getJSONObject(i).getString("name"));
			return list.toString();
		}
		if (name.equals("add_ir_manufacturer.php")) {
			String maker = r.need("name");
			for (int i = 0; i < makers.length(); i++)
				if (makers.getJSONObject(i).getString("name").equalsIgnoreCase(maker))
					return "OK-" + makers.getJSONObject(i).getInt("id");
			int id = Unit.next(makers);
			makers.put(new JSONObject().put("id", id).put("name", maker).put("types", data.getJSONObject("types").names()));
			return "OK-" + id;
		}
		if (name.equals("get_ir_types.php")) {
			JSONObject maker = Unit.opt(makers, r.need("manufacturer"));
			if (maker == null)
				return new JSONObject().put("Error", "No such manufacturer " + r.get("manufacturer")).toString();
			JSONArray ids = maker.getJSONArray("types"), types = new JSONArray();
			for (int i = 0; i < ids.length(); i++)
				types.put(new JSONObject().put("id", ids.getInt(i)).put("name", data.getJSONObject("types").getString(ids.getString(i))));
			return new JSONObject().put("type", types).toString();
		}
		return null;
	}

	// remotes/{id}/{size}/r.json, or a tab's background image named in it
	static Object remote(String path) throws JSONException {
		String[] p = path.split("/");
		JSONObject layout = p.length == 5 ? data.getJSONObject("remotes").optJSONObject(p[2]) : null;
		if (layout == null)
			return "ERROR: No such remote " + path;
		if (p[4].equals("r.json"))
			return layout.toString();
		JSONArray tabs = layout.getJSONArray("tabs");
		for (int t = 0; t < tabs.length(); t++) {
			if (p[4].equals(tabs.getJSONObject(t).optString("background"))) {
				List<int[]> boxes = new ArrayList<int[]>();
				JSONArray buttons = tabs.getJSONObject(t).getJSONArray("buttons");
				for (int i = 0; i < buttons.length(); i++) {
					JSONObject b = buttons.getJSONObject(i);
					boxes.add(new int[] {b.getInt("x"), b.getInt("y"), b.getInt("w"), b.getInt("h")});
				}
				return Stubs.picture("png", layout.getInt("width"), layout.getInt("height"), boxes);
			}
		}
		return "ERROR: No such file " + path;
	}

	// A manufacturer's name, or "" for none
	static String name(int id) {
		JSONObject maker = Unit.opt(data.optJSONArray("manufacturers"), "" + id);
		return maker == null ? "" : maker.optString("name");
	}
}
