package com.zenroza.mobile.backend;

import android.net.Uri;

import com.zenroza.mobile.SceneData;
import com.zenroza.mobile.model.Scene;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a scene's schedules (timers) and triggers on or off on the unit.
 */
public class BackEndSOAP {

	/**
	 * Sets "enabled" of the row's item (or of all items of a header row's group) and sends the
	 * scene back to the unit with them, as the unit's scene create request takes it.
	 */
	public static boolean enableDisable(Scene scene, SceneData data) {
		if (data == null) {
			return false;
		}
		boolean schedules = data.getType() == 2 || data.getType() == 22;
		List<JSONObject> items = schedules ? scene.arrSchedules : scene.arrTriggers;
		JSONObject sceneJSON = null;
		JSONArray scenes = PollLoop.jsonObjectUserDataCopy == null ? null : PollLoop.jsonObjectUserDataCopy.optJSONArray("scenes");
		for (int i = 0; scenes != null && i < scenes.length(); i++) {
			if (scenes.optJSONObject(i).optInt("id") == scene.id) {
				sceneJSON = scenes.optJSONObject(i);
			}
		}
		if (sceneJSON == null) {
			return false;
		}
		try {
			JSONArray array = new JSONArray();
			for (JSONObject item : items) {
				if (data.getItem() == null || data.getItem() == item) {
					item.put("enabled", data.isSelected() ? 1 : 0);
				}
				array.put(item);
			}
			sceneJSON.put(schedules ? "timers" : "triggers", array);
		} catch (JSONException e) {
			return false;
		}
		return BackEnd.sendAction(PollLoop.getInstance().GetEngine(), "scene", "create", "json=" + Uri.encode(sceneJSON.toString()));
	}

	public static int getAccessPoint() {
		return PollLoop.getInstance().GetEngine().getSerialNumber();
	}
}
