/*
 * A serializable description of a controller engine or an accessory, stored as private fields
 * behind getters and setters. Two static finders split a map of engines by the accessories flag:
 * findMiosEngines keeps the engines that are not accessories, and findAccessoriesByCategory keeps
 * the accessories whose category matches. getPollingUrl chooses between a direct local address and
 * a route through the active server, and the remote route embeds the username and password from
 * the Settings singleton. getAllServerAddresses merges the active server with the host names of
 * the forward servers. ForwardServer is a nested host-name record whose equality ignores the
 * primary flag.
 */
package com.zenroza.mobile.model;

import com.zenroza.mobile.Utils;
import com.zenroza.mobile.setting.Settings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Engine implements Serializable {
	/**
	 * These are engine category codes for findAccessoriesByCategory. They are separate from the
	 * device codes in Category, where CAMERA is 6.
	 */
	public static final int CATEGORY_CAMERA = 2;
	public static final int CATEGORY_TV = 3;
	/**
	 * These single-letter values are meant for connectionMode, but setConnectionMode accepts any
	 * string and nothing in this class checks it.
	 */
	public static final String CONNECTION_MODE_LOCAL = "L";
	public static final String CONNECTION_MODE_REMOTE = "R";
	public static final String CONNECTION_MODE_NONE = "N";
	
	/**
	 * The fixed serial version id keeps the serialized form stable; changing it makes previously
	 * serialized engines fail to deserialize.
	 */
	private static final long serialVersionUID = 2195525756416410403L;
	private String activeServer;
	/**
	 * This list starts empty, but setForwardServers may replace it with null, which
	 * getAllServerAddresses tolerates.
	 */
	private List<ForwardServer> forwardServers  = new ArrayList<ForwardServer> ();
	private int serialNumber;
	private String model;
	private String temperature;
	private String firmwareVersion;
	private String ipAddress;
	private String name;
	private List<String> users;
	private boolean accessories;
	private int category;
	private int subCategory;	
	private String streaming;
	private String url;	
	/**
	 * A new engine starts as DISCONNECTED (-2) rather than 0, so an unset state is not mistaken
	 * for State.WAITING_TO_START.
	 */
	private int state = State.DISCONNECTED;
	private int remote;
	
	private String connectionMode;
	private Map<String, String> settings = new HashMap<String, String>(); 

	private List<Integer> units;
	private String token;

	/** Static helper methods */
	public static List<Engine> findMiosEngines(Map<Integer, Engine> allEngines) {
		List<Engine> miosEngines = new ArrayList<Engine>();
		// Find all Mios engines.
		for (Engine engine: allEngines.values()) {
            if (!engine.isAccessories()) {
            	miosEngines.add(engine);
            }
        }	
		return miosEngines;
	}
	
	public static List<Engine> findAccessoriesByCategory(Map<Integer, Engine> allEngines, int category) {
		List<Engine> accessories = new ArrayList<Engine>();
		// Find all engines accessories by category.
		for (Engine engine: allEngines.values()) {
            if (engine.isAccessories() && engine.getCategory() == category) {
            	accessories.add(engine);
            }
        }	
		return accessories;
	}


	/** Builds the URL used for polling the engine. */
	public String  getPollingUrl() {
		String url = "";
		
		if(ipAddress == null || ipAddress.length() < 7) { // no usable local address, poll through the active server
			url +=	 	"https://" + getActiveServer() + 
					 	"/" + Settings.getInstance().getUsername() + 
					 	"/" + Settings.getInstance().getPassword() +
					 	"/" + getSerialNumber();
		}else{
			// The local route uses plain http on port 3480 and carries neither credentials nor the
			// serial number.
			url +=	 "http://" + ipAddress + ":3480";
		}
		
		return url;
	}
	

	public int getSerialNumber() {
		return serialNumber;
	}

	public String getModel() {
		return model;
	}

	public void setSerialNumber(int serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setTemperature(String temperature) {
		this.temperature = temperature;	
	}
	
	public String getTemperature() {
		return this.temperature;
	}
	
	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		// The literal text "null", in any letter case, is stored as a real null, so toString then
		// shows "No name".
		this.name = "null".equalsIgnoreCase(name) ? null : name; 
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	
	public List<String> getUsers() {
		return users;
	}

	public void setUsers(List<String> users) {
		this.users = users;
	}

	public String getActiveServer() {
		return activeServer;
	}

	public void setActiveServer(String activeServer) {
		this.activeServer = activeServer;
	} 
	
	public List<ForwardServer> getForwardServers() {
		return forwardServers;
	}

	public void setForwardServers(List<ForwardServer> forwardServers) {
		this.forwardServers = forwardServers;
	}
	
	public boolean isAccessories() {
		return accessories;
	}

	public void setAccessories(boolean accessories) {
		this.accessories = accessories;
	}
	
	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}	

	public int getSubCategory() {
		return subCategory;
	}

	public void setSubCategory(int subCategory) {
		this.subCategory = subCategory;
	}	
	
	public List<Integer> getUnits() {
		return units;
	}

	public void setUnits(List<Integer> units) {
		this.units = units;
	}
	
	/**
	 * @return the streaming
	 */
	public String getStreaming() {
		return streaming;
	}

	/**
	 * @param streaming the streaming to set
	 */
	public void setStreaming(String streaming) {
		this.streaming = streaming;
	}
	
	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Get all server addresses for the Mios/accessory engine.
	 */
	public List<String> getAllServerAddresses() {
		// The active server comes first, followed by the forward host names in list order.
		// contains is a case-sensitive equals check, so a duplicate is skipped only when it
		// matches exactly.
		List<String> addresses = new ArrayList<String>();
		// Add the current engine's active server.
		if (this.activeServer != null)
			addresses.add(this.activeServer);
		// Add the forward servers not already listed.
		if (this.forwardServers != null)
			for (ForwardServer forwardServer : this.forwardServers) {
				String address = forwardServer.getHostName();
				if (!addresses.contains(address))
					addresses.add(address);
			}
		return addresses;
	}
	
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * @return true if the engine has a local ip address
	 */
	public boolean canConnectLocally() {
		// This check uses Utils.isEmpty and not the seven-character test in getPollingUrl, so the
		// two are not interchangeable.
		return !Utils.isEmpty(this.ipAddress);
	}
	
	@Override
	public String toString() {
		// Only a null name shows as "No name"; an empty or blank name is returned as it is, unlike
		// Device.toString.
		return (this.name == null ? "No name" : this.name);
	}

	public int getRemote() {
		return remote;
	}

	public void setRemote(int remote) {
		this.remote = remote;
	}
	
	public String getConnectionMode() {
		return connectionMode;
	}

	public void setConnectionMode(String connectionMode) {
		this.connectionMode = connectionMode;
	}
	
	/**
	 * Get metadata that does not pertain to specific properties of the engine.
	 */
	public Map<String, String> getSettings() {
		// The method returns the field itself, so changes made through the returned map alter this
		// engine.
		return settings;
	}
	
	/**
	 * Set metadata that does not pertain to specific properties of the engine.
	 */
	public void setSettings(Map<String, String> settings) {
		this.settings = settings;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String newToken) {
		token = newToken;
	}


	/**
	 * The hostName field is the only one that takes part in hashCode and equals, so entries that
	 * differ only in primary count as equal.
	 */
	public static class ForwardServer implements Serializable {
		private String hostName;
		private boolean primary;
		
		public String getHostName() {
			return hostName;
		}
		public void setHostName(String hostName) {
			this.hostName = hostName;
		}
		public boolean isPrimary() {
			return primary;
		}
		public void setPrimary(boolean primary) {
			this.primary = primary;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((hostName == null) ? 0 : hostName.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// The exact class must match, so an instance of a subclass never equals a plain
			// ForwardServer.
			if (getClass() != obj.getClass())
				return false;
			ForwardServer other = (ForwardServer) obj;
			if (hostName == null) {
				if (other.hostName != null)
					return false;
			} else if (!hostName.equals(other.hostName))
				return false;
			return true;
		}
	}
}
