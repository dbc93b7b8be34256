/*
 * Static gateway between the app and its home-automation units and cloud services. Login stores a
 * session token and the reply that lists units. parseEngines turns that reply into Engine objects,
 * one per unit, and decides for each whether it is reachable on the phone's network. Request
 * helpers then build each command URL from the Engine, either directly to the unit's address or
 * through its forward server. Parsing also fills static stacks of display strings, and numeric
 * counters, that other screens read.
 */
package com.zenroza.mobile.backend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.zenroza.mobile.BaseActivity;
import com.zenroza.mobile.HomeTabsEngineActivity;
import com.zenroza.mobile.TrickTVException;
import com.zenroza.mobile.Utils;
import com.zenroza.mobile.model.Engine;
import com.zenroza.mobile.model.Provision;
import com.zenroza.mobile.model.TV;
import com.zenroza.mobile.model.TV.TVButton;
import com.zenroza.mobile.model.TV.TVTab;
import com.zenroza.mobile.setting.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all callers share one token, one login reply, one set of display
 * stacks and one failure count.
 */
public class BackEnd extends BaseActivity{
	
	/**
	 * Each host pair below is handed together to NetworkOperation, which receives the second host
	 * as an alternative to the first.
	 */
	private static final String PROVISION1 = "https://provision1.mios.com";
	private static final String PROVISION2 = "https://provision2.mios.com";
	
	private static final String DOWNLOAD1 = "http://download1.mios.com";
	private static final String DOWNLOAD2 = "http://download2.mios.com";
	
	private static final String MIOS1 = "https://sta1.mios.com";
	private static final String MIOS2 = "https://sta2.mios.com";
	
	
	/**
	 * Passed to register as the third and fourth hosts.
	 */
	private static final String MIOS3 = null;
	private static final String MIOS4 = null;	
	
	/**
	 * The url query value is already percent-encoded, so login appends its path and parameters in
	 * encoded form as well (%3F, %3D, %26).
	 */
	private static final String GOAP = "https://login.home-proxy.example/server/proxy.php?url=https%3A%2F%2Fsta2.mios.com";
	
	private static String password;
	private static String username;
	private static final String FINAL_PASSWORD = "";
	private static final String FINAL_USERNAME = "";
	
	/**
	 * Counts unanswered requests in sendServiceActionWithResponse; once it reaches 3, that method
	 * stops trying the local address. Nothing in this class resets it.
	 */
	private static int numberOfFailures = 0;

	private static final String CONNECT = "http://ACTIVE_SERVER/proxy-ui5.php?token=USER_TOKEN&PK_AccessPoint=UINT_ACCESS_POINT&_location=port_3480/data_request&id=";

	
	 public static String GetPassword(){
		 return password;		 
	}
	
	/**
	 * @param password
	 */
	public final static void SetPassword(String password) {
		BackEnd.password = password;
	}
	
	
	 public static String GetUsername(){
		 return username;		 
	}
	
	/**
	 * @param username
	 */
	public static void SetUsername(String username) {
		BackEnd.username = username;
	}

	/**
	 * Returns null when the provisioning request yields no JSON; missing fields become "" or 0
	 * through optString and optInt.
	 */
	public static Provision getProvision(){
		Provision provision = null;
		JSONObject object = NetworkOperation.getJSON(PROVISION1, PROVISION2, null,  null, "provision_accessory.php?category=1&subcategory=2");
		if(object != null){
			provision = new Provision();			
			provision.setHwKey(object.optString("HWKey"));
			provision.setActiveServer(object.optString("FWDServer"));
			provision.setToken(object.optString("token"));
			provision.setPkAccessory(object.optInt("PK_Accessory"));
		}
		
		return provision;
	}
	
	/**
	 * Session token from the last successful login; sendServiceActionWithResponse puts it into
	 * forward-server URLs.
	 */
	public static String token = "";
	/**
	 * Whole JSON reply of the last successful login, parsed later by fetchEngines.
	 */
	static JSONObject engines = null;
	
	public static void initializeToken(){
		
			token = null;
		
	}
	
	public static void initializeEngine(){
		
			engines = null;
		
	}
	
	public static JSONObject GetEngines(){
		return engines;
	}
	
	public static boolean pingGoogle() {
    // Left false on any failure, so only an HTTP 200 answer gives true.
    Boolean exitValue = false;
        try {
                URL url = new URL("http://www.google.com");
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setRequestProperty("User-Agent", "Android Application:");
                urlc.setRequestProperty("Connection", "close");    
                // Only the connect timeout is set (3000 ms); reading the response uses the
                // connection's default timeout.
                urlc.setConnectTimeout(3000);
                urlc.connect();
                exitValue = (urlc.getResponseCode() == 200)?true:false;
        } catch (MalformedURLException e1) {
        	e1.printStackTrace();
        } catch (IOException e) {
        	System.out.println("PING google: "+e.toString());
        }                   
        return exitValue;
	}
	
	public static boolean login(String username, String password){  
		boolean result = true;
		String response = "";

		// Credentials are encoded twice because the whole inner request is the proxy's url value:
		// the proxy's decoding removes one layer and the inner request still receives encoded
		// values. For example, a space becomes %20 and then %2520.
		String url = GOAP+ "/VerifyUser.php" + "%3F" + "reg_username%3D"+Uri.encode(Uri.encode(username))+"%26reg_password%3D"+Uri.encode(Uri.encode(password))+"%26token%3D1%26format%3Djson";
		
		JSONObject replyJSON = null;
		
		try {
			// If the request throws, response stays "", the JSON parse below fails, and login
			// returns false.
			response = fetchSData(url, 60);
		} catch (TrickTVException e) {
			e.printStackTrace();
		}
		
		try {
			replyJSON = new JSONObject(response);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
				
		// Success needs a parsable reply that contains neither "Bad login" nor "error" anywhere;
		// the match is case-sensitive.
		if(replyJSON != null && !response.contains("Bad login") && !response.contains("error")){	
			token = replyJSON.optString("token");			
			// The full reply is kept as the unit list that fetchEngines and parseEngines later
			// read.
			engines = replyJSON;
			Settings.getInstance().isLoggedIn = true;			
		}
		else
		{
			Settings.getInstance().isLoggedIn = false;
			result = false;
		}
				    
			    
		return result;
		}
	
	public static boolean register(String username, String password, String email){
		// Only username, password and email are encoded here. Success means the reply text starts
		// with "OK".
		String reply = NetworkOperation.getString(MIOS1, MIOS2, MIOS3, MIOS4, "CreateUser.php?reg_username=" + Uri.encode(username) + "&reg_password=" + Uri.encode(password) + "&reg_email=" + Uri.encode(email));
		return reply != null && reply.startsWith("OK");
	}
	
	/**
	 * The url and pk parameters are not used; units come from the reply stored at login.
	 */
	public static Map<Integer, Engine> fetchEngines(Context context, String url, int pk){

		// With no stored login reply, an empty object is cached and parsed, which gives an empty
		// map.
		if (engines == null)
			engines = new JSONObject();

		DataCache.saveLocator(context, engines.toString());
		
		// The local map hides the static field of the same name, so the field is named through the
		// class.
		Map<Integer, Engine> engines = parseEngines(BackEnd.engines);
		
			return engines;
	}
	
	public static Map<Integer, Engine> parseEngines(JSONObject units){
		// LinkedHashMap keeps units in reply order, followed by accessories.
		Map<Integer, Engine> engines = new LinkedHashMap<Integer, Engine>(); 
		// In this branch unit data comes from the activity's stored stacks, not from the JSON.
		// parseEngine ignores its argument here and pops one stored device per call, so the loop
		// runs once per stored device.
		if(HomeTabsEngineActivity.getInstance().accessFrom()){
			for(int i = 0; i < HomeTabsEngineActivity.getInstance().getNumberOfDevices(); i++){
				JSONObject engine = null;
				Engine eng = parseEngine(engine);
				if (eng!=null)
					engines.put(eng.getSerialNumber(), eng);
			}
		}else{
			if(units != null){
				JSONArray unitsArray = units.optJSONArray("units");
				if (unitsArray != null){
					for(int i = 0, n = unitsArray.length(); i < n; i++){
						JSONObject unit = (JSONObject)unitsArray.opt(i);
						Engine engine = parseEngine(unit);
						if (engine!=null)
							engines.put(engine.getSerialNumber(), engine);
					}
				}
				// The reply key is spelled "accesories", and this lookup must match it exactly.
				JSONArray accessoriesArray = units.optJSONArray("accesories");
				if (accessoriesArray != null){
					for(int i = 0, n = accessoriesArray.length(); i < n; i++){
						JSONObject unit = (JSONObject)accessoriesArray.opt(i);
						Engine engine = parseEngine(unit);
						if (engine!=null){
							engine.setAccessories(true);
							// An accessory whose serial number clashes with a unit already in the
							// map is stored under serial + 1, so a unit 5 and an accessory 5 end
							// up under keys 5 and 6.
							if (engines.containsKey(engine.getSerialNumber()))
								engine.setSerialNumber(engine.getSerialNumber() + 1);
							engines.put(engine.getSerialNumber(), engine);
						}
					}
				}
			}
		}
		return engines;
	}
	 
    /**
     * Each unit parsed from JSON pushes one entry per matching field, with a placeholder text when
     * the value is empty. The getters below hand out these same stacks, not copies.
     */
    static Stack<String> ipAddress = new Stack<String>();
    static Stack<String> AccessPoint = new Stack<String>();
    static Stack<String> description = new Stack<String>();
    static Stack<String> fwdServer = new Stack<String>();
    static Stack<String> firmwareVersion = new Stack<String>();
    static Stack<String> model = new Stack<String>();
    static Stack<String> urls = new Stack<String>();
    static Stack<String> neticSubcategory= new Stack<String>();
    static Stack<String> neticCategory= new Stack<String>();
    static Stack<String> neticConnectionType= new Stack<String>();

   static Stack<String> localIpAddress = new Stack<String>();
   static Stack<String> neticFwdServer = new Stack<String>();
   
   /**
    * Each counter goes up once per unit parsed from JSON, and the reset methods set them back to
    * zero.
    */
   static int ipNumber = 0;
   static int apNumber = 0;
   static int fwdSnumber = 0;
   static int frmVnumber = 0;
   static int descNumber = 0;
   static int modelNumber= 0;
   static int urlsNumber = 0;
   static int categoryNumber= 0;
   static int subCategoryNumber= 0;
   static int connectionTypeNumber= 0;
   static int deviceNumber = 0;
   
   public static Stack<String> getNeticIp(){
	   return ipAddress;
   }
   public static Stack<String> getNeticAccessPoint(){
	   return AccessPoint;
   }
   public static Stack<String> getNeticDescription(){
	   return description;
   }
   public static Stack<String> getNeticFwdServer(){
	   return fwdServer;
   }
   public static Stack<String> getNeticFirmwareVersion(){
	   return firmwareVersion;
   }
   public static Stack<String> getNeticModel(){
	   return model;
   }
   public static Stack<String> getNeticUrls(){
	   return urls;
   }
   public static Stack<String> getNeticSubcCategory(){
	   return neticSubcategory;
   }
   public static Stack<String> getNeticCategory(){
	   return neticCategory;
   }   
   public static Stack<String> getNeticConnectionType(){
	   return neticConnectionType;
   }

   public static void resetNeticAccessPoint(){
	   apNumber = 0;
   }
   
   public static void resetNeticIpAddress(){
	   ipNumber =0;
   }
   
   public static void resetNeticFwdServer(){
	   fwdSnumber= 0;
   }
   
   public static void resetNeticFirmwareVersion(){
	   frmVnumber= 0;
   }
   public static void resetNeticDescription(){
	   descNumber= 0;         
   } 
   public static void resetNeticModel(){
	   modelNumber= 0;
   }
   public static void resetNeticUrls(){
	   urlsNumber = 0;
   }
   public static void resetNeticCategory(){
	   categoryNumber=0;
   }
   public static void resetNeticSubcategory(){
	   subCategoryNumber=0;
   }
   
   
   /**
    * Records the address of each unit that answered the local probe.
    */
   public static void setLocalIpAddress(String ipAddress){
	   localIpAddress.add(ipAddress);
   }
   
   public static Stack<String> getLocalIp(){
	   return localIpAddress;
   }
   
   public static void setFwdServer(String ipAddress){
	   neticFwdServer.add(ipAddress);
   }
   
   public static Stack<String> getFwdServer(){
	   return neticFwdServer;
   }
   
   
  /**
   * Also clears connectionTypeNumber and deviceNumber, which have no separate reset methods.
   */
  public static void resetArrayNumberOnLogout(){
	  ipNumber = 0;
	  apNumber = 0;
	  fwdSnumber = 0;
	  frmVnumber = 0;
	  descNumber = 0;
	  modelNumber= 0;
	  urlsNumber = 0;
	  categoryNumber= 0;
	  subCategoryNumber= 0;
	  connectionTypeNumber=0;
	  deviceNumber = 0;
  }

	
	/**
	 * Phone address from the latest parseEngine call, kept between calls.
	 */
	private static String ipPhoneAddress="";
	public static Engine parseEngine(JSONObject engine){
		Engine inEngine = new Engine();
		// Two sources: the JSON branch reads the unit object's keys, and the else branch pops one
		// stored device from the activity's stacks.
		if(!HomeTabsEngineActivity.getInstance().accessFrom()){
			Iterator<String> it = engine.keys();
			Map<String, String> settings = new HashMap<String, String>();
			try {	
				while(it.hasNext()){
					String key = it.next();
				
					// Keys are matched case-insensitively. Any key not matched below is kept in
					// the settings map; fetchCameraImage reads Port and RoutableIP from there.
					if("FirmwareVersion".equalsIgnoreCase(key)){
						inEngine.setFirmwareVersion("");
						if(engine.optString(key) != ""){
							firmwareVersion.add("");
						}
							firmwareVersion.add("");
					}else
					if("FWDServer".equalsIgnoreCase(key)){
						inEngine.setActiveServer(engine.optString(key));
						if(engine.optString(key) ==""){
							fwdServer.add("Forward server not available.");
						}else{
						fwdServer.add(engine.optString(key));
						}
						setFwdServer(engine.optString(key));
					}else
					if("InternalIP".equalsIgnoreCase(key)){						
						ipAddress.add(engine.optString(key));
						ipPhoneAddress = getLocalIpAddress(); 
						//check if local
							 if (ipPhoneAddress != null && engine.optString(key).split("\\.").length > 2) {							
								  String[] mobileAdd = ipPhoneAddress.split("\\.");
								  String[] networkAdd = engine.optString(key).split("\\.");		
								  String strNetworkAdd1 = networkAdd[0];
								  String strNetworkAdd2 = networkAdd[1];
								  String strNetworkAdd3 = networkAdd[2];
								  
								  String strMobileAdd1 = mobileAdd[0];
								  String strMobileAdd2 = mobileAdd[1];
								  String strMobileAdd3 = mobileAdd[2];
								  
								  if (strNetworkAdd1.equals(strMobileAdd1) && strNetworkAdd2.equals(strMobileAdd2) && strNetworkAdd3.equals(strMobileAdd3)){
								  String status = "";
									  try {
										status = fetchSData("http://" + engine.optString(key) + "/port_3480/data_request?id=lu_sdata");
									  } catch (TrickTVException e) {
										System.out.println("Error check if local: "+e.toString());
									  }									  
									// An empty or failed probe reply falls back to Remote even on
									// the same subnet, and the Engine gets an empty IP address.
									if (status == null || status == "") {
										//is local-not accessible
										inEngine.setIpAddress("");
										neticConnectionType.add("Remote");
										PollLoop.getInstance().SetConnectionType("Remote");
									} else {
										//is local-accessible
										inEngine.setIpAddress(engine.optString(key));
										PollLoop.getInstance().SetConnectionType("Local");
										  if(engine.optString(key) ==""){
											  setLocalIpAddress("");
										  }else{
											  setLocalIpAddress(engine.optString(key));									  
										  }
										neticConnectionType.add("Local");
									}
								} else { 
									//not local
									 inEngine.setIpAddress("");
									 neticConnectionType.add("Remote");
									 PollLoop.getInstance().SetConnectionType("Remote");
								}
							 } else{
								 inEngine.setIpAddress("");
								 neticConnectionType.add("Remote");
								 PollLoop.getInstance().SetConnectionType("Remote");
							 }
					
					}else
					if("Description".equalsIgnoreCase(key)){
						inEngine.setName(engine.optString(key));
						if(engine.optString(key) ==""){
							description.add("No name");
						}else{
							description.add(engine.optString(key));
						}
						
					}else
					if("PK_AccessPoint".equalsIgnoreCase(key)){
						// The access point number becomes the serial number, which is the key in
						// parseEngines' map.
						inEngine.setSerialNumber(engine.optInt(key));
						if(engine.optString(key) ==""){
							AccessPoint.add("Access point not available.");
						}else{
							AccessPoint.add(engine.optString(key));
						}						
					}else
					if("model".equalsIgnoreCase(key)){
						inEngine.setModel(engine.optString(key));
						if(engine.optString(key) ==""){
							model.add("Model not available.");
						}else{
							model.add(engine.optString(key));
						}
					}else
					if("users".equalsIgnoreCase(key)){
						JSONArray users = engine.optJSONArray(key);
						if (users != null){
							List<String> userList = new ArrayList<String>();
							for(int i = 0, n = users.length(); i < n; i++){
								Object object = users.opt(i);
								// Each user entry is stored as its toString text, whatever its
								// JSON type.
								userList.add(object.toString());
							}
							
							inEngine.setUsers(userList);
						}
					}else
					if("category".equalsIgnoreCase(key)){
						inEngine.setCategory(engine.optInt(key));
						neticCategory.add(""+engine.optInt(key));
					}else
					if("subcategory".equalsIgnoreCase(key)){
						inEngine.setSubCategory(engine.optInt(key));
						if(engine.optString(key) == ""){
							neticSubcategory.add("Subcategory not available.");
						}else{
							neticSubcategory.add(""+engine.optInt(key));
						}						
					}else
					if("streaming".equalsIgnoreCase(key)){
						inEngine.setStreaming(engine.optString(key));
					}else
					if("url".equalsIgnoreCase(key)){
						inEngine.setUrl(engine.optString(key));
						if(engine.optString(key) ==""){
							urls.add("Urls not available.");
						}else{
						urls.add(engine.optString(key));
						}
					}else
					if("units".equalsIgnoreCase(key)){
						JSONArray units = engine.optJSONArray(key);
						if (units != null){
							List<Integer> unitList = new ArrayList<Integer>();
							for(int i = 0, n = units.length(); i < n; i++){
								// Entries that are not JSON objects are skipped. An object without
								// serialNumber adds 0.
								JSONObject object = units.optJSONObject(i);
								if (object!=null){
									int serialNumber = object.optInt("serialNumber");
									unitList.add(serialNumber);
								}
							}
							
							inEngine.setUnits(unitList);
						}
					}else
					if("local_remote".equalsIgnoreCase(key)){
						// Both keys set the same field, so when a unit has both, the one reached
						// later in key iteration wins.
						inEngine.setRemote(engine.optInt(key));
					}else
					if("relay_remote".equalsIgnoreCase(key)){
						inEngine.setRemote(engine.optInt(key));
					}
					else{
					settings.put(key, engine.optString(key));
					}
				}
				// Reached only when the loop finishes; an exception inside skips these increments
				// but still returns the engine filled so far.
				ipNumber++;
				apNumber++;
				fwdSnumber++;
				frmVnumber++;
				descNumber++;
				modelNumber++;
				urlsNumber++;
				categoryNumber++;
				subCategoryNumber++;
				connectionTypeNumber++;
			} catch (Exception e) {				
				System.out.println("Error backEnd: "+e.toString());
			}

			inEngine.setSettings(settings);

		}else{	
			try {
				// Each call pops one entry from every stored stack, in a fixed order, so the
				// stacks must stay the same length or later devices get mixed fields.
				inEngine.setFirmwareVersion(HomeTabsEngineActivity.getInstance().getDBfrmVersion().pop());	
				inEngine.setActiveServer(HomeTabsEngineActivity.getInstance().getDBfwdServer().pop());									
				ipPhoneAddress = getLocalIpAddress();
				if(ipPhoneAddress != null) {							
					  String[] mobileAdd = ipPhoneAddress.split("\\.");
					  String networkAdd = "";
					  if(!HomeTabsEngineActivity.getInstance().getDBipAddress().isEmpty()){
						  // An empty stack gives "", which splits into fewer than three parts, so
						  // the IP address stays unset.
						  networkAdd = HomeTabsEngineActivity.getInstance().getDBipAddress().pop();
					  }
					  
					  if(networkAdd.split("\\.").length > 2){
						  String[] networkAdd1 = networkAdd.split("\\.");						  
						  String strNetworkAdd1 = networkAdd1[0];
					      String strNetworkAdd2 = networkAdd1[1];
					      String strNetworkAdd3 = networkAdd1[2];
						  
						  String strMobileAdd1 = mobileAdd[0];
						  String strMobileAdd2 = mobileAdd[1];
						  String strMobileAdd3 = mobileAdd[2];
						  
							 if(strNetworkAdd1.equals(strMobileAdd1) && strNetworkAdd2.equals(strMobileAdd2) && strNetworkAdd3.equals(strMobileAdd3)) {
					  String status = "";
						  try {
							status = fetchSData("http://"+networkAdd+"/port_3480/data_request?id=lu_sdata");
						  } catch (TrickTVException e) {
							System.out.println("Error check if local: "+e.toString());
						  }									  
						if (status == null || status == "") {
							//is local-not accessible
							inEngine.setIpAddress("");
							neticConnectionType.add("Remote");
						} else {
							//is local-accessible
							inEngine.setIpAddress(networkAdd);
							PollLoop.getInstance().SetConnectionType("Local");
							neticConnectionType.add("Local");
						}
					} else { 
						//not local
						 inEngine.setIpAddress("");
						 neticConnectionType.add("Remote");
					}
					  }							
				} else{
					// Without a phone address the stored IP is still popped, which keeps this
					// stack aligned with the others.
					HomeTabsEngineActivity.getInstance().getDBipAddress().pop();
					inEngine.setIpAddress("");
				 }

				inEngine.setName(HomeTabsEngineActivity.getInstance().getDBdescription().pop());				
				// A non-numeric access point throws here; the catch below logs it and returns the
				// engine with only the earlier fields set.
				inEngine.setSerialNumber(Integer.parseInt(HomeTabsEngineActivity.getInstance().getDBaccessPoints().pop()));
				inEngine.setModel(HomeTabsEngineActivity.getInstance().getDBmodel().pop());
				
				// Wraps to 0 after the last stored device, so the next pass starts counting again.
				deviceNumber++;
				if(deviceNumber >= HomeTabsEngineActivity.getInstance().getNumberOfDevices()){
					deviceNumber=0;
				}
				
			} catch (Exception e) {				
				System.out.println("ERROR Local parsing: "+e.toString());
			}
		}
		return inEngine;
	}
	
	public static JSONObject fetchJSONData(String url){
		return NetworkOperation.tryToGetJSON(url);
	}
	
	public static void abort(){
		NetworkOperation.abortCurrentConnection();
	}
	
	public static String getURLSuffix(Engine engine){
		String urlSuffix = "";
		// Remote requests carry encoded username, password and serial number as path segments.
		// Local requests need no suffix.
		if(!engine.canConnectLocally()){	
			Settings settings = Settings.getInstance();
			urlSuffix = Uri.encode(settings.getUsername())+"/"+Uri.encode(settings.getPassword())+"/"+engine.getSerialNumber();
		}
		return urlSuffix;
	}
	
	public static boolean renameScene(Engine engine, int sceneID, String newname, int room){
		// The new name is put into the query without encoding.
		return sendAction(engine, "lu_scene", "rename", "scene=" + sceneID + "&name=" + newname + "&room=" + room);
	}
	
	public static boolean deleteScene(Engine engine, int sceneID){
		return sendAction(engine, "lu_scene", "delete", "scene=" + sceneID);
	}
	
	public static boolean record(Engine engine, int sceneID){
		return sendAction(engine, "lu_scene", "record", "scene=" + sceneID);
	}

	
	/**
	 * Returns null when the reply is missing or not a JSON object; the parse error is swallowed.
	 */
	public static JSONObject getDataAsJson(Engine engine, String arguments){
		String result = getData(engine, arguments);
		JSONObject jsonData = null;
		try{
			jsonData = new JSONObject(result);
		}catch (Exception ex){
		}
		return jsonData;
	}
	
	public static JSONObject getDataAsJsonFromUrl(String arguments){
		String result = getDataFromUrl(arguments);
		JSONObject jsonData = null;
		try{
			jsonData = new JSONObject(result);
		}catch (Exception ex){
		}
		return jsonData;
	}
	
	public static String getData(Engine engine, String arguments){
		String urlSuffix = getURLSuffix(engine);
		String subURL = urlSuffix + "/data_request";
		if (arguments != null)
			subURL += "?" + arguments;
		// Combines getAddress and the suffix, so one Engine chooses between a direct and a
		// forwarded request.
		String result = NetworkOperation.tryToGetString(getAddress(engine) + "/" + subURL);
		return result;
	}
	
	public static String getDataFromUrl(String arguments){
		String result = NetworkOperation.tryToGetString(arguments);
		return result;
	}
	
	/**
	 * Builds the camera image URL without fetching it.
	 */
	public static String getCameraImage(Engine engine, int cameraID) {
		String urlSuffix = getURLSuffix(engine);
		String subURL = urlSuffix + "/data_request?id=cam_image&Device_Num=" + cameraID;
		String url = getAddress(engine) + "/" + subURL;
		return url;
	}
	
	public static Bitmap fetchCameraImage(Engine camera, String resourceURL) {

		Bitmap image = null;

		// The direct address is tried only when the Settings flag isLastWifi is set. The Port
		// setting is added only when it is non-empty.
		if (!Utils.isEmpty(camera.getIpAddress()) && Settings.getInstance().isLastWifi()) {
			String url = "http://" + camera.getIpAddress();
			if (camera.getSettings().containsKey("Port")) {
				String port = camera.getSettings().get("Port");
				if (!Utils.isEmpty(port))
					url += ":" + port;
			}
			url += "/" + resourceURL;
			image = fetchBitmap(url);
		}

		// Falls back to RoutableIP and RoutablePort from the unit's settings when the direct
		// attempt was skipped or gave no image.
		if (image == null && camera.getSettings().containsKey("RoutableIP")
				&& !Utils.isEmpty(camera.getSettings().get("RoutableIP"))) {

			String url = "http://" + camera.getSettings().get("RoutableIP");
			if (camera.getSettings().containsKey("RoutablePort")) {
				String port = camera.getSettings().get("RoutablePort");
				if (!Utils.isEmpty(port))
					url += ":" + port;
			}

			url += "/" + resourceURL;
			image = fetchBitmap(url);
		}

		return image;
	}

	public static Bitmap fetchBitmap(String url) {

		Bitmap image = null;
		byte[] bytes = NetworkOperation.tryToGetBytesOnlyOnce(url);
		if (bytes != null)
			image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		return image;
	}
	
	public static JSONObject sendActionForJSONResult(Engine engine, String id, String action, String arguments){
		String urlSuffix = getURLSuffix(engine);
		String subURL = urlSuffix + "/data_request?id=" + id + "&action=" + action;
		if (arguments != null)
			subURL += "&" + arguments;
		return NetworkOperation.tryToGetJSON(getAddress(engine) + "/" + subURL);
	}
	
	public static Boolean sendServiceAction(Engine engine, String id, String serviceId, String action, String arguments) {
		String urlSuffix = getURLSuffix(engine);
		String subURL = urlSuffix + "/data_request?id=" + id + "&serviceId=" + serviceId + "&action=" + action + "&output_format=json";
		if (arguments != null)
			subURL += "&" + arguments;
		JSONObject result = NetworkOperation.tryToGetJSON(getAddress(engine) + "/" + subURL);
		// Only the first key of the reply is checked; success needs its object to have an "OK"
		// field equal to "OK", e.g. {"x":{"OK":"OK"}}.
		if (result != null){
			Iterator<String> keys = result.keys();
			if (keys.hasNext()){
				String key = keys.next();
				JSONObject object = result.optJSONObject(key);
				if (object !=null){
					String ok = object.optString("OK");
					if ("OK".equalsIgnoreCase(ok))
						return true;
				}
			}
		}
		return false;
	}
	
	public static boolean sendAction(Engine engine, String id, String action, String arguments){
		String urlSuffix = getURLSuffix(engine);
		String subURL = urlSuffix + "/data_request?id=" + id + "&action=" + action;
		if (arguments != null)
			subURL += "&" + arguments;
		String result = NetworkOperation.tryToGetString(getAddress(engine) + "/" + subURL);
		// Success only when the whole reply text is "OK", ignoring case.
		return "OK".equalsIgnoreCase(result);
	}
	
	public static String sendServiceActionWithResponse(Engine engine, String id, String serviceId, String action, String arguments) {
		String urlSuffix = "";
		String subURL = "";
		String response = "";
				
		// The unit is addressed directly only while fewer than 3 requests have gone unanswered and
		// the poll loop is marked Local; otherwise the request goes through the forward server
		// with the session token.
		if( (numberOfFailures<3) && (PollLoop.getInstance().GetConnectionType() == "Local")){
			urlSuffix = "http://"+engine.getIpAddress()+"/port_3480/data_request?id=";
			
		}else{
			urlSuffix = "https://"+ engine.getActiveServer()+"/proxy-ui5.php?token="+token+"&PK_AccessPoint="+engine.getSerialNumber()+"&_location=port_3480/data_request&id=";
		}
		
		subURL = urlSuffix + id + "&serviceId=" + serviceId + "&action=" + action + "&output_format=json";
		
		if (arguments != null)
			subURL += "&" + arguments;
		String result = null;
		
		try{		
			result = NetworkOperation.get(subURL);
		}catch(Exception e){
		}
		
		// the request URL may carry the session token, so only the action is logged
		System.out.println("HTTP Requests: "+id+" "+serviceId+" "+action);
		
		if (result == null){
			// Each unanswered request counts toward the limit of 3 checked above.
			numberOfFailures++;
			response = "ERROR: The unit did not answer.";
		}else{
			try {
				JSONObject jsonresult = new JSONObject(result);
				
				if (jsonresult != null){
					Iterator<String> keys = jsonresult.keys();
					if (keys.hasNext()){
						String key = keys.next();
						JSONObject object = jsonresult.optJSONObject(key);
						// "OK" is returned only when the first key's object reports OK. Any other
						// JSON reply is returned raw, and an empty JSON object leaves the response
						// as "".
						if (object != null && "OK".equalsIgnoreCase(object.optString("OK"))){
							response = "OK";
						}else{
							response = "" + result;
						}
					}
				}
			}catch (Exception e) {					
					// A reply that is not JSON is returned unchanged.
					response = result;
					return response;
			}
		}
		return response;
				
	}
	
	public static String getAddress(Engine engine){
		String address;
		// Local units are reached on port 3480 over HTTP; all others over HTTPS through their
		// forward server.
		if(engine.canConnectLocally())
			address = "http://" + engine.getIpAddress() + ":3480";
		else
			address = "https://" + engine.getActiveServer();
		return address;
	}

	public static String fetchSData(String url) throws TrickTVException{
		// Passes 0 as the total timeout; NetworkOperation decides what 0 means.
		return NetworkOperation.sendRequest(url, 0);
	}
	
	public static String fetchSData(String url, Integer totalTimeout) throws TrickTVException{
		return NetworkOperation.sendRequest(url, totalTimeout);
	}
	
	public static String fetchURL(String url){
		return NetworkOperation.tryToGetString(url);
	}
	
	public static Bitmap getTVBitmap(Context context, String remoteType, String image){
		String path = TV.getRemoteImagePath(remoteType, image);
		byte[] data = NetworkOperation.getBytes(DOWNLOAD1, DOWNLOAD2, path);
		Bitmap bitmap = null;
		// An empty download is treated like a failed one and is not cached.
		if (data != null && data.length != 0){
			// Raw bytes are cached before decoding, so a file that fails to decode is still
			// stored.
			DataCache.saveTVBackground(context, path, data);
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		return bitmap;
	}

	public static TV getTV(Context context, String remoteType){
		TV tv = null;
		String path = TV.getRemoteJSONPath(remoteType);
		JSONObject result = NetworkOperation.getJSON(DOWNLOAD1, DOWNLOAD2, null, null, path);
		if (result != null){
			// The JSON is cached before parsing.
			DataCache.saveTV(context, path, result.toString());
			tv = parseTV(result);
		}
		return tv;
	}
	
	public static TV parseTV(JSONObject jsonObject){
		TV tv = new TV();
		
		// Missing sizes and coordinates become 0 through optInt.
		tv.width = jsonObject.optInt("width");
		tv.height = jsonObject.optInt("height");
		
		// Tabs are keyed by name in their JSON order. A repeated name replaces the earlier tab but
		// keeps its original position.
		Map<String, TVTab> tabs = new LinkedHashMap<String, TV.TVTab>();
		JSONArray jsonTabs = jsonObject.optJSONArray("tabs");
		if (jsonTabs != null){
			int tabCount = jsonTabs.length();
			for(int x = 0; x < tabCount; x++){
				TVTab tab = new TVTab();
				JSONObject jsonTab = jsonTabs.optJSONObject(x);
				tab.name = jsonTab.optString("name");
				tab.background = jsonTab.optString("background");
				List<TVButton> buttons = new ArrayList<TV.TVButton>();
				JSONArray jsonButtons = jsonTab.optJSONArray("buttons");
				if (jsonButtons != null){
					for(int i = 0, n = jsonButtons.length(); i < n; i++){
						JSONObject jsonButton = jsonButtons.optJSONObject(i);
						TVButton button = new TVButton();
						button.name = jsonButton.optString("name");
						button.code = jsonButton.optString("code");
						button.h = jsonButton.optInt("h");
						button.w = jsonButton.optInt("w");
						button.x = jsonButton.optInt("x");
						button.y = jsonButton.optInt("y");
						buttons.add(button);
					}
				}
				tab.buttons = buttons;
				tabs.put(tab.name, tab);
			}
		}
		
		tv.tabs = tabs;
		
		return tv;
	}
	
	
	static int ping(String url) {

	    int count = 0;
	    try {
	        // Sends one echo request and reads the whole command output.
	        Process process = Runtime.getRuntime().exec(new String[] {"/system/bin/ping", "-c", "1", url});
	        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        int i;
	        char[] buffer = new char[4096];
	        StringBuffer output = new StringBuffer();
	        while ((i = reader.read(buffer)) > 0)
	            output.append(buffer, 0, i);
	        reader.close();

	        String str = output.toString();

	        // Takes the number before "received" in the summary: "1 packets transmitted, 1
	        // received, ..." splits at commas into " 1 received", and splitting that at spaces
	        // gives "1". Only IOException is caught here.
	        String[] site_ip = str.split(",");
	        String ip_pre =  site_ip[1];
	        String[] ip = ip_pre.split(" ");
	        String first_ip = ip[1];

	        count = Integer.parseInt(first_ip);
	    } catch (IOException e) {
	        e.printStackTrace();
	    }

	    return count;
	}
	
	
	/**
	 * Get the IP address from the Wifi IP
	 * @param c	Context
	 * @return IP Address
	 */
	
    public static String GetPhoneIpAddress(Context c){
            // Get a handle to the Wifi
            final WifiManager wifiMgr = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            // Get our IP address
            final int ip = wifiInfo.getIpAddress();
            // Converts the integer Wi-Fi address into dotted form.
            final String ipAddress = Formatter.formatIpAddress(ip);


            return ipAddress;
            }  
    
    //Get local IP of mobile device
    public static String getLocalIpAddress(){
    	try{
        	// Returns the first non-loopback IPv4 address on an interface whose display name
        	// contains wlan0 or eth0. Returns null when none exists or the interface list cannot
        	// be read.
        	for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();){
        		NetworkInterface intf = en.nextElement();
        		for(Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();){
        			InetAddress inetAddress = enumIpAddr.nextElement();
        			if (!inetAddress.isLoopbackAddress() && !inetAddress.toString().contains(":") && inetAddress instanceof Inet4Address){
        				if(intf.getDisplayName().contains("wlan0") || intf.getDisplayName().contains("eth0")){
        					return inetAddress.getHostAddress().toString();
        				}
        			}
        		}
        	}
        }catch (SocketException ex){
        	
        }
        return null;
      }


}
