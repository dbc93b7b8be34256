/*
 * A mutable device record with public fields, plus static finders that filter a map of devices
 * keyed by Integer. Most of the finders build on findDevicesByCategory, which scans the map's
 * values and returns a new list. findLights merges several of those lists, findPlugins can narrow
 * one, and findDevicesByRoom filters a list that has already been built. The two map scans by
 * category catch ConcurrentModificationException, so a map that changes during a scan gives back
 * whatever had been collected up to that point.
 */
package com.zenroza.mobile.model;

import android.graphics.Bitmap;
import android.util.Log;

import com.zenroza.mobile.setting.Settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Device {
	public int id;
	public int altid;
	public int room;
	public int state;
	public int category;
	public int subcategory;
	public String watts = null;
	public Bitmap lastPreview = null;
	public int iconStatus = 0;
    /**
     * Free-form key/value pairs. TV.getCodesetsFromDevice reads the "codesets" key, and
     * traceCategory logs every entry.
     */
    public Map<String, String> settings = new HashMap<String, String>();
    public String name;
    public String comment;
    public String type;
    public int oldCategory; // to save old category for device 
    
    // Find all devices by category.
	public static List<Device> findDevicesByCategory(Map<Integer, Device> allDevices, int category) {
		List<Device> devices = new ArrayList<Device>();
		try {
			for (Device device : allDevices.values()) {
				if (device.category == category)
					devices.add(device);
			}
		} catch (ConcurrentModificationException ex) {}
		return devices;
	}

    // Find all devices matching either of the first two categories of the array.
	public static List<Device> findDevicesByCategoryTable(Map<Integer, Device> allDevices, int[] category) {
		List<Device> devices = new ArrayList<Device>();
		try {
			for (Device device : allDevices.values()) {
				// Only indexes 0 and 1 are read, so the array needs at least two elements, and any
				// entries after the second are ignored.
				if (device.category == category[0] || device.category == category[1])
					devices.add(device);
			}
		} catch (ConcurrentModificationException ex) {}
		return devices;
	}
    
    // Find a device by id, or an empty device if none matches.
	public static Device findDeviceById(Map<Integer, Device> map, int id) {
		Collection<Device> allDevice =  map.values();
		// On a miss the method returns a new blank Device with id 0 and category 0 rather than
		// null, so a caller cannot test the result for null to detect a miss.
		Device results = new Device();
		for (Device device : allDevice){
		if(device.id==id){
			return device;
		}
	}
		return results;
	}    

	public static List<Device> findLights(Map<Integer, Device> allDevices) {
		
		List<Device> dimmableLignts = findDevicesByCategory(allDevices, Category.DIMMABLE_LIGHT);
		List<Device> lights = findDevicesByCategory(allDevices, Category.SWITCH);

		List<Device> plug = findDevicesByCategory(allDevices, Category.SWITCH_PLUG);
		lights.addAll(plug);
		List<Device> siren = findDevicesByCategory(allDevices, Category.SWITCH_SIREN);
		lights.addAll(siren);
		
		List<Device> automanual = findDevicesByCategory(allDevices, Category.SWITCH_GOAP_AUTO_MANUAL);
		lights.addAll(automanual);	
		List<Device> coolheat = findDevicesByCategory(allDevices, Category.SWITCH_GOAP_COOL_HEAT);
		lights.addAll(coolheat);	
		List<Device> onoff = findDevicesByCategory(allDevices, Category.SWITCH_GOAP_ONOFF);
		lights.addAll(onoff);	
		
		// The dimmable lights are fetched first but appended last. The list therefore runs
		// switches, plugs, sirens, the three GOAP switch codes, and finally the dimmable lights.
		lights.addAll(dimmableLignts);
		return lights;
	}
    
	public static List<Device> findPlugins(Map<Integer, Device> allDevices, Boolean onlySupported) {
		List<Device> plugins = findDevicesByCategory(allDevices, Category.PLUGINS);
		// onlySupported is unboxed here, so passing null throws NullPointerException. When it is
		// false, every device in the plugin category is returned without filtering.
		if(onlySupported) {
			List<Device> list = new ArrayList<Device>();
			for(int i=0;i<plugins.size();i++) {
				Device d = plugins.get(i);
				Log.e("MIOS", "type: " + d.type);
				// A plugin is kept only when its type equals Settings.BEDSENSORS_TYPE or
				// Settings.HOMECARE_TYPE.
				if(d != null && (Settings.BEDSENSORS_TYPE.equals(d.type) || Settings.HOMECARE_TYPE.equals(d.type))) {
					list.add(d);
				}
			}
			plugins = list;
		}
		return plugins;
	}
	
	public static List<Device> findCameras(Map<Integer, Device> allDevices) {
		List<Device> securityCameras = findDevicesByCategory(allDevices, Category.CAMERA);
		return securityCameras;
	}

	/**
	 * This finder takes a list rather than a map, so it can narrow the output of another finder,
	 * for example findDevicesByRoom(findLights(map), 4). Unlike the category scans, it does not
	 * catch ConcurrentModificationException.
	 */
	public static List<Device> findDevicesByRoom(List<Device> allDevices, int room) {
		List<Device> devices = new ArrayList<Device>();
		for (Device device : allDevices) {
			if (device.room == room)
				devices.add(device);
		}
		return devices;
	}

	@Override
	public String toString() {
		// A null name, an empty name or a whitespace-only name all display as "No name".
		return (this.name == null || this.name.trim().length() == 0 ? "No name" : this.name);
	}
	
	// Log all device properties for the device category.
	public static void traceCategory(Map<Integer, Device> allDevices, int category) {
		List<Device> list = findDevicesByCategory(allDevices, category);
		for (Device device : list) {
			String str = "Name: " + device.name + ", category: " + device.category +
				", state: " + device.state;
        	// Each setting is appended as ", key: value" in HashMap iteration order, giving for
        	// example "Name: Lamp, category: 3, state: 1, level: 50".
        	for (Iterator<String> iterator = device.settings.keySet().iterator(); iterator.hasNext();) {
        		String key = iterator.next();
        		str += ", " + key + ": " + device.settings.get(key);
        	}	
        	Log.e("TrickTV", str);
		}
	}
}
