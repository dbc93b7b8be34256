/*
 * A scene record with public fields, JSON lists of its triggers and schedules, and a finder that
 * returns the scenes belonging to one room as an array.
 */
package com.zenroza.mobile.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Scene {
	   public int id;
	   public String name;
	   public boolean schedules;
	   public boolean triggers;
	   public int room;
	   public boolean enable;
	   public boolean active;
	   public int state;
	   public String comments;
	   /**
	    * These flags are separate from the triggers and schedules fields and from the two lists,
	    * and nothing in this class keeps them in step.
	    */
	   public boolean hasTriggers = false;
	   public boolean hasSchedules = false;
	   
	   public ArrayList<JSONObject> arrTriggers = new ArrayList<JSONObject>(0);
	   public ArrayList<JSONObject> arrSchedules= new ArrayList<JSONObject>(0); 
	   
		@Override
		public String toString() {
			// An empty name shows as "No name", but a whitespace-only name is kept, unlike
			// Device.toString.
			return (name == null || name.length() == 0 ? "No name" : name);
		}
		
		public static Scene[] findScenesByRoom(Map<Integer, Scene> allScenes, int room) {
			List<Scene> scenes = new ArrayList<Scene>();
			Collection<Scene> allSceneConnection = allScenes.values();
			for (Scene scene: allSceneConnection) {
				if (scene.room == room)
					scenes.add(scene);
			}
			// The array follows the map's iteration order, and it is empty when no scene is in the
			// room.
			return scenes.toArray(new Scene[scenes.size()]);
		}
}
