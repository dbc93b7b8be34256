package com.zenroza.mobile;

import org.json.JSONObject;

/**
 * A row of a scene's schedules and triggers list: a group header (type 22 schedules, 11 triggers)
 * or one schedule (type 2) or trigger (type 1) with its JSON item.
 */
public class SceneData {

	private String name;
	private boolean selected;
	private JSONObject item;
	private int type;

	public SceneData(String name, boolean selected, int type, int id) {
		this(name, selected, null, type, id);
	}

	public SceneData(String name, boolean selected, JSONObject item, int type, int id) {
		this.name = name;
		this.selected = selected;
		this.item = item;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public JSONObject getItem() {
		return item;
	}

	public int getType() {
		return type;
	}
}
