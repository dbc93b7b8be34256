package com.zenroza.mobile.model;

/**
 * Plain holder for provisioning values. Fields stay null or 0 until set, and no setter checks its
 * input.
 */
public class Provision {

	 private String activeServer;
	 
	 private String token;
	 
	 private String hwKey;
	 
	 private int pkAccessory;

	/**
	 * @return the pkAccessory
	 */
	public int getPkAccessory() {
		return pkAccessory;
	}

	/**
	 * @param pkAccessory the pkAccessory to set
	 */
	public void setPkAccessory(int pkAccessory) {
		this.pkAccessory = pkAccessory;
	}

	/**
	 * @return the activeServer
	 */
	public String getActiveServer() {
		return activeServer;
	}

	/**
	 * @param activeServer the activeServer to set
	 */
	public void setActiveServer(String activeServer) {
		this.activeServer = activeServer;
	}

	/**
	 * @return the token 
	 */
	public String getToken() {
		return token;
	}

	/**
	 * @param token the token  to set
	 */
	public void setToken(String token) {
		this.token = token;
	}	
	
	/**
	 * @return the hwKey 
	 */
	public String getHwKey() {
		return hwKey;
	}

	/**
	 * @param hwKey the hwKey  to set
	 */
	public void setHwKey(String hwKey) {
		this.hwKey = hwKey;
	}
}
