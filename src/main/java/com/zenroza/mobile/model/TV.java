/*
 * A serializable remote-control layout: a TV holds its size and its named tabs, and each tab holds
 * a background and a list of buttons carrying codes. The static helpers split a device's
 * "codesets" setting into trimmed strings. They also build the asset paths for a remote's JSON
 * file and its images, always using PHONE_SCREENSIZE as the size folder.
 */
package com.zenroza.mobile.model;

import com.zenroza.mobile.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TV implements Serializable {
	private static final long serialVersionUID = 3894262352313225785L;
	public static final int PHONE_SCREENSIZE = 2;
	public static final int TV_TYPE_MIOS = 1;
	public static final int TV_TYPE_SAMSUNG_LOCAL = 2;
	public static final int TV_TYPE_SAMSUNG_REMOTE = 3;
    public int width, height;
    public Map<String, TVTab> tabs;
    
    public TV() {
        // A LinkedHashMap keeps the tabs in insertion order, so iterating over them returns the
        // tabs in the order they were added.
        this.tabs = new LinkedHashMap<String, TV.TVTab>();
    }
    
    public static String[] getCodesetsFromDevice(Device device) {
        String[] codesets;
        if (device.settings.containsKey("codesets")) {
        	String codesetsStr = device.settings.get("codesets");
        	if (!Utils.isEmpty(codesetsStr)) {
	        	// For example, "a, b ,c" becomes ["a","b","c"]. Empty parts between commas stay as
	        	// empty strings, and trailing empty parts are dropped by split. A missing or empty
	        	// setting yields an empty array, never null.
	        	codesets = codesetsStr.split("\\,");
	        	for (int i=0; i<codesets.length; i++)
	        		codesets[i] = codesets[i].trim();
			} else {
				codesets = new String[0];
			}
		} else {
			codesets = new String[0];
		}
        return codesets;
    }
    
    public static String getRemoteJSONPath(String location) {
    	// For example, location "x1" gives "remotes/x1/2/r.json". getRemoteImagePath builds the
    	// same prefix followed by the file name.
    	return "remotes/" + location + "/" + PHONE_SCREENSIZE + "/r.json";
	}
    
    public static String getRemoteImagePath(String location, String filename) {
    	return "remotes/" + location + "/" + PHONE_SCREENSIZE + "/" + filename;
	}
    
    public static class TVTab implements Serializable {
    	private static final long serialVersionUID = 7272318837908577538L;
		public String name;
        public String background;
        public List<TVButton> buttons = new ArrayList<TVButton>();
    }

    public static class TVButton implements Serializable {
		private static final long serialVersionUID = 4696957879855366845L;
		public String name, code;
        public int x, y, w, h;
        
		@Override
		public String toString() {
			// A null or empty button name displays as "No name".
			return (Utils.isEmpty(this.name) ? "No name" : this.name);
		}
    }
}
