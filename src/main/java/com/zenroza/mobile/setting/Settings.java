/*
 * The app's settings, held by one lazily made instance that getInstance fills from the private
 * "settings" preferences. Setters change only memory, and save writes the persistent fields back.
 * The provision (hardware key, accessory and active server) is asked of BackEnd on first need,
 * kept, and saved.
 */
package com.zenroza.mobile.setting;

import android.content.SharedPreferences;

import com.zenroza.mobile.TrickTVApplication;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.model.Provision;

/**
 * The app's settings, kept in the application's SharedPreferences.
 */
public class Settings {

	/** device_type of the BedSensors plug-in device */
	public static final String BEDSENSORS_TYPE = "urn:schemas-micasaverde-com:device:BedSensors:1";
	/** device_type of the HomeCare plug-in device */
	public static final String HOMECARE_TYPE = "urn:schemas-micasaverde-com:device:HomeCare:1";

	/** id of the plug-in device picked in the plug-in list */
	public static int SELECTED_PLUGIN;

	private static Settings instance = null;

	/**
	 * These two flags are kept only in memory; neither load nor save touches them.
	 */
	public boolean isLoggedIn = false;
	public boolean isConnectedOffline = false;

	private String username;
	private String password;
	private boolean remember;
	/**
	 * lastWifi, lastIP and pollingResult are also kept only in memory.
	 */
	private boolean lastWifi;
	private String lastIP;
	private String pollingResult = "";
	private int lastPkAccessPoint;
	private boolean sim = false;
	private boolean notWarnOnTVRemoteConnection;
	private Provision provision;

	public static Settings getInstance() {
		if (instance == null) {
			instance = new Settings();
			instance.load();
		}
		return instance;
	}

	private SharedPreferences preferences() {
		// Mode 0 is Context.MODE_PRIVATE.
		return TrickTVApplication.getInstance().getSharedPreferences("settings", 0);
	}

	public void load() {
		SharedPreferences p = preferences();
		remember = p.getBoolean("remember", false);
		username = p.getString("username", null);
		password = p.getString("password", null);
		lastPkAccessPoint = p.getInt("lastPkAccessPoint", 0);
		sim = p.getBoolean("sim", false);
		notWarnOnTVRemoteConnection = p.getBoolean("notWarnOnTVRemoteConnection", false);
		// The provision is restored only when a hardware key was saved. Otherwise it stays null,
		// so getProvision asks BackEnd.
		if (p.contains("hwKey")) {
			provision = new Provision();
			provision.setHwKey(p.getString("hwKey", null));
			provision.setPkAccessory(p.getInt("pkAccessory", 0));
			provision.setActiveServer(p.getString("activeServer", null));
		}
	}

	public void save() {
		SharedPreferences.Editor e = preferences().edit();
		e.putBoolean("remember", remember);
		e.putString("username", username);
		// Without remember, null is written, so the next load finds no password.
		e.putString("password", remember ? password : null);
		e.putInt("lastPkAccessPoint", lastPkAccessPoint);
		e.putBoolean("sim", sim);
		e.putBoolean("notWarnOnTVRemoteConnection", notWarnOnTVRemoteConnection);
		if (provision != null) {
			e.putString("hwKey", provision.getHwKey());
			e.putInt("pkAccessory", provision.getPkAccessory());
			e.putString("activeServer", provision.getActiveServer());
		}
		e.commit();
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @param remember whether the password is kept for the next start
	 */
	public void setRemember(boolean remember) {
		this.remember = remember;
	}

	public boolean isLastWifi() {
		return lastWifi;
	}

	public void setLastWifi(boolean lastWifi) {
		this.lastWifi = lastWifi;
	}

	public void setLastIP(String lastIP) {
		this.lastIP = lastIP;
	}

	public String getPollingResult() {
		return pollingResult;
	}

	public void setPollingResult(String pollingResult) {
		this.pollingResult = pollingResult;
	}

	public int getLastPkAccessPoint() {
		return lastPkAccessPoint;
	}

	public void setLastPkAccessPoint(int lastPkAccessPoint) {
		this.lastPkAccessPoint = lastPkAccessPoint;
	}

	/**
	 * @return whether the IR blaster's requests are simulated by the unit
	 */
	public boolean sim() {
		return sim;
	}

	public boolean isNotWarnOnTVRemoteConnection() {
		return notWarnOnTVRemoteConnection;
	}

	/**
	 * The flag can only be turned on; nothing here turns it off again.
	 */
	public void setNotWarnOnTVRemoteConnection() {
		notWarnOnTVRemoteConnection = true;
	}

	/**
	 * @return this phone's accessory provision, asked of the provision server once and kept
	 */
	private Provision getProvision() {
		if (provision == null) {
			provision = BackEnd.getProvision();
			// When BackEnd gives nothing, an empty Provision is returned but not kept, so the next
			// call asks again.
			if (provision == null) {
				return new Provision();
			}
			// Saved at once, so the fetched provision survives restarts and is not requested
			// again.
			save();
		}
		return provision;
	}

	public String getHwKey() {
		return getProvision().getHwKey();
	}

	public int getPkAccessory() {
		return getProvision().getPkAccessory();
	}

	public String getActiveServer() {
		return getProvision().getActiveServer();
	}
}
