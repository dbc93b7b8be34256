// Stands in for the unit (the home controller), behind its relay fwd1.mios.com and on its LAN ports:
// answers data_request?id=… whatever the path (/proxy-ui5.php, /port_3480/data_request,
// //data_request, /{user}/{password}/{PK}/data_request) from unit.json,
// where each device and scene holds its lu_sdata keys and, under "user", its user_data keys;
// lu_status is made from the devices' "watts". Requests change the data in memory, so the next
// lu_sdata shows the change.
package com.zenroza.stubs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests are routed by answer on the id parameter, after a PK_AccessPoint given as a parameter
 * or as the path field before data_request is checked against the loaded unit. All state lives in
 * static fields, so load must run first; it resets most of them, but not shots, learnt, polls,
 * signal or stepId. Each request that changes data raises version, and one that adds or removes a
 * device, scene or room also raises loadtime. sdata compares each device's text with the sent map
 * and stamps the changed ones with the current version. Refusals come back as "ERROR:" strings or
 * are thrown as IllegalArgumentException, depending on the handler.
 */
class Unit {
	static final String METER = "urn:micasaverde-com:serviceId:EnergyMetering1";
	static final List<String> NOT_ARGUMENTS = List.of("id", "serviceId", "action", "output_format", "DeviceNum", "SceneNum",
			"token", "PK_AccessPoint", "_location", "loadtime", "dataversion", "timeout", "minimumdelay");
	// service, variable -> lu_sdata key
	static final String[][] VARIABLES = {{"SecuritySensor1", "Armed", "armed"}, {"IrDevice1", "Codeset", "codeset"},
			{"BedSensors1", "BedSensors", "bed_sensors"}, {"BedSensors1", "Seconds2bTripped", "seconds_2b_tripped"},
			{"HomeCarePlugin1", "UserList", "user_list"}, {"HomeCarePlugin1", "DeviceData", "device_data"},
			{"HomeCare1", "UserList", "user_list"}, {"HomeCare1", "DeviceData", "device_data"},
			{"HomeCarePlugin1", "TimeBetweenNotif", "time_between_notif"}};
	// the plug-ins' variables that hold a number (of seconds or minutes)
	static final List<String> NUMBERS = List.of("seconds_2b_tripped", "time_between_notif");
	static JSONObject unit;
	static int loadtime, version, shots, learnt, stepId, polls, learns, signal;
	static JSONArray steps;	// the scene recorded last, until it is saved
	static boolean recording;
	static String job, learned;	// the IR job running ("identify" or "learn"), the code learnt last
	static Map<String, String> sent = new HashMap<String, String>();	// each device's lu_sdata part as last sent
	static Map<String, Integer> changed = new HashMap<String, Integer>();	// the data version each changed in
	static boolean unplugged;	// the unit is off

	static void load(String dir) throws Exception {
		unit = Stubs.read(dir, "unit.json");
		loadtime = Math.max(loadtime + 1, (int) (System.currentTimeMillis() / 1000));
		version = 1;
		steps = null;
		recording = false;
		job = null;
		learned = null;
		sent.clear();
		changed.clear();
		unplugged = false;
		learns = 0;
	}

	static Object answer(Stubs.Req r) throws JSONException {
		String pk = r.get("PK_AccessPoint");
		String[] path = r.path.split("/");
		if (pk == null && path.length > 3 && r.path.endsWith("/data_request"))
			pk = path[path.length - 2];
		if (pk != null && !pk.equals(unit.getString("PK_AccessPoint")))
			return "ERROR: No such unit " + pk;
		String id = r.get("id");
		if (unplugged)
			return "ERROR: Unit " + unit.getString("PK_AccessPoint") + " is offline";
		if (id.equals("lu_sdata"))
			return sdata(r);
		if (id.equals("lu_status"))
			return status();
		if (id.equals("user_data"))
			return new JSONObject().put("devices", part(devices(), true)).put("scenes", part(scenes(), true))
					.put("rooms", rooms()).toString();
		if (id.equals("lu_action") || id.equals("action"))
			return action(r);
		if (id.equals("variableset"))
			return variable(r);
		if (id.equals("lu_device"))
			return device(r);
		if (id.equals("lu_scene"))
			return scene(r);
		if (id.equals("scene"))
			return record(r);
		if (id.equals("room"))
			return room(r);
		if (id.equals("ir"))
			return ir(r);
		if (id.equals("request_image")) {
			if (camera(r.need("cam")).optInt("state") == 2)	// a camera in error gives the unit no picture
				return "ERROR: Camera " + r.need("cam") + " is not responding";
			// Unlike a real unit, which returns a snapshot taken from the camera, this cycles
			// through the fixed Stubs.frames, with shots counting across all cameras and calls.
			return Stubs.frames[shots++ % Stubs.frames.length];
		}
		if (id.equals("relay")) {
			camera(r.need("device"));
			return "127.0.0.1:" + Stubs.MJPEG_PORT;
		}
		return "ERROR: No such request id=" + id;
	}

	// As the unit does: "full" is 1, with every device and the rooms, when the caller's loadtime is not the
	// latest (a device, scene or room created or deleted reloads the unit); else only the devices changed
	// since the caller's dataversion are sent
	static String sdata(Stubs.Req r) throws JSONException {
		JSONArray all = part(devices(), false), devices = new JSONArray();
		Map<String, String> now = new HashMap<String, String>();
		for (int i = 0; i < all.length(); i++) {
			String id = all.getJSONObject(i).get("id").toString(), text = all.getJSONObject(i).toString();
			now.put(id, text);
			if (!text.equals(sent.get(id)))
				changed.put(id, version);
		}
		sent = now;
		int since;
		try {
			since = Integer.parseInt(r.last("dataversion"));
		} catch (RuntimeException e) {
			since = -1;
		}
		boolean full = !("" + loadtime).equals(r.last("loadtime")) || since > version;
		for (int i = 0; i < all.length(); i++)
			if (full || changed.get(all.getJSONObject(i).get("id").toString()) > since)
				devices.put(all.get(i));
		return new JSONObject().put("full", full ? 1 : 0).put("loadtime", loadtime).put("dataversion", version)
				.put("serial_number", unit.get("PK_AccessPoint")).put("model", unit.get("model"))
				.put("temperature", unit.get("temperature")).put("ir", unit.get("ir")).put("rooms", full ? rooms() : null)
				.put("scenes", part(scenes(), false)).put("devices", devices).toString();
	}

	// lu_status, in the order of user_data: the power of the devices that have "watts"
	static String status() throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = 0; i < devices().length(); i++) {
			JSONObject device = devices().getJSONObject(i);
			JSONArray states = new JSONArray();
			if (device.has("watts"))
				states.put(new JSONObject().put("service", METER).put("variable", "Watts").put("value", device.getString("watts")));
			list.put(new JSONObject().put("id", device.getString("id")).put("states", states));
		}
		return new JSONObject().put("devices", list).toString();
	}

	// Entries' lu_sdata part (all but "user") or user_data part (the id and the "user" keys)
	static JSONArray part(JSONArray entries, boolean user) throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.getJSONObject(i), from = user ? entry.optJSONObject("user") : entry;
			JSONObject o = new JSONObject().put("id", entry.get("id"));
			for (Iterator<String> keys = from == null ? List.<String>of().iterator() : from.keys(); keys.hasNext();) {
				String key = keys.next();
				if (!key.equals("user"))
					o.put(key, from.get(key));
			}
			list.put(o);
		}
		return list;
	}

	static String action(Stubs.Req r) throws JSONException {
		String service = r.need("serviceId"), action = r.last("action");
		if (service.endsWith(":HomeAutomationGateway1") && "RunScene".equals(action)) {
			JSONObject scene = find(scenes(), r.need("SceneNum"), "scene");
			JSONArray groups = scene.has("user") ? scene.getJSONObject("user").optJSONArray("groups") : null;
			for (int g = 0; groups != null && g < groups.length(); g++) {
				JSONArray actions = groups.getJSONObject(g).getJSONArray("actions");
				for (int i = 0; i < actions.length(); i++) {
					JSONObject a = actions.getJSONObject(i), device = opt(devices(), a.getString("device"));
					Map<String, String> arguments = new LinkedHashMap<String, String>();
					JSONArray list = a.optJSONArray("arguments");
					for (int k = 0; list != null && k < list.length(); k++)
						arguments.put(list.getJSONObject(k).getString("name"), list.getJSONObject(k).getString("value"));
					if (device != null)
						set(device, a.getString("service"), a.getString("action"), arguments);
				}
			}
			scene.put("active", 1).put("state", 4);
		} else {
			JSONObject device = find(devices(), r.need("DeviceNum"), "device");
			Map<String, String> arguments = new LinkedHashMap<String, String>();
			JSONArray list = new JSONArray();
			for (String[] p : r.params) {
				if (!NOT_ARGUMENTS.contains(p[0])) {
					arguments.put(p[0], p[1]);
					list.put(new JSONObject().put("name", p[0]).put("value", p[1]));
				}
			}
			set(device, service, action, arguments);
			if (recording)
				steps.put(new JSONObject().put("id", ++stepId).put("action", new JSONObject().put("action", action)
						.put("device", device.getInt("id")).put("service", service).put("arguments", list)));
		}
		version++;
		return new JSONObject().put("u:" + action + "Response", new JSONObject().put("OK", "OK")).toString();
	}

	// Carries out one UPnP action on a device's data
	static void set(JSONObject device, String service, String action, Map<String, String> arguments) throws JSONException {
		String what = service.substring(service.lastIndexOf(':') + 1) + "." + action;
		if (what.startsWith("SwitchPower1.") && device.optInt("category") == 4)
			throw new IllegalArgumentException("No implementation");	// a security sensor has no switch
		if (what.equals("SwitchPower1.SetTarget")) {
			int on = flag(arguments.get("newTargetValue"));
			device.put("status", on);
			if (device.has("level"))
				device.put("level", on * 100);
		} else if (what.equals("Dimming1.SetLoadLevelTarget")) {
			int level = number(arguments.get("newLoadlevelTarget"), 0, 100);
			device.put("level", level).put("status", level > 0 ? 1 : 0);
		} else if (what.startsWith("WindowCovering1.")) {
			if (action.equals("Up") || action.equals("Down"))
				device.put("level", action.equals("Up") ? 100 : 0);
			else if (!action.equals("Stop"))
				throw new IllegalArgumentException("No such action " + what);
			device.put("status", device.optInt("level") > 0 ? 1 : 0);
		} else if (what.equals("TemperatureSetpoint1_Heat.SetCurrentSetpoint")) {
			device.put("heatsp", number(arguments.get("NewCurrentSetpoint"), -50, 150));
		} else if (what.equals("TemperatureSetpoint1_Cool.SetCurrentSetpoint")) {
			device.put("coolsp", number(arguments.get("NewCurrentSetpoint"), -50, 150));
		} else if (what.equals("HVAC_UserOperatingMode1.SetModeTarget")) {
			device.put("mode", oneOf(arguments.get("NewModeTarget"), "Off", "HeatOn", "CoolOn", "AutoChangeOver"));
		} else if (what.equals("HVAC_FanOperatingMode1.SetMode")) {
			device.put("fanmode", oneOf(arguments.get("NewMode"), "Auto", "ContinuousOn", "PeriodicOn"));
		} else if (what.equals("SecuritySensor1.SetArmed")) {
			device.put("armed", flag(arguments.get("newArmedValue")));
		} else {
			throw new IllegalArgumentException("No such action " + what);
		}
		device.put("state", 4);
	}

	static String variable(Stubs.Req r) throws JSONException {
		JSONObject device = find(devices(), r.need("DeviceNum"), "device");
		String service = r.need("serviceId"), variable = r.need("Variable"), value = r.get("Value");
		if (value == null)
			return "ERROR: Missing Value";
		for (String[] v : VARIABLES) {
			if (service.endsWith(":" + v[0]) && variable.equals(v[1])) {
				device.put(v[2], v[2].equals("armed") ? flag(value) : NUMBERS.contains(v[2]) ? number(value, 0, 86400) : value);
				version++;
				return "OK";
			}
		}
		return "ERROR: No such variable " + variable;
	}

	static String device(Stubs.Req r) throws JSONException {
		JSONObject device = find(devices(), r.need("device"), "device");
		String action = r.need("action");
		if (action.equals("rename")) {
			device.put("name", r.need("name"));
			if (r.get("room") != null)
				device.put("room", room(r.get("room")));
		} else if (action.equals("delete")) {
			remove(devices(), device);
			loadtime++;	// the unit reloads its configuration, and the next lu_sdata is full
		} else {
			return "ERROR: No such action " + action;
		}
		version++;
		return "OK";
	}

	static String scene(Stubs.Req r) throws JSONException {
		JSONObject scene = find(scenes(), r.need("scene"), "scene");
		String action = r.need("action");
		if (action.equals("rename")) {
			scene.put("name", r.need("name"));
			if (r.get("room") != null)
				scene.put("room", room(r.get("room")));
		} else if (action.equals("delete")) {
			remove(scenes(), scene);
			loadtime++;
		} else if (action.equals("record")) {
			return record(r);
		} else {
			return "ERROR: No such action " + action;
		}
		version++;
		return "OK";
	}

	// Recording a scene: the actions sent while recording, and pauses, become its steps
	static String record(Stubs.Req r) throws JSONException {
		String action = r.need("action");
		if (action.equals("record")) {
			steps = new JSONArray();
			recording = true;
			stepId = 0;
			return "OK";
		}
		if (action.equals("listrecord"))
			return steps == null ? "[]" : steps.toString();
		if (action.equals("create"))
			return create(r);
		if (steps == null)
			return "ERROR: No scene recorded";
		if (action.equals("pause")) {
			if (!recording)
				return "ERROR: Not recording";
			steps.put(new JSONObject().put("id", ++stepId).put("delay", number(r.need("seconds"), 1, 86400)));
		} else if (action.equals("stoprecord")) {
			recording = false;
		} else if (action.equals("deleterecord")) {
			remove(steps, find(steps, r.last("id"), "step"));	// the step's id comes after id=scene
		} else if (action.equals("saverecord")) {
			JSONArray groups = new JSONArray(), actions = null;
			int delay = 0;
			for (int i = 0; i < steps.length(); i++) {
				JSONObject step = steps.getJSONObject(i);
				if (step.has("delay")) {
					delay += step.getInt("delay");
					actions = null;
				} else {
					if (actions == null)
						groups.put(new JSONObject().put("delay", delay).put("actions", actions = new JSONArray()));
					actions.put(step.getJSONObject("action"));
				}
			}
			scenes().put(new JSONObject().put("id", next(scenes())).put("name", r.need("name")).put("room", room(r.get("room")))
					.put("active", 0).put("user", new JSONObject().put("groups", groups)));
			steps = null;
			recording = false;
			version++;
			loadtime++;
		} else {
			return "ERROR: No such action " + action;
		}
		return "OK";
	}

	// scene create: json= a scene (a new one, or one with the id of a scene to change), or name= and room=
	static String create(Stubs.Req r) throws JSONException {
		JSONObject json = r.get("json") != null ? new JSONObject(r.get("json"))
				: new JSONObject().put("name", r.need("name")).put("room", "" + room(r.get("room")));
		JSONObject scene = json.has("id") ? opt(scenes(), json.getString("id")) : null;
		if (scene == null) {
			if (json.optString("name").trim().isEmpty())
				return "ERROR: Missing name";
			scene = new JSONObject().put("id", json.optInt("id", next(scenes()))).put("active", 0).put("user", new JSONObject());
			scenes().put(scene);
		}
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			if (key.equals("timers") || key.equals("triggers") || key.equals("groups"))
				scene.getJSONObject("user").put(key, json.get(key));
			else if (!key.equals("id"))
				scene.put(key, key.equals("room") ? room(json.getString(key)) : json.get(key));
		}
		version++;
		loadtime++;
		return "OK";
	}

	static String room(Stubs.Req r) throws JSONException {
		if (!r.need("action").equals("create"))
			return "ERROR: No such action " + r.get("action");
		rooms().put(new JSONObject().put("id", next(rooms())).put("name", r.need("name")).put("section", 1));
		version++;
		loadtime++;
		return "OK";
	}

	// The IR blaster: identify and learn run over a few status polls; codesets come from "irdb". It
	// hears a remote at full strength when identifying; when learning, at the next of the strengths in
	// "learn_signal", and fails below 50.
	static String ir(Stubs.Req r) throws JSONException {
		String action = r.need("action");
		if (action.equals("identify") || action.equals("learn")) {
			job = action;
			polls = 0;
			JSONArray signals = unit.getJSONArray("learn_signal");
			signal = action.equals("learn") ? signals.getInt(learns++ % signals.length()) : 100;
			return "OK";
		}
		if (action.equals("identifystatus") || action.equals("learnstatus")) {
			if (!action.equals(job + "status"))
				return "ERROR: No " + action.replace("status", "") + " running";
			polls++;
			JSONObject o = new JSONObject().put("status", polls < 4 ? 1 : signal < 50 ? 2 : 3).put("quality", Math.min(signal, polls * 25))
					.put("progress", Math.min(100, polls * 25));
			if (polls < 4)
				return o.toString();
			job = null;
			if (signal < 50)
				return o.toString();
			if (action.equals("learnstatus"))
				return o.put("code", learned = String.format("0000 006D 0000 0001 0157 %04X", ++learnt)).toString();
			// what the blaster heard is the code of the first irdb entry
			JSONArray irdb = unit.getJSONArray("irdb"), found = new JSONArray();
			String heard = irdb.getJSONObject(0).getString("code");
			for (int i = 0; i < irdb.length(); i++) {
				JSONObject e = irdb.getJSONObject(i);
				if (e.getString("code").equals(heard))
					found.put(new JSONObject().put("codesets", e.getString("codesets")).put("keyid", "2").put("keyname", "Power")
							.put("mfrid", e.getString("mfrid")).put("mfrname", Download.name(e.getInt("mfrid"))).put("type", e.getString("type")));
			}
			return o.put("result", new JSONObject().put("codesets", found).put("device", "").put("irp", "").put("obc", "")
					.put("status", 3).put("code", heard)).toString();
		}
		if (action.equals("fetch_basic")) {
			String maker = r.need("manufacturer"), type = r.need("type");
			JSONArray irdb = unit.getJSONArray("irdb");
			for (int i = 0; i < irdb.length(); i++)
				if (irdb.getJSONObject(i).getString("mfrid").equals(maker) && irdb.getJSONObject(i).getString("type").equals(type))
					return "OK," + irdb.getJSONObject(i).getString("codesets");
			return "ERROR: No codesets for manufacturer " + maker + " and type " + type;
		}
		if (action.equals("create")) {
			String codesets = r.need("codesets");
			int id = next(devices());
			String maker = r.get("mfrid") == null ? "" : Download.name(number(r.get("mfrid"), 0, Integer.MAX_VALUE));
			devices().put(new JSONObject().put("id", id).put("name", r.get("name") == null ? "TV " + id : r.need("name"))
					.put("room", room(r.get("room"))).put("category", 15).put("remote", unit.get("remote"))
					.put("codesets", codesets).put("codeset", codesets.split(",")[0].trim())
					.put("user", new JSONObject().put("device_file", "D_IrDevice1.xml")
							.put("device_type", "urn:schemas-micasaverde-com:device:IrDevice:1").put("manufacturer", maker)
							.put("states", new JSONArray())));
			version++;
			return "OK";
		}
		if (action.equals("button")) {
			r.need("codeset");
			r.need("code");
			return "OK";
		}
		if (action.equals("button_down") || action.equals("button_up") || action.equals("test")) {
			if (action.equals("test"))
				r.need("codeset");
			if (r.get("device") != null || !action.equals("test"))
				tv(r.need("device"));
			r.need("code");
			return "OK";
		}
		if (action.equals("assign") || action.equals("assignlearn")) {
			String code = r.need("code"), value = action.equals("assign") ? r.need("codeset") : learned;
			if (value == null)
				return "ERROR: No code learnt";
			JSONObject device = tv(r.get("targetdevice") != null ? r.get("targetdevice") : r.need("device"));
			if (!device.has("codes"))
				device.put("codes", new JSONObject());
			device.getJSONObject("codes").put(code, value);
			version++;
			return "OK";
		}
		if (action.equals("testlearn"))
			return learned != null ? "OK" : "ERROR: No code learnt";
		if (action.equals("list_codeset") || action.equals("list_command")) {
			JSONObject device = tv(r.need("device"));
			return new JSONObject().put("codesets", new JSONArray(List.of(device.optString("codesets").split(","))))
					.put("codes", device.has("codes") ? device.get("codes") : new JSONObject()).toString();
		}
		return "ERROR: No such action ir " + action;
	}

	// Whether path is the stream path of a camera (the 4th field of its "videourls")
	static boolean isStream(String path) {
		for (int i = 0; i < devices().length(); i++) {
			String[] urls = devices().optJSONObject(i).optString("videourls").split(":");
			if (urls.length > 3 && urls[3].equals(path))
				return true;
		}
		return false;
	}

	static JSONArray devices() {
		return unit.optJSONArray("devices");
	}

	static JSONArray scenes() {
		return unit.optJSONArray("scenes");
	}

	static JSONArray rooms() {
		return unit.optJSONArray("rooms");
	}

	static JSONObject camera(String id) {
		return kind(find(devices(), id, "device"), 6, "camera");
	}

	static JSONObject tv(String id) {
		return kind(find(devices(), id, "device"), 15, "TV");
	}

	static JSONObject kind(JSONObject device, int category, String what) {
		if (device.optInt("category") != category)
			throw new IllegalArgumentException("Device " + device.opt("id") + " is not a " + what);
		return device;
	}

	static JSONObject opt(JSONArray list, String id) {
		for (int i = 0; i < list.length(); i++)
			if (list.optJSONObject(i).optString("id").equals(id))
				return list.optJSONObject(i);
		return null;
	}

	static JSONObject find(JSONArray list, String id, String what) {
		JSONObject o = opt(list, id);
		if (o == null)
			throw new IllegalArgumentException("No such " + what + " " + id);
		return o;
	}

	static void remove(JSONArray list, JSONObject o) {
		for (int i = 0; i < list.length(); i++)
			if (list.opt(i) == o)
				list.remove(i);
	}

	static int next(JSONArray list) {
		int max = 0;
		for (int i = 0; i < list.length(); i++)
			max = Math.max(max, list.optJSONObject(i).optInt("id"));
		return max + 1;
	}

	// A room id: 0 (no room) when none is given, else a room that exists
	static int room(String id) {
		if (id == null || id.isEmpty() || id.equals("0"))
			return 0;
		return find(rooms(), id, "room").optInt("id");
	}

	static int flag(String value) {
		return number(value, 0, 1);
	}

	static int number(String value, int min, int max) {
		try {
			int n = Integer.parseInt(value.trim());
			if (n >= min && n <= max)
				return n;
		} catch (RuntimeException e) {
		}
		throw new IllegalArgumentException("Bad value " + value);
	}

	static String oneOf(String value, String... allowed) {
		for (String a : allowed)
			if (a.equals(value))
				return value;
		throw new IllegalArgumentException("Bad value " + value);
	}
}
