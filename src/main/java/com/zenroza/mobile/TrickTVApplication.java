/*
 * Keeps the running Application in a static field set in onCreate, so getInstance returns null
 * before then. It also stores a map of engines by integer key through a getter and setter; init
 * does nothing.
 */
package com.zenroza.mobile;

import android.app.Application;

import com.zenroza.mobile.model.Engine;

import java.util.Map;

public class TrickTVApplication extends Application {
	
	public static final String TAG = "TrickTV";
	
	private static TrickTVApplication instance = null;

	private Map<Integer, Engine> engines;
	
	public static TrickTVApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public void init() {
	}

	public Map<Integer, Engine> getEngines() {
		return engines;
	}

	public void setEngines(Map<Integer, Engine> engines) {
		this.engines = engines;
	}

}
