/*
 * Runs a background thread that polls the selected engine for three JSON documents, one request
 * per pass, in the order held by requestSequence: phase 0 fetches the sdata, phase 1 the status
 * and phase 2 the user data. Once all three are held, it parses them into the scene, room and
 * device maps, using the user data to assign device categories and the status to fill power usage,
 * and notifies the registered listeners. Progress is shared through static fields and five
 * readiness strings set by the parsing methods. When all five are set, the engine is moved to DONE
 * and polling returns to phase 0. Growing failure counters end the loop and move the engine to
 * ABORTED. setEngine selects an engine and starts the thread, and stop() ends it and clears the
 * maps.
 */
package com.zenroza.mobile.backend;

import android.annotation.SuppressLint;
import android.util.Log;

import com.zenroza.mobile.HomeActivity;
import com.zenroza.mobile.TLog;
import com.zenroza.mobile.TrickTVException;
import com.zenroza.mobile.Utils;
import com.zenroza.mobile.model.Device;
import com.zenroza.mobile.model.Engine;
import com.zenroza.mobile.model.Room;
import com.zenroza.mobile.model.Scene;
import com.zenroza.mobile.model.State;
import com.zenroza.mobile.setting.Settings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for receiving data from the Backend, parsing it to the Model
 * structure and notifying all interested listeners.
 */
@SuppressLint("UseSparseArrays")
public class PollLoop implements Runnable {

    /**
     * Assigned as the sleep time in the failure branch of run(); a normal pass sleeps 100 ms and a
     * pass without an engine sleeps 500 ms.
     */
    private static final int SLEEP_TIME =  2000;
    
    /**
     * Request templates: setUrl replaces ACTIVE_SERVER, _USER_TOKEN_ and UNIT_ACCESS_POINT and
     * appends loadtime, dataversion, timeout and minimumdelay; for a local connection it ignores
     * the template and builds a data_request address on the unit's IP instead.
     */
    private static final String S_DATA = "https://ACTIVE_SERVER/proxy-ui5.php?_location=port_3480%2Fdata_request&id=lu_sdata&token=_USER_TOKEN_&PK_AccessPoint=UNIT_ACCESS_POINT&loadtime=1282441735&dataversion=441736333";
    private static final String LU_STATUS = "https://ACTIVE_SERVER/proxy-ui5.php?_location=port_3480%2Fdata_request&id=lu_status&token=_USER_TOKEN_&PK_AccessPoint=UNIT_ACCESS_POINT";
    private static final String USER_DATA = "https://ACTIVE_SERVER/proxy-ui5.php?_location=port_3480%2Fdata_request&id=user_data&token=_USER_TOKEN_&PK_AccessPoint=UNIT_ACCESS_POINT";
    
    /**
     * Shared by every instance and by the static changeEngineState, which mirrors each state
     * change onto it; run() reads it under the instance lock at the start of every pass.
     */
    public static Engine engine;
    private static boolean needToChangeAddress;
    
    /**
     * Copied into delay at the end of every pass; delay starts at 0, so the URLs built in the
     * first pass carry minimumdelay=0 and later ones carry minimumdelay=2000.
     */
    private static final int DEFAULT_MINIMUM_DELAY = 2000; //in milliseconds
    private static final int CURRENT_MINIMUM_DELAY = 0;
    
    private static final int DEFAULT_TIMEOUT = 0;
    
    /**
     * setUrl keeps a local connection only while numFailures is below this; once three failures
     * are counted, the next URL is remote and connectionType becomes "Remote".
     */
    private static final int MAX_FAILURES = 3;
    
    public static String value = "";
    public static String sloName = "";
    
    public static JSONObject jsonObjectUserDataCopy = null;
    public static JSONArray triggersArray = null;
    public static JSONArray schedulesArray = null;
    public static JSONObject sceneObjectUserData = null;
    public static JSONObject allTriggers = null;
    public static JSONObject allSchedules = null;
    
    public static boolean firstTimeRunOnUnite = true;
    public static boolean updatePowerUsage = true;
    public static boolean updateTriggersAndSchedules = true;
    /**
     * Counts empty responses received while all five readiness strings are set; more than 20 ends
     * the loop, and a parsed status or user data response resets it to 0.
     */
    private static int whenConnectedFailures = 0;
    
    /**
     * Set only by createNewInstance; getInstance returns null before that, and getUserData,
     * getLuStatus, getLuSdata, setUrl and getAddress all reach the engine through it.
     */
    private static PollLoop instance;
    
    public static String currentConnectionMode = Engine.CONNECTION_MODE_NONE;
    
    public static int currentEngineState = State.DISCONNECTED;
    private static int parsingNumber = 4;
    /**
     * Set to 1 when the readiness block finds a devices array and back to 0 once that array is
     * parsed; while it is 0, a pass with no sdata document returns the loop to phase 0.
     */
    private static int parseDeviceEvery = 0;
    private static int firstTimeParsed = 0;
    
	private static String cont = "a1";
	
	static Timer tmr = new Timer();
	static Timer timerFailes = new Timer();
	/**
	 * Holds the single repeating task scheduled by showAlert; once it is non-null, later calls to
	 * showAlert return without scheduling again.
	 */
	static TimerTask alertTask;
	
    public static int timerVal = 0;
    /**
     * Toggled between 0 and 1 once a second by each task that refreshError schedules.
     */
    public static int timerINseconds = 0;
	
    static String check = "true";
    /**
     * Latest parsed sdata document; the readiness block sets it to null after parsing it, which
     * sends the next pass back to phase 0.
     */
    public static JSONObject jsonObject = null;
    /**
     * Current phase: 0 fetches sdata, 1 the status, 2 the user data; 3 and 4 match no fetch
     * branch, so a pass in those phases only runs the readiness or in-progress block.
     */
    static int requestSequence = 0;
    /**
     * Counts sdata responses without a devices array during the first connection; each time it
     * passes 3, BackEnd.login runs and invalidSdataSignIn rises. With 12 such responses in a row,
     * sign-ins reach 3, which is over the limit of 2 and ends the loop.
     */
    static int invalidSdataCounter = 0;
    static int invalidSdataSignIn = 0;
    /**
     * True until the readiness block first marks the engine DONE; while true, sdata without
     * devices counts toward re-login, and afterwards the in-progress check also accepts a
     * "sections" array.
     */
    static boolean firstTimeConnected = true;
    /**
     * Either "Remote" or "Local"; setUrl only keeps Local or switches to Remote, so Local comes
     * from SetConnectionType alone, and run() sends keep-alive requests only while it is Remote.
     */
    static String connectionType = "Remote";
    static int deviceNumber = 0;
    /**
     * Set by parseDevices to the number of user data devices; setDeviceCategory compares its call
     * counter deviceNumber against it.
     */
    static int devicesInUserData = 0;
    /**
     * Counts passes made in remote mode; at 3000 run() sends a keep-alive request and starts again
     * from 0.
     */
    public static int retryKeepAlive = 0;
    
    /**
     * Static, but each constructor call replaces it with a new empty list, so listeners added
     * before a new instance is created are no longer notified.
     */
    private static List<EngineStateChangedListener> engineStateChangedListeners;
    private ConnectionModeChangedListener connectionModeChangedListener;
    
    /**
     * Keyed by id; entries are updated in place on every parse, so a field absent from a later
     * response keeps its earlier value until purgeData clears the map.
     */
    private Map<Integer, Scene> scenes;
    private Map<Integer, Room> rooms;
    private Map<Integer, Device> devices;
    
    /**
     * Volatile because start() and stop() write it from other threads while the poll thread reads
     * it at every loop check.
     */
    private volatile boolean running;
    private boolean paused;
    /**
     * True when the last parsed sdata had full=1; such a response also purged all three maps
     * before its contents were parsed.
     */
    private boolean full;
    
    public int firstTimeDisplayed = 0;
    
    /**
     * Taken from the last parsed sdata and appended to every later request URL; stop() and
     * setEngine reset both to 0.
     */
    public int loadTime;
    public int dataVersion;
    public int ir = 0;
    private int delay;
    
    /**
     * The loop runs only while this still names the executing thread, so calling start() after
     * stop() creates a new thread and lets the old one exit at its next check.
     */
    private volatile Thread thread;
    private String connect = "";
    
    /**
     * Serial number polled by the previous pass; when it differs from the engine's serial, run()
     * clears the user data and the per-unit counters before polling.
     */
    int PK_AccessPoint = 0;
    String state = "";
    public int dataWasSent = 0;
    public int numFailures = 0;
    
    JSONObject jsonObjectUserData = null;
    public JSONObject jsonObjectLuStatus = null;

    public String dataLuStatus;
    public String dataUserData;
    
    /**
     * Readiness strings: run() treats the unit as connected only when devicesUpdate, roomsParsed
     * and three of the device strings below all hold their "DEVICES_UPDATED" or "ROOMS_UPDATED"
     * values. parseRooms and setDeviceCategory set them, emptyData clears them, and the remaining
     * strings here are not part of that check.
     */
    public String devicesUpdate = "";
    public String RemotechDevices = "";
    public String HorstmannIODevices = "";
    public String HorstmannWAllDevices = "";
    public String DanfossDevices = "";
    public String scenesUpdated = "";
    public String wattsUpdated = "";
    public String schedulesUpdated = ""; 
    public String triggersUpdated = ""; 
    public String roomsParsed = "";
    
    public String data = null;
    
    /**
     * Devices array handled by the last readiness-block parse; a different array object means a
     * new sdata document has arrived since then.
     */
    JSONArray previousDevices = null;
    /**
     * Kept between parses, so parseResponse reuses the previous arrays when the user data or
     * status document passed to it is null.
     */
    JSONArray devicesUserData = null;
    JSONArray devicesLuStatus = null;
    JSONArray scenesUserData = null;
    
    boolean updateNames = false;
    
    private List<SceneChangedListener> sceneChangedListeners = new ArrayList<SceneChangedListener>();
    private List<DeviceChangedListener> deviceChangedListeners = new ArrayList<DeviceChangedListener>();
    private List<RoomChangedListener> roomChangedListeners = new ArrayList<RoomChangedListener>();
    
    /**
     * Built by setEngine from the engine's active server followed by its forward servers.
     */
    public List <String> remoteServerList;
	private String currentAddress;
    
    @SuppressLint("UseSparseArrays")
	public PollLoop() {
        // Each instance starts with empty maps and a new static engine-state listener list.
        engineStateChangedListeners = new ArrayList<EngineStateChangedListener>();
        scenes = new HashMap<Integer, Scene>();
        rooms = new HashMap<Integer, Room>();
        devices = new HashMap<Integer, Device>();
    }
  
    /**
     * Stores a static value that is only read back by GetParsingNumber.
     */
    public void SetParsingNumber(int currentParse) {
    	parsingNumber = currentParse;
    }
    
    int GetParsingNumber() {
    	return parsingNumber;
    }
    	
    public boolean GetFull() {
		return full;
	}
    
	/**
	 * Replaces the instance returned by getInstance with a fresh one that has empty maps and no
	 * listeners.
	 */
	public static void createNewInstance() {
		instance =  new PollLoop();
	}
	
	public static String getCont() {
		return cont;
	}

	public static void setCont(String _cont) {
		cont = _cont;
	}
	
	/**
	 * Logs the cont value on each call and returns null until createNewInstance has run.
	 */
	public static PollLoop getInstance() {
		mai("instance cont: " + cont);
		
		return instance;
	}
	
    public void setConnectionText(String text) {
    	connect = text;
    }
    
    public String getConnectionText() {
    	return connect;
    }
    
    /**
     * Does nothing when the same serial number is already selected. Otherwise it stops the old
     * thread, clears the maps and documents, zeroes the versions and failure count, and resets the
     * mode and state. It then rebuilds the server list and restarts at phase 0 on a new thread.
     */
    public void setEngine(Engine engine) {
        if (GetEngine() == null || GetEngine().getSerialNumber() != engine.getSerialNumber()) {
            stop();
            purgeData();
            emptyData();
            
            SetEngine(engine);
            
            loadTime = 0;
            ir = 0;
            dataVersion = 0;
            numFailures = 0;
            ResetConnectionMode();
            remoteServerList = getRemoteServerList(engine);
            ResetEngineState();
            SetRequestInstance(0);
            start();
        }
    }
    
    public void ResetConnectionMode() {
    	currentConnectionMode = Engine.CONNECTION_MODE_NONE;
    }
    
    public void ResetEngineState() {
    	currentEngineState = State.DISCONNECTED;
    }
    
    /**
     * Schedules one task, 1 s from now and then every 60 s, that sets requestSequence to 0; this
     * is what brings the loop out of phases 3 and 4 when neither parse path resets it.
     */
    public static synchronized void showAlert() {
    	if (alertTask != null) {
    		return;
    	}
    	tmr.schedule(alertTask = new TimerTask() {

    	    @Override
    	    public void run() {
    	        requestSequence = 0;
    	    }

    	}, 1000, 60000);
    	
    }
    
    /**
     * Each call schedules another task on the shared timer that flips timerINseconds every second,
     * starting after 1 s.
     */
    public static void refreshError() {
    	
    	timerFailes.schedule(new TimerTask() {

    	    @Override
    	    public void run() {
    	    	if (timerINseconds == 0) {
    	    		timerINseconds = 1;
    	    	}
    	    	else {
    	    		timerINseconds = 0;
    	    	}    	        
    	    }
    	}, 1000, 1000);
    	
    }
    
    /**
     * Synchronized with the poll pass, so it cannot start a thread while a pass holds the lock; it
     * does nothing while running is already true.
     */
    public synchronized void start() {
        if (!running) {
            thread = new Thread(this);
            paused = false;
            running = true;
            thread.start();
        }
    }
    
    /**
     * BackEnd.abort runs first so that a pending request does not hold the thread; the interrupt
     * ends any current sleep early, and the cleared running flag then ends the loop.
     */
    public void stop() {
    	Log.d("TrickTV", "Stopping PollLoop...");
    	
		BackEnd.abort();
		
        running = false;
        paused = false;
        dataVersion = 0;
        loadTime = 0;	// the data is purged below: the next poll asks the unit for all of it
        // Reads the volatile field once here; exceptions from interrupt are ignored, so stop()
        // always continues to purgeData.
        if (thread != null) {
            try {
                thread.interrupt();
            } catch (Exception ex) {
            }
        }
        purgeData();
    }
    
    public void pause() {
    	BackEnd.abort(); //stop any pending requests
        paused = true;
    }
    
    /**
     * Clears the paused flag set by pause(); it waits for any poll pass in progress because both
     * lock the instance.
     */
    public synchronized void resume() {
        paused = false;
    }
    
    public JSONObject GetSData() {
    	return jsonObject;
    }
    
    public JSONObject GetUserData() {
    	return jsonObjectUserData;
    }
    
    public int GetRequestInstance() {
    	return requestSequence;
    }
    
    /**
     * Static so that showAlert's timer task and the parse paths can move the loop to another
     * phase; setting 0 makes the next pass request sdata again.
     */
    public static void SetRequestInstance(int instance) {
    	requestSequence = instance;
    }

    public void StartLogoutActivity() {
    }
    
    /**
     * Each pass makes at most one request for the current phase, then runs either the readiness
     * block or the in-progress block, then applies the failure limits and sleeps outside the lock.
     */
    @Override
    public void run() {
        TLog.v("Running a loop...");
       mai("running a loop... ");
       
        boolean failed = false;
        // The thread check lets an old thread exit after setEngine or start() has replaced it,
        // even if running is true again.
        while (running && thread == Thread.currentThread()) {
        	mai("whille(running)... ");
        	// A new serial means a different unit, so the earlier user data and all per-unit
        	// counters no longer apply.
        	if (PK_AccessPoint != GetEngine().getSerialNumber()) {
        		jsonObjectUserData = null;
    			PK_AccessPoint = GetEngine().getSerialNumber();
    			whenConnectedFailures = 0;
    			invalidSdataSignIn = 0;
    			invalidSdataCounter = 0;
    			firstTimeConnected = true;
    			failed = false;
    		}
    		mai("PK_AccessPoint: " + PK_AccessPoint);
    		int sleepTime;
            // The whole pass holds the instance lock, so start() and resume() wait until it ends;
            // the sleep below runs outside the lock.
            synchronized(this) {
                mai("engine: " + engine);
                if (engine != null) {
                	mai("engine != null");
                	
                	mai("Sdata Empty counter: " + invalidSdataCounter);
        			mai("Recconection counter: " + invalidSdataSignIn);
                	
                	// Once failed is set, the failure block later in the same pass stops the loop,
                	// so no further fetch is made.
                	if (!failed) {
                		// Rebuilt every pass because connectionType, numFailures, loadTime,
                		// dataVersion and delay can all change between passes.
                		String url = setUrl(S_DATA, "lu_sdata");
                		mai("S data url:" + url);
                		
                		needToChangeAddress = false;
                		
                		String urlUserData = setUrl(USER_DATA, "user_data");
						mai("User data:" + urlUserData);
                		
						String urlLuStatus = setUrl(LU_STATUS, "lu_status");
                		mai("Lu status:" + urlLuStatus);
                		
                		mai("Username:" + BackEnd.GetUsername());
                		mai("Password: <hidden>");
                		
                		try { 
                			if (GetRequestInstance() == 0) {
                				mai("GetRequestInstance() == 0 xxxxxxxxxxxxxxxxxxxxxxxx");

                				// setUrl returns an empty string when the server or token is null,
                				// and then no request is made and the phase stays as it is.
                				if (url.contains("http") || url.contains("https")) {
                					try {
                						data = BackEnd.fetchSData(url);
											mai("SQL Response S data: " + data);
											
                						// An empty response counts toward whenConnectedFailures
                						// when the unit is ready and toward numFailures otherwise;
                						// the loop stays in phase 0 either way, and 10 numFailures
                						// end it.
                						if (data == null || data == "") {
                							mai("data == null");
                							
                				            if (devicesUpdate == "DEVICES_UPDATED"  && roomsParsed == "ROOMS_UPDATED" && RemotechDevices == "DEVICES_UPDATED" && HorstmannIODevices == "DEVICES_UPDATED" && DanfossDevices == "DEVICES_UPDATED") {
                				            	whenConnectedFailures++;
                				            	mai("the unit was successfully connected - goto phase 0");
                				            	
                	                			SetRequestInstance(0);
                				            }
                				            else {
                				            	mai("the unit was NOT successfully connected - goto phase 0: numFailures + 1");
                				            	
                	                			SetRequestInstance(0);
                				            	numFailures++;
                				            }
                						}
                						else {
                							mai("data != null");
                							// A response mentioning "authenticate" or "Invalid
                							// token" causes a login with the stored credentials
                							// instead of a parse; the phase stays 0, so the next
                							// pass repeats the request with the new token.
                							if (!data.contains("authenticate") && !data.contains("Invalid token")) {
                								mai("ok, get json data...");
                								jsonObject = new JSONObject(data);
    
                								if (firstTimeConnected == true) {
                									mai("it is first time connection...");
                									
            										// Only a response that includes a devices array
            										// moves the loop on to the status request and clears
            										// the failure counters.
            										JSONArray devices = jsonObject.optJSONArray("devices");
                									if (devices != null) {
                										mai("devices != null - goto phase 1");
                										
	                									SetRequestInstance(1);
	                									// Hands the raw response text to Settings before the
	                									// status request begins.
	                									Settings.getInstance().setPollingResult(data);
	                									
	                			    					invalidSdataCounter = 0;
	                			                		invalidSdataSignIn = 0;
	                			                		numFailures = 0;
                									}
                									else {
                										mai("device == null");
                			    				
                			    						invalidSdataCounter++;
                			    						mai("invalidSdataCounter: " + invalidSdataCounter);
                			    					  
                			    				        // The login happens on the fourth consecutive
                			    				        // response without devices; the counter then
                			    				        // restarts, so every fourth such response triggers
                			    				        // another login.
                			    				        if (invalidSdataCounter > 3) {
                			    				        	BackEnd.login(BackEnd.GetUsername(), BackEnd.GetPassword());
                			    				        	
                							    			 	invalidSdataCounter = 0;
                							                    	invalidSdataSignIn++;
                								 	 	    	}
                	                	
                											SetRequestInstance(0);
                											mai("devices == null - goto phase 0");
                										}
    												}
                								else {
                									mai("it is NOT first time connection...");
                									
                									// After the first connection, a response without
                									// devices leaves the loop in phase 0 with no counter
                									// change, so the next pass simply asks again.
                									JSONArray devices = jsonObject.optJSONArray("devices");
                									if (devices != null) {
                										mai("firstTimeConnected == false - goto phase 1");
                										
                										SetRequestInstance(1);
                    									Settings.getInstance().setPollingResult(data);
    
    	                			    				invalidSdataCounter = 0;
    	                			                	invalidSdataSignIn = 0;
    	                			                	numFailures = 0;
                								 	}
                								}
                							}
    										else {
    											mai("goto login...");
    											BackEnd.login(BackEnd.GetUsername(), BackEnd.GetPassword());
    					 	 	    		} 
                						}
                					} 
                					catch (Exception ex) {
                						System.out.println(ex.toString());

	                					SetRequestInstance(0);
	                    				mai("Exception - goto phase 0");
	                    				failed = true;
                					}
                				} 
                            	mai("GetRequestInstance() == 0 yyyyyyyyyyyyyyyyyyyyyyyyxxxxx");
                            }
                			else if (GetRequestInstance() == 1) {
                				mai("GetRequestInstance() == 1 xxxxxxxxxxxxxxxxxxxxxxxx");
                				
                				// The status is requested only while updatePowerUsage is true;
                				// otherwise the loop stays in phase 1 and makes no request until
                				// something changes the phase.
                				if (urlLuStatus.contains("http") || urlLuStatus.contains("https")) {
                					if (updatePowerUsage == true) {
                						mai("updatePowerUsage == true");
                						
                						try {
                							dataLuStatus = BackEnd.fetchSData(urlLuStatus);
											mai("SQL Response LuStatus: " + dataLuStatus);
											
                							// An empty status leaves the loop in phase 1 for a
                							// retry and counts a failure in the same way as in
                							// phase 0.
                							if (dataLuStatus == null || dataLuStatus == "") {
                		 	                			
                		 	                			mai("dataLuStatus == null...");
                		 	                			
                		 	                			if (devicesUpdate == "DEVICES_UPDATED" && roomsParsed == "ROOMS_UPDATED" && RemotechDevices == "DEVICES_UPDATED" && HorstmannIODevices == "DEVICES_UPDATED" && DanfossDevices == "DEVICES_UPDATED") {
                		 	                				mai("the unit was successfully connected");

                		 	                				whenConnectedFailures++;
                		 	                				
                		 	                				mai("devicesUpdate == DEVICES_UPDATED - goto phase 1");
                		 	                				SetRequestInstance(1);
                		     			                }
                		     			              	else {
                		     			              		mai("the unit was NOT successfully connected");
                		 	               						
                		     			              		mai("devicesUpdate != DEVICES_UPDATED - goto phase 1");
                		 	               					SetRequestInstance(1);
                		 	               					numFailures++;
                		     			              	}
                                			} 
                                			else {
                                				mai("dataLuStatus != null...");
                                				if (!dataLuStatus.contains("authenticate") && !dataLuStatus.contains("Invalid token")) {
                                					mai("ok, get json data...");
                                					// A parsed status moves the loop to phase 2 and
                                					// resets both failure counters.
                                					jsonObjectLuStatus = new JSONObject(dataLuStatus);
                                            	
                                					mai("LU STATUS RECEIVED - goto phase 2");
                                					
                                					SetRequestInstance(2);
     	                							    whenConnectedFailures = 0;
     	                							    numFailures = 0;
                                				}
                                				else {
                                					mai("goto login...");
                                					BackEnd.login(BackEnd.GetUsername(), BackEnd.GetPassword());
                        				        }
                                			}
                						}
                						catch (Exception ex) {
	                						System.out.println(ex.toString());

	                	 	                mai("Exception - goto phase 1");
	     	                				SetRequestInstance(1);
	     	                				numFailures++;
                						}
                					}
                					else {
                						mai("updatePowerUsage == false, do nothing");
                					}
                				}
                            	mai("GetRequestInstance() == 1 yyyyyyyyyyyyyyyyyyyyyyyyyyyyyyxxxxx");
                            }
                			else if (GetRequestInstance() == 2) {
                				mai("GetRequestInstance() == 2 xxxxxxxxxxxxxxxxxxxxxxxx");
                				
                				// Phase 2 follows the same pattern for the user data, and it is
                				// skipped while updateTriggersAndSchedules is false.
                				if (urlUserData.contains("http") || urlUserData.contains("https")) {
                					if (updateTriggersAndSchedules == true) {
                						mai("updateTriggersAndSchedules == true...");
                						
                						try {
                							dataUserData = BackEnd.fetchSData(urlUserData);
        									mai("SQL Response User Data: " + dataUserData);
        									
                							if (dataUserData == null || dataUserData == "") {
                		 	                			mai("dataUserData == null");
                		 	                			
                		 	                			if (devicesUpdate == "DEVICES_UPDATED" && roomsParsed == "ROOMS_UPDATED" && RemotechDevices == "DEVICES_UPDATED" && HorstmannIODevices == "DEVICES_UPDATED" && DanfossDevices == "DEVICES_UPDATED") {
                               		 	 	            	mai("the unit was successfully connected");
                               		 	 	            	
                               		 	 	            	whenConnectedFailures++;
                               		 	 	            	
                               		 	 	                mai("devicesUpdate == DEVICES_UPDATED - phase 2");
                               		 	 	                SetRequestInstance(2);
                               		      	            }
                               		      	            else {
                               		      	            	mai("the unit was NOT successfully connected");
                               		 	   	      	
                               		      	            	mai("devicesUpdate != DEVICES_UPDATED - phase 2");
                               		 	   	                SetRequestInstance(2);
                               		 	   	                numFailures++;
                               		      	            }
                                			} 
                                			else {
                                				mai("dataUserData != null");
                                				if (!dataUserData.contains("authenticate") && !dataUserData.contains("Invalid token")) {
                                					mai("ok, get json data...");
                                					jsonObjectUserData = new JSONObject(dataUserData);
                                	                // The static copy makes the latest user data
                                	                // available through the class without an instance;
                                	                // emptyData clears it.
                                	                jsonObjectUserDataCopy = jsonObjectUserData;
                                	                
                                	                numFailures = 0;
     	                							whenConnectedFailures = 0;
     	                							
                                                	mai("USER DATA STATUS RECEIVED - phase 3");
                                                	
                                                	// Phase 3 makes no request; the three documents are
                                                	// parsed in the in-progress block later in this same
                                                	// pass.
                                                	SetRequestInstance(3);
                                				}
                                				else {
                                					mai("goto login...");
                                					BackEnd.login(BackEnd.GetUsername(), BackEnd.GetPassword());
                        				        } 
                                			} 
                						}
                						catch (Exception ex) {
                	 	                	System.out.println(ex.toString());

                	 	                	mai("Exception - goto phase 2");
                	 	                	SetRequestInstance(2);
                	 	                	numFailures++;
                						}
                					}
                					else {
                						mai("updateTriggersAndSchedules == false, do nothing...");
                					}
                				}
                            	mai("GetRequestInstance() == 2 yyyyyyyyyyyyyyyyyyyyyyyyyyyyxxxxx");
                            }
                		} 
    					catch (Exception e) {
    						TLog.v("Error while getting sdata", e);
    						Log.e("Error", "Error while getting sdata");
    						failed = true;
                		}
                		
                		
                		// Readiness block: runs only when all five readiness strings are set,
                		// which first happens after setDeviceCategory's counter has wrapped at
                		// least once.
                		if (devicesUpdate == "DEVICES_UPDATED" && roomsParsed == "ROOMS_UPDATED" && RemotechDevices == "DEVICES_UPDATED" && HorstmannIODevices == "DEVICES_UPDATED" && DanfossDevices == "DEVICES_UPDATED") {
                        	mai("X: the unit was successfully connected xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
                        	mai("scenes cont_a1: " + PollLoop.getCont());
                        	mai("devices: " + devices);
                        	mai("scenes: " + scenes);
                        	mai("rooms: " + rooms);
                        	
                        	// changeEngineState notifies listeners only when the state actually
                        	// changes, so repeated passes in DONE send no further notifications.
                        	changeEngineState(State.DONE, "");
	                	    GetEngine().setState(State.DONE);
	                	    
	                	    firstTimeConnected = false;
	                	    JSONArray devices = null;
	                	    
	                	    // A fresh sdata document with devices marks that it still has to be
	                	    // parsed and moves to phase 4, where no further request is made.
	                	    if (jsonObject != null) {
	                	    	devices = jsonObject.optJSONArray("devices");
		                		mai("devices: " + devices);
		                	    
		                		if (devices == null) {
		                			if (parseDeviceEvery == 0) {
		                				mai("check the states of devices again - goto phase 0");
		                				
			                			SetRequestInstance(0);
		                			}
		                		} 
		                	    else {
		                	    	mai("stop with requests and start to parse - goto phase 4");
		                	    	
		    	                	SetRequestInstance(4);
		                	    	parseDeviceEvery = 1;
		                	    }
	                	    }
	                	    
	                	    // Reached after a parse has cleared jsonObject: if pass N parses and
	                	    // leaves parseDeviceEvery at 0, pass N+1 sets phase 0 here, and pass
	                	    // N+2 requests sdata again.
	                	    if (jsonObject == null) {
	                	    	
	                	    	mai("jsonObject == null");
	                	    	mai("parseDeviceEvery: " + parseDeviceEvery);
	                	    	
	                	    	if (parseDeviceEvery == 0) {
	                	    		mai("check the states of devices again - goto phase 0");
	                	    		
	                	    		SetRequestInstance(0);
	                	    	}
	                	    	else {
	                	    		mai("do nothing ????");
	                	    	}
	                	    }
	                	    
	                	    // The check compares array objects, so each newly received sdata
	                	    // document is parsed exactly once by this block.
	                	    if (devices != null && previousDevices != devices) {
	                	    	mai("devices != null");
	                	    	mai("parseDeviceEvery: " + parseDeviceEvery);
	                	    	
	                	    	if (parseDeviceEvery == 1) {
	                	    		try{
	    	                	    	parseResponse(jsonObject, jsonObjectUserData, jsonObjectLuStatus);
	    	                	    	mai("stop with requests and start to parse - goto phase 4");
	    	                	    	SetRequestInstance(4);
	    	                	    	// Clearing the flag and the document here is what makes
	    	                	    	// the next pass return to phase 0.
	    	                	    	parseDeviceEvery = 0;
		                	    		previousDevices = devices;
		                	    		
		                	    		jsonObject = null;
	                	    		}
	                	    		catch (JSONException e) {
	                	    			e.printStackTrace();
	                	    		}
	                	    	}
		                	    else {
		                	    	mai("do nothing ????");
		                	    }
	                	    }
	                	    else {
	                	    	mai("devices == null");
	                	    }
                		}
                		else {
                			// In-progress block: the engine is reported as IN_PROGRESS with the
                			// connection text, and the three documents are parsed repeatedly until
                			// setDeviceCategory sets the readiness strings.
                			mai("the unit was NOT successfully connected, parsing is not finished");
                			
                	       	changeEngineState(State.IN_PROGRESS, getConnectionText());
                	        GetEngine().setState(State.IN_PROGRESS);
                	        JSONArray devicesCheck = null;
                	        String options = "";
                	        
                	        if (jsonObject != null) {
                	        	mai("jsonObject != null");
                	        	
                	        	if (firstTimeConnected == true) {
                	        		mai("firstTimeConnected == true");
                	        		
                	        		devicesCheck = jsonObject.optJSONArray("devices");
                	        		mai("devicesCheck: " + devicesCheck);
                	        	}
                	        	else {
                	        		mai("firstTimeConnected == false");
                	        		
	                	        	devicesCheck = jsonObject.optJSONArray("devices");
	                	    		mai("devices: " + devicesCheck);
	            	                	    
	                	    		if (devicesCheck == null) {
	                		           	// After the first connection, a document that carries
	                		           	// "sections" instead of "devices" also counts as usable.
	                		           	devicesCheck = jsonObject.optJSONArray("sections");
	                		           	mai("sections: " + devicesCheck);
	                	    		}
	                	    		
	            	                if (devicesCheck == null) {
	            		           		// Reads full, dataversion and loadtime in that order, and
	            		           		// each one found replaces options; a missing key throws,
	            		           		// which skips the remaining reads and keeps whatever was
	            		           		// read before it.
	            		           		try {
	        		            	           if (jsonObject.getString("full") != "") {
	        		            	        	   options = jsonObject.getString("full");
	        		            	           }
	        		            	           if (jsonObject.getString("dataversion") != "") {
	        		            	        	   options = jsonObject.getString("dataversion");
	        		            	           }
	        		            	           if (jsonObject.getString("loadtime") != "") {
	        		            	        	   options = jsonObject.getString("loadtime");
	        		            	           }
	        		            	           mai("options: " + options);
	        		            	    } catch (JSONException e) {
	        		            	           e.printStackTrace();
	        		            	    }
	            	                }
                	        	}
                	        }
                	        else {
                	        	mai("jsonObject == null");
                	        }
                	        
                	        // If any of the three documents is missing, the alert timer is started
                	        // and a phase is chosen to fetch what is missing.
                	        if ((devicesCheck == null && options == "") || jsonObject == null || jsonObjectUserData == null || jsonObjectLuStatus == null) {
                	        	mai("devicesCheck may be null");
                	        	
                	        	showAlert();
                	        	
                	        	// With usable sdata, the status is fetched before the user data;
                	        	// without usable sdata, the loop starts again at phase 0.
                	        	if (jsonObject != null && devicesCheck != null) {
                	        		if (jsonObjectLuStatus == null) {
                	        			mai("jsonObjectLuStatus == null - goto phase 1");
                	        			
                	        			SetRequestInstance(1);
                	        		}
                	        		else if (jsonObjectUserData == null) {
                	        			mai("jsonObjectUserData == null - goto phase 2");
                	        			
                	        			SetRequestInstance(2);
                	        		}
                	        	}
                	        	else {
                	        		mai("jsonObject == null - goto phase 0");
                	        		
                	        		SetRequestInstance(0);
                	        	}
                	        }
                	        else {
                	        	mai("devicesCheck != null");
                	        	
                	        	// All three documents are present, so they are parsed on every
                	        	// pass until the readiness strings are all set.
                	        	try {
                	        		if (devicesUpdate == "DEVICES_UPDATED" && roomsParsed == "ROOMS_UPDATED" && RemotechDevices == "DEVICES_UPDATED" && HorstmannIODevices == "DEVICES_UPDATED" && DanfossDevices == "DEVICES_UPDATED") {
                		                mai("devicesUpdate == DEVICES_UPDATED - goto phase 0");
                		                
                		                changeEngineState(State.DONE, "");
                		    	        GetEngine().setState(State.DONE);
                		    	       
                		    	        firstTimeConnected = false;
                		            
                		                // Parses once more with the unit marked DONE and then
                		                // returns to phase 0 for fresh sdata.
                		                parseResponse(jsonObject, jsonObjectUserData, jsonObjectLuStatus);

                		    	        SetRequestInstance(0);
                		            }
                		            else {
                		            	mai("devicesUpdate != DEVICES_UPDATED");
                		            	
                		            	// Stays in phase 3, so the next pass parses the same
                		            	// documents again. For example, with 3 user data devices
                		            	// that each match one sdata device, the first parse counts
                		            	// 3 calls, the second parse's first call wraps the counter
                		            	// and sets the readiness strings, and the third pass takes
                		            	// the readiness block.
                		            	parseResponse(jsonObject, jsonObjectUserData, jsonObjectLuStatus);
                		            }
                		        }
                		        catch (JSONException e) {
                		            e.printStackTrace();
                		        }
                	        }
                		}
                	}
                		
                	// Every URL built from the next pass on carries minimumdelay=2000.
                	delay = DEFAULT_MINIMUM_DELAY;
                	sleepTime = 100;
                		
                	if (connectionType == "Local") {
                		mai("connectionType == Local");
                	}
                	else {
                		mai("connectionType == Remote, send a keep alive message every 3000 s");
                			
                		// Counts passes rather than time: 3000 passes with 100 ms sleeps plus
                		// request time take at least 300 s between keep-alive requests.
                		retryKeepAlive = retryKeepAlive + 1;
                			
                		if (retryKeepAlive >= 3000) {
                			KeepPollingAlive();
                			retryKeepAlive = 0;
	                	}
                	}

                	mai("numFailures: " + numFailures + ", whenConnectedFailures: " + whenConnectedFailures + ", invalidSdataSignIn: " + invalidSdataSignIn);
                		
                	// Limits: exactly 10 counted failures, more than 20 empty responses after the
                	// unit is ready, or more than 2 re-logins; the counters are cleared before the
                	// loop stops.
                	if (numFailures == 10 || whenConnectedFailures > 20 || invalidSdataSignIn > 2) {
                			
                	    invalidSdataSignIn = 0;
                	    whenConnectedFailures = 0;
                	    numFailures = 0;
                		failed = true;
                		mai("failed = true");
                	}
                		
                	// Reports DISCONNECTED, then stops the loop (which also purges the maps and
                	// clears running, so no sleep follows), then reports ABORTED with a message
                	// for the listeners.
                	if (failed) {
                		mai("STOP THE SYSTEM...");
                			
                    	changeEngineState(State.DISCONNECTED, " ");
                        needToChangeAddress = true;
                            
                        numFailures += 1;
                        sleepTime = SLEEP_TIME;
                        stop();
                        changeEngineState(State.ABORTED, "Connection failed.");
                        GetEngine().setState(State.ABORTED);
                	}
              }
                else {
                	Log.e("Probleme", "No engine is selected");
                	sleepTime = 500;
                }
           }
            // Skipped once stop() has cleared running, so a stopped loop exits without waiting.
            if (running ) {
            	mai("sleep for " + sleepTime + " - - - - - - - - - - - - - - - - - - - - - - - - - - - -");
            	sleep(sleepTime);
            }
        }
        // Runs when the loop ended with failed set on the thread that is still current; stop()
        // does not clear the thread field, so a failure already handled inside the loop also
        // reaches this block.
        if (failed && thread == Thread.currentThread()) {
        	mai("while loop ended... STOP THE SYSTEM...");
        	
	    	changeEngineState(State.DISCONNECTED, " ");
            needToChangeAddress = true;
            
            numFailures += 1;
            stop();
            changeEngineState(State.ABORTED, "Connection failed.");
            GetEngine().setState(State.ABORTED);
    	}
        TLog.e("PollLoop has exited");
    }
    
    /**
     * Exceptions, including the interrupt from stop(), only cut the sleep short; the loop
     * condition then decides whether to continue.
     */
    private void sleep(int time){
    	try {
            Thread.sleep(time);
        } catch (Exception ex) {
        }
    }
    
    /**
     * Builds the user data URL from the engine's active server and token, or returns an empty
     * string if either is null; unlike setUrl, it uses the engine's token and appends no query
     * values.
     */
    public String getUserData() {
    	String url = USER_DATA;
		int PK_AccessPoint = PollLoop.getInstance().GetEngine().getSerialNumber();
		String server = PollLoop.getInstance().GetEngine().getActiveServer();
		String token = PollLoop.getInstance().GetEngine().getToken();
		
		if (server == null || token == null) {
			url = "";
		} else {
			url = url.replace("ACTIVE_SERVER", server);
			url = url.replace("_USER_TOKEN_", token);
			url = url.replace("_UNIT_ACCESS_POINT_", "" + PK_AccessPoint);
		}
		return url;
    }
    
    /**
     * Same as getUserData, but for the status template, with loadtime, dataversion, timeout and
     * minimumdelay appended from the current fields.
     */
    public String getLuStatus() {
    	String url = LU_STATUS;
		int PK_AccessPoint = PollLoop.getInstance().GetEngine().getSerialNumber();
		String server = PollLoop.getInstance().GetEngine().getActiveServer();
		String token = PollLoop.getInstance().GetEngine().getToken();
		
		if (server == null || token == null) {
			url = "";
		} else {
			url = url.replace("ACTIVE_SERVER", server);
			url = url.replace("_USER_TOKEN_", token);
			url = url.replace("_UNIT_ACCESS_POINT_", "" + PK_AccessPoint);
			url += "&loadtime=" + loadTime + "&dataversion=" + dataVersion + "&timeout=" + DEFAULT_TIMEOUT + "&minimumdelay=" + delay;
		}
		return url;
    }
    
    /**
     * Same as getLuStatus, but built on the sdata template.
     */
    public String getLuSdata() {
    	String url = S_DATA;
		int PK_AccessPoint = PollLoop.getInstance().GetEngine().getSerialNumber();
		String server = PollLoop.getInstance().GetEngine().getActiveServer();
		String token = PollLoop.getInstance().GetEngine().getToken();
		
		if (server == null || token == null) {
			url = "";
		} else {
			url = url.replace("ACTIVE_SERVER", server);
			url = url.replace("_USER_TOKEN_", token);
			url = url.replace("_UNIT_ACCESS_POINT_", "" + PK_AccessPoint);
			url += "&loadtime=" + loadTime + "&dataversion=" + dataVersion + "&timeout=" + DEFAULT_TIMEOUT + "&minimumdelay=" + delay;
		}
		return url;
    }
    
    /**
     * Builds the address used by run(): a remote URL when the engine has no IP, and a local
     * data_request URL only while connectionType is already "Local" with fewer than MAX_FAILURES
     * failures. For example, with an IP set, "Local" and numFailures at 3, it builds the remote
     * URL and switches connectionType to "Remote", which then stays.
     */
    public String setUrl(String address, String urlMode) {
    	int PK_AccessPoint = PollLoop.getInstance().GetEngine().getSerialNumber();
		String server = PollLoop.getInstance().GetEngine().getActiveServer();
		String ip = PollLoop.getInstance().GetEngine().getIpAddress();
		String token = BackEnd.token;
		String pk = "" + PK_AccessPoint;
		
		// The token comes from BackEnd rather than from the engine, so a login made by the loop
		// takes effect in the next URL.
		if (ip == "" || ip == null) {
    		connectionType = "Remote";
    		
    		// An empty result makes run() skip the request for that phase.
    		if (server == null || token == null) {
    			address = "";
    		} else {
    			address = address.replace("ACTIVE_SERVER", server);
    			address = address.replace("_USER_TOKEN_", token);
    			address = address.replace("UNIT_ACCESS_POINT", pk);
    			address += "&loadtime=" + loadTime + "&dataversion=" + dataVersion + "&timeout=" + DEFAULT_TIMEOUT + "&minimumdelay=" + delay;
    			connectionType = "Remote";
    		}
    	}
    	else {
    		if (connectionType == "Local" && numFailures < MAX_FAILURES) {
    			connectionType = "Local";
    			// The local URL needs no server or token, and it carries no loadtime, dataversion
    			// or delay values.
    			address = "http://" + ip + "/port_3480/data_request?id=" + urlMode;
    		}
    		else {
    			if (server == null || token == null) {
    				address = "";
    			} else {
    				address = address.replace("ACTIVE_SERVER", server);
    				address = address.replace("_USER_TOKEN_", token);
    				address = address.replace("UNIT_ACCESS_POINT", pk);
    				address += "&loadtime=" + loadTime + "&dataversion=" + dataVersion + "&timeout=" + DEFAULT_TIMEOUT + "&minimumdelay=" + delay;
    				connectionType = "Remote";
    			}
    		}
    	}
		
		return address;
    }
    
    /**
     * Returns an empty string when there is no engine, or when the engine's active server or token
     * is null.
     */
    public String getAddress() {
    	String adr = "";
    	String server;
    	
    	if (PollLoop.getInstance().GetEngine() == null) {
    		adr = "";
    	}
    	else {
    		PollLoop.getInstance().GetEngine().getIpAddress();
    		server = PollLoop.getInstance().GetEngine().getActiveServer();
    		
    		String token = PollLoop.getInstance().GetEngine().getToken();
    		if (server == null || token == null) {
    			adr = "";
    		} else {
    			adr = adr.replace("ACTIVE_SERVER", server);
    			adr = adr.replace("_USER_TOKEN_", token);
    			adr = adr.replace("_UNIT_ACCESS_POINT_", "" + PK_AccessPoint);
    		}
    		
    		PollLoop.getInstance().GetEngine();
    		
    		if (server == null) {
    			adr = "";
    		}
    	}
    	
		return adr;
    }
    
    /**
     * Chooses a local address on port 3480 when the last network was Wi-Fi and the engine has an
     * IP, and the remote active server otherwise; the mode listener is notified only when the
     * chosen mode differs from the current one.
     */
    private String getAddressFirstTime() {
        if (engine == null) {
            TLog.e("--- Engine is NULL");
        }
        
        String adr = null;
        String connectionMode = null;

        if (Settings.getInstance().isLastWifi() && !Utils.isEmpty(engine.getIpAddress()) ) {
            adr = "http://" + engine.getIpAddress() + ":3480";
            connectionMode = Engine.CONNECTION_MODE_LOCAL;
        } else {
            adr = "https://" + engine.getActiveServer();
            connectionMode = Engine.CONNECTION_MODE_REMOTE;
        }

        if (!currentConnectionMode.equals(connectionMode)) {
            currentConnectionMode = connectionMode;
            notifyConnectionModeChanged();
        }
        return adr;
	}
    
    private List<String> getRemoteServerList(Engine engine) {
        List<String> adresses = new ArrayList<String>();
        
        String adr;

        adr = "https://" + engine.getActiveServer();
        adresses.add(adr);
        
        List<Engine.ForwardServer> forwardAdresses = engine.getForwardServers();
        for (Engine.ForwardServer fAddress : forwardAdresses) {
        	adr = "https://" + fAddress.getHostName();
            if(!adresses.contains(adr)){
            	adresses.add(adr);
            }
        }
        
        return adresses;
	}
    
    /**
     * Sets needToChangeAddress when the new network type no longer fits the current mode: leaving
     * Wi-Fi while local, or joining Wi-Fi while remote.
     */
    public void setNetworkChanged(boolean networkIsWifi) {
        if (!networkIsWifi && Engine.CONNECTION_MODE_LOCAL.equals(currentConnectionMode)) {
            needToChangeAddress = true;
        } else if (networkIsWifi && Engine.CONNECTION_MODE_REMOTE.equals(currentConnectionMode)) {
        	needToChangeAddress = true;
        }
    }
    
    /**
     * Clears all three maps and notifies the device, room and scene listeners, in that order, so
     * views can empty themselves.
     */
    public void purgeData() {
        scenes.clear();
        rooms.clear();
        devices.clear();
        notifyDeviceChanged();
        notifyRoomChanged();
        notifySceneChanged();
    }
    
    /**
     * Resets the documents, the phase, the failure counters and the readiness strings, and turns
     * both update flags back on, so the next connection starts at phase 0 as a first connection.
     */
    public void emptyData() {
    	dataLuStatus = null;
	    dataUserData = null;
	    
    	data = null;
    	
    	InitializeJsonObject();
    	InitializeJsonUserDataCopy();
    	
    	jsonObjectLuStatus = null;
        
        currentEngineState = State.DISCONNECTED;
    	SetRequestInstance(0);
    	
        numFailures = 0;
        invalidSdataCounter = 0;
        invalidSdataSignIn = 0;
        
        devicesUpdate = "";
        RemotechDevices = "";
        HorstmannIODevices = "";
        HorstmannWAllDevices = "";
        DanfossDevices = "";
        scenesUpdated = "";
        wattsUpdated = "";
        schedulesUpdated = ""; 
        triggersUpdated = ""; 
        roomsParsed = "";
        
        updatePowerUsage = true;
        updateTriggersAndSchedules = true;
        firstTimeConnected = true;
    }
    
    /**
     * Parses the sdata scalars, rooms and scenes first, then devices, which need both the user
     * data and status arrays and the rooms already marked as parsed; a null sdata leaves the model
     * as it was apart from the cached user data and status arrays.
     */
    private void parseResponse(JSONObject sdata, JSONObject jsonObjectUserData, JSONObject jsonObjectLuStatus) throws JSONException {
    	
        if (sdata != null) {
        	// full=1 means the response describes the whole unit, so the maps are purged first and
        	// every item is rebuilt from this response.
        	Integer prefull = sdata.optInt("full", 0);
	        if (prefull == 1) {
	     	   full = true;
	        } else {
	     	   full = false;
	        }
	     
	        if (full) {
	            purgeData();
	        }
	        
	        String temperature = sdata.optString("temperature", "");
	        if (temperature.length() != 0) {
	            GetEngine().setTemperature(temperature);
	        }
	       
	        // Both become 0 when the keys are absent, so the next request asks the unit for
	        // everything again.
	        dataVersion = sdata.optInt("dataversion");
	        loadTime = sdata.optInt("loadtime");
	        
	        try {
	        	// The infrared value is read only from full responses and is kept unchanged
	        	// otherwise.
	        	Integer full = sdata.optInt("full");
	        	if (full == 1) {
	        		ir = sdata.optInt("ir");
	    		}
	        } catch (Exception ex) {
	        }
	        
	        if(sdata.has("state")) {
	        	sdata.optInt("state");
	        }
	        
	        JSONArray sections = sdata.optJSONArray("sections");
	        if (sections != null) {
	            parseSections(sections, full);
	        }
	        // Rooms are parsed before devices so that roomsParsed is already set when the device
	        // check below runs in the same call.
	        JSONArray rooms = sdata.optJSONArray("rooms");
	        if (rooms != null) {
	            parseRooms(rooms, full);
	        }
        }
        
        // Kept in a field, so scenes parsed later without user data still use the last user data
        // scenes.
        if (jsonObjectUserData != null) {
        	scenesUserData = jsonObjectUserData.optJSONArray("scenes");
		} 
        
        JSONArray devices = null;
        
        if (sdata != null) {
        	 JSONArray scenes = sdata.optJSONArray("scenes");
		     if (scenes != null) {
		         parseScenes(scenes, full, scenesUserData);
		     }
		     
	     	devices = sdata.optJSONArray("devices");
        }
        
        if (jsonObjectUserData != null) {
        	devicesUserData = jsonObjectUserData.optJSONArray("devices");
		}
        
        if (jsonObjectLuStatus != null) {
        	devicesLuStatus = jsonObjectLuStatus.optJSONArray("devices");
		}
        
        // Devices are parsed only when both per-device arrays are available, from this call or an
        // earlier one, and rooms have been parsed.
        if (devicesUserData != null && devicesLuStatus != null && roomsParsed == "ROOMS_UPDATED") {
            parseDevices(devices, full, devicesUserData, devicesLuStatus);
        }   
        
        if (sdata != null) {
        	// optString yields an empty string for a missing key, so a missing model is stored as
        	// "".
        	String model = sdata.optString("model");
     		if (model != null) {
 			    GetEngine().setModel(model);
     		}
     		else {
			    GetEngine().setModel("");
     		}
        }
    }
    
    private void parseCategories(JSONArray categories, boolean full) {
    }
    
	/**
	 * Merges each sdata device into the device map, then scans all user data devices to attach the
	 * type and category, plus power usage from the status entry at the same position, to the one
	 * with a matching id.
	 */
	private void parseDevices(JSONArray devicesJSON, boolean full, JSONArray devicesUserDataJSON, JSONArray devicesLuStatusJSON) throws JSONException {
        Device device;
        JSONObject jsonDevice, jsonDeviceUserData;
        String key;
        int count;
        int countUserData = 0;
        
        // A null sdata array or a failing length call leaves count at 0, so no device is touched,
        // but HomeActivity.firstRun is still cleared.
        if (devicesJSON != null) {
        	try {
		    	count = devicesJSON.length();
		    } catch (Exception ex) {
		    	count = 0;
		    	System.out.println("Length: " + ex.toString());
		    }
        }
        else {
        	count = 0;
        }
        
        // parseResponse calls this only after checking devicesUserData for null.
        countUserData = devicesUserDataJSON.length();
        
        if (count > 0) {
            for (int i = 0; i < count; i++) {
        		if (!updateNames) {
	                jsonDevice = devicesJSON.optJSONObject(i);
	                
	                int id = jsonDevice.optInt("id");
	                
	                // Existing devices are reused by id, so values from earlier polls stay unless
	                // this response overwrites them.
	                if (devices.containsKey(id)) {
	                    device = devices.get(id);
	                } else {
	                    device = new Device();
	                    device.id = id;
	                    
	                    devices.put(id, device);
	                }
	                
	                @SuppressWarnings("unchecked")
					Iterator<String> iterator = jsonDevice.keys();
	                while (iterator.hasNext()) {
	                    key = iterator.next();
	                    // Replaces six HTML numeric character references with the letters they
	                    // encode; any other reference stays in the name unchanged.
	                    if ("name".equals(key)) {
	                    	sloName = jsonDevice.optString(key);
	                    	sloName = sloName.replaceAll("&#381;", "Ž");
	                    	sloName = sloName.replaceAll("&#382;", "ž");
	                    	sloName = sloName.replaceAll("&#352;", "Š");
	                    	sloName = sloName.replaceAll("&#353;", "š");
	                    	sloName = sloName.replaceAll("&#268;", "Č");
	                    	sloName = sloName.replaceAll("&#269;", "č");
	                        device.name = sloName;
	                    } else if ("room".equals(key)) {
	                        device.room = jsonDevice.optInt(key);
	                    } else if ("altid".equals(key)) {
	                        device.altid = jsonDevice.optInt(key);
	                    } else if ("category".equals(key)) {
	                    	// oldCategory keeps the sdata category, while category may be replaced
	                    	// below by setDeviceCategory.
	                    	device.category = jsonDevice.optInt(key);
	                    	device.oldCategory = jsonDevice.optInt(key);
	                    } else if ("subcategory".equals(key)) {
	                        device.subcategory = jsonDevice.optInt(key);
	                    } else if ("state".equals(key)) {
	                        device.state = jsonDevice.optInt(key);
	                    } else if ("comment".equals(key)) {
	                    	sloName = jsonDevice.optString(key);
	                    	sloName = sloName.replaceAll("&#381;", "Ž");
	                    	sloName = sloName.replaceAll("&#382;", "ž");
	                    	sloName = sloName.replaceAll("&#352;", "Š");
	                    	sloName = sloName.replaceAll("&#353;", "š");
	                    	sloName = sloName.replaceAll("&#268;", "Č");
	                    	sloName = sloName.replaceAll("&#269;", "č");
	                        device.comment = sloName;
	                    } else {
	                        device.settings.put(key, jsonDevice.optString(key));
	                    }                
	                }                
	                
	                // A device whose sdata entry has no state is set to State.NONE rather than
	                // keeping an earlier state.
	                if (!jsonDevice.has("state")) {
	                	device.state = State.NONE;
	            	}
	                
	                devicesInUserData = countUserData;
	                JSONObject jsonDeviceLuStatus;
	                for (int countUserDataCounter = 0; countUserDataCounter < countUserData; countUserDataCounter++) {
	                	jsonDeviceUserData = devicesUserDataJSON.optJSONObject(countUserDataCounter);
	                	// Only the user data entry with the same id supplies the type and runs
	                	// setDeviceCategory, which also advances that method's call counter.
	                	if(device.id == jsonDeviceUserData.getInt("id")) {
	                		if (jsonDeviceUserData != null) {
	                			device.type = jsonDeviceUserData.optString("device_type");
	    	        			setDeviceCategory(jsonDeviceUserData, device);
	    	      			}
	                	}
	                	    	
	                    // The status entry is looked up at the same position as the user data
	                    // entry, and power usage is set only when the id at that position matches
	                    // this device.
	                    if (device.oldCategory == 3 || device.oldCategory == 2 || device.oldCategory == 411 || device.oldCategory == 8) {
	                    	jsonDeviceLuStatus = devicesLuStatusJSON.optJSONObject(countUserDataCounter);
	                    	
	        				if (jsonDeviceLuStatus != null) {
	        					if(Integer.toString(device.id).equals(jsonDeviceLuStatus.getString("id"))) {
	        						setDevicePowerUsage(jsonDeviceLuStatus, device);
	        					}
	        				}	
	                    }
	        		}
        		}
                
                // Listeners are notified once for each sdata device, not once per parse.
                notifyDeviceChanged();
            }
        }
        
        HomeActivity.firstRun = false;
    }
    
    /**
     * Creates or updates a scene for each entry that is not notification-only and attaches trigger
     * and schedule data from the user data scenes; the SCENES_UPDATED marker and the listener call
     * follow every parse.
     */
    public void parseScenes(JSONArray scenesUserJSON, boolean full, JSONArray scenesUserJSONUserData) {
        Scene scene = null;
        JSONObject jsonScene;
        String key;
        int count = scenesUserJSON.length();
        
        for (int i = 0; i < count; i++) {
            jsonScene = scenesUserJSON.optJSONObject(i);
            
            // optInt gives 0 for a missing id, so all scenes without an id share one map entry.
            int id = jsonScene.optInt("id");
            
            // Notification-only entries create no scene, and the scene variable keeps its value
            // from the previous entry.
            if (jsonScene.has("notification_only")) {
            }
            else {
            	if (scenes.containsKey(id)) {
                    scene = scenes.get(id);
                } else {
                    scene = new Scene();
                    scene.id = id;
                    
                    scenes.put(id, scene);
                }
                
                @SuppressWarnings("unchecked")
				Iterator<String> iterator = jsonScene.keys();
                while (iterator.hasNext()) {
                    key = iterator.next();
                    if ("active".equals(key)) {
                        scene.active = (jsonScene.optInt(key) == 1);
                    } else if ("comment".equals(key)) {
                        scene.comments = jsonScene.optString(key);
                    } else if ("name".equals(key)) {
                    	scene.name = jsonScene.optString(key);
                    } else if ("room".equals(key)) {
                        scene.room =  jsonScene.optInt(key);
                    } else if ("state".equals(key)) {
                        scene.state = jsonScene.optInt(key);
                    }
                }
                
                // A scene without a state in this response is set to State.NONE.
                if (!jsonScene.has("state")) {
                	scene.state = State.NONE;
            	}
            }
            
            if (scenesUserJSONUserData != null && scene != null) {
                getTriggersAndSchedules(scenesUserJSONUserData, scene);
			}
        }
        
        scenesUpdated = "SCENES_UPDATED";
        
        notifySceneChanged();
    }
    
    /**
     * True when the last full sdata reported ir=1, or whenever Settings.sim() is true.
     */
    public Boolean hasInfraredBlaster() {
    	Log.e("IR",ir+"");
    	if (ir == 1 || Settings.getInstance().sim()) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Each room is rebuilt from the response and stored by id, replacing any earlier room with
     * that id; rooms missing from the response remain until purgeData runs.
     */
    private void parseRooms(JSONArray roomsJSON, boolean full) {
        JSONObject jsonRoom;
        int count = roomsJSON.length();
        
        List<Room> newRooms = new ArrayList<Room>();
        for (int i = 0; i < count; i++) {
            jsonRoom = roomsJSON.optJSONObject(i);
            
            Room room = new Room();
            room.id = jsonRoom.optInt("id");
            room.name = jsonRoom.optString("name");
            room.section = jsonRoom.optInt("section");
            
            newRooms.add(room);
            rooms.put(room.id, room);
        }
        
        roomsParsed = "ROOMS_UPDATED";
        
        notifyRoomChanged();
    }
    
    private void parseSections(JSONArray sections, boolean full) {
    }
    
    /**
     * A local connection needs only the request path; a remote one puts the username, password and
     * serial number in the path before it, and both carry the current versions and delay.
     */
    public String getURLSuffix() {
    	Settings settings = Settings.getInstance();
    	String URL;
    	
    	if (this.engine.canConnectLocally()) {
    		URL = "/data_request?id=lu_sdata&loadtime="+loadTime + "&dataversion=" + dataVersion + "&timeout=0&minimumdelay="+delay;
        } else {    
        	URL = "/" + settings.getUsername() + "/" + settings.getPassword() + "/" + this.engine.getSerialNumber() + "/data_request?id=lu_sdata&loadtime="+loadTime + "&dataversion=" + dataVersion + "&timeout=0&minimumdelay="+delay;
        }
        
        return URL;
    }
    
    public String getURLSuffixUserData() {
    	Settings settings = Settings.getInstance();
    	String URL;
    	
    	if (this.engine.canConnectLocally()) {
    		URL = "/data_request?id=user_data&loadtime="+loadTime + "&dataversion=" + dataVersion + "&timeout=0&minimumdelay="+delay;
        } else {    
        	URL = "/" + settings.getUsername() + "/" + settings.getPassword() + "/" + this.engine.getSerialNumber() + "/data_request?id=user_data&loadtime="+loadTime + "&dataversion=" + dataVersion + "&timeout=0&minimumdelay="+delay;
        }
        
        return URL;
    }
    
    public String getURLSuffixLuStatus() {
    	Settings settings = Settings.getInstance();
    	String URL;
    	
    	if (this.engine.canConnectLocally()) {
    		URL = "/data_request?id=lu_status&loadtime="+loadTime + "&dataversion=" + dataVersion + "&timeout=0&minimumdelay="+delay;
        } else {    
        	URL = "/" + settings.getUsername() + "/" + settings.getPassword() + "/" + this.engine.getSerialNumber() + "/data_request?id=lu_status&loadtime="+loadTime + "&dataversion=" + dataVersion + "&timeout=0&minimumdelay="+delay;
        }
        
        return URL;
    }
    
	/**
	 * Scans every user data scene, works out whether it has non-empty timers or triggers, and
	 * applies the result only to the entry whose id matches the given scene; the static fields
	 * hold the values from the last entry scanned.
	 */
	public void getTriggersAndSchedules(JSONArray scenesUserJSONUserData, Scene scene) {
    	boolean allowTriggers = false;
   		boolean allowSchedules = false;
   		
    	if (scenesUserJSONUserData != null && scene != null) {
			for (int j = 0; j < scenesUserJSONUserData.length(); j++) {
				allowTriggers = false;
				allowSchedules = false;
				
				sceneObjectUserData = scenesUserJSONUserData.optJSONObject(j);
				
				if (sceneObjectUserData.optJSONArray("timers") != null) {
					if (sceneObjectUserData.optJSONArray("timers").length() > 0) {
						allowSchedules = true;
					}
					else {
						allowSchedules = false;
					}
				}
				// A key that is missing or holds an empty array leaves that flag false for this
				// entry.
				if (sceneObjectUserData.optJSONArray("triggers") != null) {
					if (sceneObjectUserData.optJSONArray("triggers").length() > 0) {
						allowTriggers = true;
					}
					else {
						allowTriggers = false;
					}
				}
				
				if(sceneObjectUserData.optInt("id") == scene.id) {
					scene.hasTriggers = allowTriggers;
					scene.hasSchedules = allowSchedules;
					
					if (allowSchedules == true) { 
						schedulesArray = sceneObjectUserData.optJSONArray("timers");
						
						// Any schedule that includes "enabled":0 in its JSON text marks the whole
						// scene's schedules off; for example, timers [{"enabled":1},{"enabled":0}]
						// give schedules=false.
						if (schedulesArray.toString().contains("\"enabled\":0")) {
							scene.schedules = false;
						}
						else {
							scene.schedules = true;
						}
		    			
		    			// The list is rebuilt only when the matching entry has timers; otherwise
		    			// the scene keeps the list from an earlier parse.
		    			scene.arrSchedules = new ArrayList<JSONObject>(0);
		    			for (int k = 0; k < schedulesArray.length(); k++) {
		    				allSchedules = schedulesArray.optJSONObject(k);
		    				scene.arrSchedules.add(allSchedules);
		    			}
					}
					if (allowTriggers == true) {
						triggersArray = sceneObjectUserData.optJSONArray("triggers");
						
						if (triggersArray.toString().contains("\"enabled\":0")) {
							scene.triggers = false;
						}
						else {
							scene.triggers = true;
						}
		    			scene.arrTriggers = new ArrayList<JSONObject>(0);
		    			for (int k = 0; k < triggersArray.length(); k++) {
		    				allTriggers = triggersArray.optJSONObject(k);
		    				scene.arrTriggers.add(allTriggers);
		    			}
					}
				}
			}
    	}
    	else {
    		// Without user data, the scene gets empty trigger and schedule lists.
    		scene.arrTriggers = new ArrayList<JSONObject>(0);
    		scene.arrSchedules = new ArrayList<JSONObject>(0);
    	}
	}
    
    /**
     * Sets device.category from the user data entry, and uses a call counter to mark the readiness
     * strings: deviceNumber counts calls up to devicesInUserData, and the next call sets the
     * strings, resets the counter and categorizes through a recursive call. With 3 user data
     * devices, calls 1 to 3 only categorize, and call 4 sets the strings and becomes the counter's
     * first call.
     */
    private void setDeviceCategory(JSONObject jsonDeviceUserData, Device device) throws JSONException {
    	// Map the device to the app's own category using its user data
    	
    	JSONArray statesArray = jsonDeviceUserData.getJSONArray("states");
		JSONObject stateObject;
		
		if(deviceNumber < devicesInUserData) {
			deviceNumber++;

	    	// Thermostat
	    	if (jsonDeviceUserData.optString("device_file").equals("D_NETICmmR1_Thermostat.xml")) {
	    		device.category = 29;
	    	}
			// Roller shutter
	    	else if (jsonDeviceUserData.optString("device_type").equals("urn:schemas-goap-si:device:WindowCovering:1")) { 
	    		device.category = 70;
	    	}
			// ALARM
	    	else if (jsonDeviceUserData.optString("manufacturer").equals("GOAP_Alarm")) {
	    		device.category = 405;
	    	}
	    	// PUMP
	    	else if (jsonDeviceUserData.optString("manufacturer").equals("GOAP_PUMP_OnOff")) {
	    		device.category = 403;
	    	}
	    	else if (jsonDeviceUserData.optString("manufacturer").equals("GOAP_PUMP_AutoManual")) {
	    		device.category = 402;
	    	}
	    	else if (jsonDeviceUserData.optString("manufacturer").equals("GOAP_PUMP_CoolHeat")) {
	    		device.category = 404;
	    	}
	    	else if (jsonDeviceUserData.optString("manufacturer").equals("GOAP_PUMP_Humidity_Thermostat")) {
	    		device.category = 400;
	    	}
	    	else if (jsonDeviceUserData.optString("manufacturer").equals("GOAP_PUMP_Temperature_Thermostat")) {
	    		device.category = 401;
	    	}
	    	else if (jsonDeviceUserData.optString("manufacturer").equals("GOAP_PUMP_Valve")) {
	    		device.category = 406;
	    	}
	    	// HVAC
	    	else if (jsonDeviceUserData.optString("manufacturer").equals("GOAP_PHC_System_State")) {
	    		device.category = 409;
	    	}
	    	else if (jsonDeviceUserData.optString("manufacturer").equals("GOAP_PHC_System_Power")) {
	    		device.category = 410;
	    	}
	    	else if (jsonDeviceUserData.optString("manufacturer").equals("GOAP_PHC_Temperature")) {
	    		device.category = 17;
	    	}
	    	else if (jsonDeviceUserData.optString("manufacturer").equals("GOAP_PHC_Temperature")) {
	    		device.category = 17;
	    	}
	    	else if (jsonDeviceUserData.optString("manufacturer").equals("GOAP_PHC_Termostato")) {
	    		device.category = 27;
	    	}  	
	    	else if (jsonDeviceUserData.optString("manufacturer").equals("GOAP_PHC_Fan")) {
	    		device.category = 407;
	    	}  
	    	else if (jsonDeviceUserData.optString("manufacturer").equals("GOAP_PHC_OnOff")) {
	    		device.category = 403;
	    	}  
			else if(statesArray.length() > 0) {
				try {
					// Every state is checked in order and each match overwrites the category, so
					// the last matching state decides it.
					for (int statesArrayCounter = 0; statesArrayCounter < statesArray.length(); statesArrayCounter++) {
						stateObject = statesArray.getJSONObject(statesArrayCounter);
		
						value = stateObject.getString("value");
						
						
						//Light switch
						if (value.equals("89,3,1")){
							device.category = 26;
						}
						//Light dimmer
						else if (value.equals("89,1,3")){
							device.category = 27;
						}
						//RGB
						else if (value.equals("21076,257,33655")){
							device.category = 28;
						}
						// ALARM
						else if (value.equals("345,5,1") || value.equals("345,5,2") || value.equals("345,5,3")) {
							device.category = 411;
						}
						//Socket
						else if (value.equals("96,4,2") || value.equals("316,1,1")) {
							device.category = 30;
						}
						//Flood sensor
						else if (value.equals("96,257,1")){
							device.category = 31;
						}
						//Fire sensor
						else if (value.equals("96,1,2") || value.equals("134,2,5")){
							device.category = 31;
						}
						//Door sensor
						else if (value.equals("96,12,1")){
							device.category = 32;
						}
						//Tilt Sensor
						else if (value.equals("96,11,1")){
							device.category = 33;
						}
						//Motion Sensor
						else if (value.equals("96,13,1")){
							device.category = 34;
						}
						// DoorLock
						else if (value.equals("2,32773,1") || value.equals("2,5,4")) {
							device.category = 25;
						}
						
						// This chain is checked for every state, even when the chain above already
						// matched, so a state outside these four values also has its service id
						// checked.
						if (value.equals("96,7,1")) {
							device.category = 18;
						}
						else if (value.equals("96,2,1")) {
							device.category = 38;
						}
						else if (value.equals("134,2,28")) {
							device.category = 21;
						}
						else if (value.equals("345,5,4")) {
							device.category = 22;
						}
						else {
							// Otherwise match weather sensors by their service id
							value = stateObject.optString("service");
							
							if (value.equals("urn:upnp-org:serviceId:WSInBarometerSensor1")){
								device.category = 37;
							}
							else if (value.equals("urn:upnp-org:serviceId:WSWindSensor1")){
								device.category = 35;
							}
							else if (value.equals("urn:upnp-org:serviceId:WSRainSensor1")){
								device.category = 36;
							}
							else if (value.equals("urn:upnp-org:serviceId:WSInTemperatureSensor1")){
								device.category = 17;
							}
							else if (value.equals("urn:upnp-org:serviceId:WSOutTemperatureSensor1")){
								device.category = 17;
							}
							else if (value.equals("urn:micasaverde-com:serviceId:WSInHumiditySensor1")){
								device.category = 16;
							}
							else if (value.equals("urn:micasaverde-com:serviceId:WSOutHumiditySensor1")){
								device.category = 16;
							}
							else if (value.equals("urn:micasaverde-com:serviceId:WSOutHumiditySensor1")){
								device.category = 16;
							}
						}
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			// Reached once the counter has reached the user data device count; these three strings
			// can be set only here.
			HorstmannIODevices = "DEVICES_UPDATED";
			DanfossDevices = "DEVICES_UPDATED";
			RemotechDevices = "DEVICES_UPDATED";
			devicesUpdate = "DEVICES_UPDATED";
			
			deviceNumber = 0;
			setDeviceCategory(jsonDeviceUserData, device);
		}
    	 
    	// devicesUpdate is also set whenever a categorized device has a non-empty name, so it can
    	// be set before the other three readiness strings.
    	if (device.name != null && device.name != "") {
            devicesUpdate = "DEVICES_UPDATED";
		}
    }
    
    /**
     * Scans the status states for the energy metering service and stores the value of Watts or
     * UserSuppliedWattage with " W " appended, for example "12.5" becomes "12.5 W "; the last
     * matching state wins.
     */
    private void setDevicePowerUsage(JSONObject jsonDeviceLuStatus, Device device) {
    	JSONArray statesArrayPowerUsage = jsonDeviceLuStatus.optJSONArray("states");
		JSONObject stateObjectPowerUsage;
		
		for (int powerUsageCounter = 0; powerUsageCounter < statesArrayPowerUsage.length(); powerUsageCounter++) {
			stateObjectPowerUsage = statesArrayPowerUsage.optJSONObject(powerUsageCounter);
			
			value = stateObjectPowerUsage.optString("service");
			if (value.equals("urn:micasaverde-com:serviceId:EnergyMetering1")) {
				if (stateObjectPowerUsage.optString("variable").equals("UserSuppliedWattage") || stateObjectPowerUsage.optString("variable").equals("Watts")) {
					device.watts = stateObjectPowerUsage.optString("value") + " W ";
				}
			}
		}
    }
    
    public Map<Integer, Scene> getScenes() {
        return scenes;
    }
    
    public Map<Integer, Room> getRooms() {
        return rooms;
    }
    
    public Map<Integer, Device> getDevices() {
        return devices;
    }
    
    /**
     * Static so that changeEngineState can call it; it does nothing before any instance has
     * created the list.
     */
    private static void notifyEngineStateChanged(int state, String desc) {
        if (engineStateChangedListeners != null) {
            for (EngineStateChangedListener l : engineStateChangedListeners) {
                l.stateChanged(state, desc);
            }
        }
    }
    
    /**
     * Duplicates are ignored here, but the scene, device and room add methods below have no such
     * check, so a listener added twice to them is notified twice.
     */
    public void addEngineStateChangedListener(EngineStateChangedListener listener) {
        if (!engineStateChangedListeners.contains(listener)) {
            engineStateChangedListeners.add(listener);
        }
    }
    
    public void removeEngineStateChangedListener(EngineStateChangedListener listener) {
        if (engineStateChangedListeners.contains(listener)) {
            engineStateChangedListeners.remove(listener);
        }
    }
    
    private void notifyConnectionModeChanged() {
        if (connectionModeChangedListener != null) {
            connectionModeChangedListener.connectionModeChanged(currentConnectionMode);
        }
    }
    
    public void setConnectionModeChangedListener(ConnectionModeChangedListener listener) {
        connectionModeChangedListener = listener;
    }
    
    public void addSceneChangedListener(SceneChangedListener l) {
        sceneChangedListeners.add(l);
    }
    
    public void removeSceneChangedListener(SceneChangedListener l) {
        if (sceneChangedListeners.contains(l)) {
        	sceneChangedListeners.remove(l);
        }
    }
    
    public void addDeviceChangedListener(DeviceChangedListener l) {
    	deviceChangedListeners.add(l);
    }
    
    public void addRoomChangedListener(RoomChangedListener l) {
    	roomChangedListeners.add(l);
    }
    
    public void removeDeviceChangedListener(DeviceChangedListener l) {
        if (deviceChangedListeners.contains(l)) {
            deviceChangedListeners.remove(l);
        }
    }
    
    public void removeRoomChangedListener(RoomChangedListener l) {
        if (roomChangedListeners.contains(l)) {
            roomChangedListeners.remove(l);
        }
    }
    
    /**
     * Called after every scene parse, even when no scene changed.
     */
    public void notifySceneChanged() {
        for (SceneChangedListener l : sceneChangedListeners) {
        	l.scenesChanged();
        }
    }
    
    private void notifyDeviceChanged() {
        for (DeviceChangedListener l : deviceChangedListeners) {
            l.deviceChanged();
        }
    }
    
    private void notifyRoomChanged() {
        for (RoomChangedListener l : roomChangedListeners) {
            l.roomChanged();
        }
    }
    
    public boolean isConnectingRemotely() {
    	boolean flag;
    	
        flag = false;
        
        return flag;
    }
    
    /**
     * True once any device is in the map; purgeData makes it false again.
     */
    public boolean isUsingMios() {
        return !devices.isEmpty();
    }
    
    /**
     * Updates the shared state and the engine's own state and notifies listeners only on an actual
     * change, so a repeated DONE or IN_PROGRESS from later passes is silent.
     */
    public static void changeEngineState(int newState, String comment) {
        if (currentEngineState != newState) {
            currentEngineState = newState;
            if (engine != null) {
                engine.setState(newState);
            }
            notifyEngineStateChanged(currentEngineState, comment);
        }
    }

    public String getConnectionMode() {
        return currentConnectionMode;
    }
    
    public boolean isRunning() {
        return running;
    }
    
    public boolean isPaused() {
        return paused;
    }
    
    public static void SetEngine(Engine _engine) {
        engine = _engine;
    }
    
    public Engine GetEngine() {
        return engine;
    }
    
    public void InitializeJsonObject() {
    	jsonObject = null;
    }
    
    public void InitializeJsonUserDataCopy() {
    	jsonObjectUserDataCopy = null;
    }
    
    public void SetConnectionType(String type) {
    	connectionType = type;
    }
    
    public  String GetConnectionType() {
    	return connectionType;
    }
    
    /**
     * Requests a fixed token verification address with the current BackEnd token in its query; a
     * TrickTVException is printed and otherwise ignored, so the poll pass continues.
     */
    public static void KeepPollingAlive() {
		try {
			String aliveAddress = "https://login.home-vendor.example/server/proxy.php?url=https%3A%2F%2Fsta2.mios.com%2FVerifyToken.php%3Fkey%3D" + BackEnd.token + "%26format%3Djson";
       		BackEnd.fetchSData(aliveAddress.replace("http", "http"));
		} catch (TrickTVException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Writes a timestamped debug line to standard output; run() calls it several times in every
     * pass.
     */
    public static void mai(String msg) {
        Date myDate = new Date();
        System.out.println(myDate + " MAI: " + msg);
     }
}
