/*
 * Builds and runs the remote-control screen for one TV. The TV is either a device polled through
 * PollLoop (TV_TYPE_MIOS) or an engine from HomeTabsEngineActivity. renderTV inflates a TabHost
 * into a container and initTV wires its header. loadTV then gets the remote layout from DataCache,
 * or from BackEnd on a background task when the cache is empty, and initTVTabs adds one tab per
 * TV.TVTab, each built lazily by tabContentFactory. Button events from each TVTabView go one of
 * two ways: TV_TYPE_MIOS sends IR actions through BackEnd, and other types write codes to
 * tvSocket, which authenticate opens first. A static field keeps only the most recently rendered
 * controller subscribed to device changes.
 */
package com.zenroza.mobile.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zenroza.android.R;
import com.zenroza.mobile.HomeTabsEngineActivity;
import com.zenroza.mobile.MainActivity;
import com.zenroza.mobile.TLog;
import com.zenroza.mobile.TVActivity;
import com.zenroza.mobile.TVSetupActivity;
import com.zenroza.mobile.Utils;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.DataCache;
import com.zenroza.mobile.backend.DeviceChangedListener;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.backend.TVBackEnd;
import com.zenroza.mobile.model.Device;
import com.zenroza.mobile.model.Engine;
import com.zenroza.mobile.model.TV;
import com.zenroza.mobile.setting.Settings;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one TV. The constructor fills exactly one of tvDevice and tvEngine, and the
 * view fields stay null until renderTV has run initTV.
 */
public class TVViewController {

	private static final String TAG = "TVViewController";

	private Context context;
	private int tvId;
	private int tvType;
	/**
	 * Holds the first five characters of the remote authentication reply, which are sent back as
	 * the prefix of the auth string.
	 */
	private String remoteProtocalVersion;

	private TV tv;
	private Device tvDevice;
	// engine can be TV
	private Engine tvEngine;

	/**
	 * Trimmed codeset names from the device's "codesets" setting. The list is filled only when
	 * that setting has at least two entries, and currentCodesetPosition indexes it starting at 1.
	 */
	private List<String> codesets;
	private ProgressBar loadingBar;
	private TextView textNameView;
	private Button buttonCodeset;
	private ImageButton buttonShowMenu;
	private TabHost tabHost;

	/**
	 * Set only by the tab-change listener. That listener is attached after the initial
	 * setCurrentTab calls, so this stays null until the user switches tabs.
	 */
	private TV.TVTab activeTab;

	/**
	 * Opened by authenticate on a background thread and stays null if the connection failed.
	 * Button codes and the remote handshake both write to this socket.
	 */
	private Socket tvSocket;

	/**
	 * Codeset position starting at 1. It is 0 when the saved codeset is not in the list, because
	 * indexOf returns -1.
	 */
	private int currentCodesetPosition;

	private ViewGroup tvHeader;

	/**
	 * Every TVTabView shares this listener. It routes by the tvType given to the constructor.
	 */
	private TVTabView.TVButtonEventListener tvButtonEventListener = new TVTabView.TVButtonEventListener() {

		@Override
		public void onButtonEvent(TVTabView tvTabView, TVTabView.TVButtonEvent event) {
			if (tvType == TV.TV_TYPE_MIOS) {
				processButtonEventForMiosTV(tvTabView, event);
			} else {
				processButtonEventForSamsungTV(tvTabView, event);
			}

		}

	};
	private Map<String, TVTabView> tabViews = new HashMap<String, TVTabView>();

	/**
	 * Called by TabHost the first time a tab is shown. The tag is the tab name, which initTVTabs
	 * also uses as the key into tv.tabs. Each call builds a new TVTabView and wires it to the
	 * shared loading listener so the header progress bar reflects its background loads.
	 */
	private TabHost.TabContentFactory tabContentFactory = new TabHost.TabContentFactory() {

		@Override
		public View createTabContent(String tag) {
			Log.e(TAG, "createTabContent tag=" + tag);
			getLayoutInflater().inflate(R.layout.tv, null);
			TVTabView tvTabView = new TVTabView(context);
			tvTabView.setBackgroundLoadingListener(backgroundLoadingListener);
			loadTvTab(tv.tabs.get(tag), tvTabView);

			return tvTabView;
		}

	};

	/**
	 * Changes the progress bar only when its state differs. The null check covers loads that
	 * finish before initTV has looked up loadingBar.
	 */
	private TVTabView.BackgroundLoadingListener backgroundLoadingListener = new TVTabView.BackgroundLoadingListener() {

		@Override
		public void onLoadStart() {
			if (loadingBar != null && loadingBar.getVisibility() == View.GONE) {
				loadingBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onLoadEnd() {
			if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
				loadingBar.setVisibility(View.GONE);
			}
		}
	};

	// the listener of the TV shown in the 'Current TV' container, which shows one TV at a time
	private static DeviceChangedListener shownDeviceChangedListener;

	/**
	 * deviceChanged may arrive off the UI thread, so the name refresh is posted to the UI thread
	 * of TVActivity's parent. Any exception there is printed instead of being passed back to the
	 * caller.
	 */
	private DeviceChangedListener deviceChangedListener = new DeviceChangedListener() {
		private Runnable updateDeviceTask = new Runnable() {
			public void run() {
				updateDeviceName();
			}
		};
		@Override
		public void deviceChanged() {
			try {			
				TVActivity.getInstance().getParent().runOnUiThread(updateDeviceTask);
			}catch(Exception e){
				e.printStackTrace();
			}
		}

	};

	/**
	 * Looks up the TV by id in the device map for TV_TYPE_MIOS, otherwise in the engine map. Later
	 * code uses tvDevice != null to tell which path is active.
	 */
	public TVViewController(Context context, int tvId, int tvType) {
		this.context = context;
		this.tvId = tvId;
		this.tvType = tvType;

		if (tvType == TV.TV_TYPE_MIOS) {
			// device
			tvDevice = PollLoop.getInstance().getDevices().get(tvId);
		} else {
			// engine
			tvEngine = HomeTabsEngineActivity.getInstance().getEngines()
					.get(tvId);
		}

	}

	/**
	 * Render TV as a tab
	 * 
	 * @param currentTVContainner
	 */
	public void renderTV(ViewGroup currentTVContainner) {
		// Only one TV is shown at a time, so any earlier tab host in the container is dropped.
		currentTVContainner.removeAllViews();
		// the TV shown before is gone: its controller no longer follows the devices
		PollLoop.getInstance().removeDeviceChangedListener(shownDeviceChangedListener);
		// Remembers this controller's listener so the next renderTV call can unsubscribe it.
		shownDeviceChangedListener = deviceChangedListener;
		tabHost = (TabHost) getLayoutInflater().inflate(R.layout.tv_tab, null);
		// An inflated TabHost must have setup() called before tabs can be added to it.
		tabHost.setup();

		tvHeader = (ViewGroup) tabHost.findViewById(R.id.tv_header);

		currentTVContainner.addView(tabHost);
		initTV();
	}

	private void initTV() {
		// Only device-backed TVs get the setup and codeset buttons and the device-change
		// subscription.
		if (tvDevice != null) {
			initMiosTV(tvHeader);
		}

		// Set header width to the full display width
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Uses the display width, so the header spans the whole screen whatever its parent's
		// width.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				display.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
		tvHeader.setLayoutParams(layoutParams);

		loadingBar = (ProgressBar) tvHeader
				.findViewById(R.id.progress_loading);
		textNameView = (TextView) tvHeader.findViewById(R.id.text_tv_name);
    	buttonCodeset = (Button) tvHeader.findViewById(R.id.button_codeset);
		buttonShowMenu = (ImageButton) tvHeader.findViewById(R.id.button_showmenu);
    	buttonShowMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				moveTopTabs();
			}
		});

		// Must run after textNameView is looked up above.
		updateDeviceName();

		loadTV();
	}

	/**
	 * The remote key comes from the device's "remote" setting or from the engine's remote number,
	 * and TV.getRemoteJSONPath turns it into a cache path. A cache hit is parsed synchronously.
	 * Invalid cached JSON is only logged, which leaves the tab host empty. Non-MIOS TVs
	 * authenticate only after their tabs exist.
	 */
	private void loadTV() {
		// get cached data
		String remote = null;
		if (tvType == TV.TV_TYPE_MIOS) {
			remote = tvDevice.settings.get("remote");
		} else {
			remote = "" + tvEngine.getRemote();
		}
		String file = TV.getRemoteJSONPath(remote);
		Log.e("Cache for: ", file + "");
		String data = DataCache.readTV(context, file);
		if (Utils.isEmpty(data)) {
			Log.e("TV", "TV from network");
			loadTVFromNetwork(remote);
		} else {
			Log.e("TV", "TV is cache");
			JSONObject json;
			try {
				json = new JSONObject(data);
				this.tv = BackEnd.parseTV(json);
				initTVTabs();

				if (tvType != TV.TV_TYPE_MIOS) {
					authenticate();
				}
			} catch (JSONException e) {
				TLog.e("Invalid TV JSON data from cache", e);
			}
		}

	}

	/**
	 * Shows a cancelable loading dialog while BackEnd fetches the remote. A null result sends the
	 * user back to the first tab of TVActivity.
	 */
	private void loadTVFromNetwork(final String remote) {
		AsyncTask<Void, Void, TV> task = new AsyncTask<Void, Void, TV>() {
			Dialog dialog = null;

			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(context, "", context
						.getResources().getString(R.string.loading),// Loading...
						true, true);
			}

			@Override
			protected TV doInBackground(Void... params) {
				// get remote
				return BackEnd.getTV(context, remote);
			}

			@Override
			protected void onPostExecute(TV tv) {
				if (dialog != null) {
					dialog.dismiss();
				}
				if (tv != null) {
					TVViewController.this.tv = tv;
					initTVTabs();

					if (tvType != TV.TV_TYPE_MIOS) {
						authenticate();
					}
				} else {
					// no remote available: back to the list of TVs
					TVActivity.getInstance().getTabHost().setCurrentTab(0);
				}
			}

		};
		task.execute();
	}

	/**
	 * Tab id and label are both the tab's name, and tab order follows the iteration order of
	 * tv.tabs.
	 */
	private void initTVTabs() {
		// init top tabs
		Iterator<TV.TVTab> itor = tv.tabs.values().iterator();
		TV.TVTab panel = null;
		String tabId = null;
		String tabName = null;
		while (itor.hasNext()) {
			panel = itor.next();
			tabId = panel.name;
			tabName = panel.name;
			tabHost.addTab(tabHost.newTabSpec(tabId)
					.setIndicator(createTabIndicator(tabName))
					.setContent(tabContentFactory));
		}

		//
		//Force Tabhost have perfect view
		//
		tabHost.setCurrentTab(3);
		tabHost.setCurrentTab(2);
		tabHost.setCurrentTab(1);
	    tabHost.setCurrentTab(0);
		
	    // Attached after the initial tab switching, so those switches do not set activeTab.
	    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				activeTab = tv.tabs.get(tabId);
			}
		});

	    // Switches the outer TVActivity tab host to its second tab once the remote is ready.
	    TVActivity.getInstance().getTabHost().setCurrentTab(1);
	    
		//Come back default
    	moveTopTabs();
   	    // moveTopTabs toggles the tab widgets and picks an icon. This line then sets the "down"
   	    // icon whichever way the toggle went.
   	    buttonShowMenu.setImageResource(R.drawable.down);
	}

	/**
	 * Gives the tab view the device or the engine according to tvType. The listener is attached
	 * after the data.
	 */
	private void loadTvTab(final TV.TVTab tab, final TVTabView tvTabView) {
		if (tvType == TV.TV_TYPE_MIOS) {
			tvTabView.setData(tvDevice, tv, tab);
		} else {
			tvTabView.setData(tvEngine, tv, tab);
		}

		tvTabView.setListener(tvButtonEventListener);
	}

	/**
	 * Example: "codesets" = "a, b, c" with "codeset" = "b" makes the list [a, b, c], shows " 2 "
	 * on the button and sets currentCodesetPosition to 2. An empty or single-entry setting splits
	 * into fewer than two items, so the button is hidden.
	 */
	void initMiosTV(View tvHeader) {

		codesets = new ArrayList<String>();

		// init setup button

		Button buttonSetup = (Button) tvHeader.findViewById(R.id.button_setup);
		buttonSetup.setVisibility(View.VISIBLE);
		buttonSetup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 // Passes the TV and tab to TVSetupActivity through its static fields before
				 // starting it, with the device id as an intent extra.
				 TVSetupActivity.tv = tv;
				 if (activeTab == null && tv != null) {	// with no remote loaded, rename and delete still serve
					 activeTab = tv.tabs.values().iterator().next();
				 }
				 TVSetupActivity.tab = activeTab;
				 Intent intent = new Intent(context, TVSetupActivity.class);
				intent.putExtra("com.tricktv.android.DEVICE_ID",tvId);
				context.startActivity(intent);
			}
		});

		// init codeset button
    	Button buttonCodeset = (Button) tvHeader.findViewById(R.id.button_codeset);
		// This local string shadows the codesets field; this.codesets receives the trimmed items
		// below.
		String codesets = "";
		if (tvDevice.settings.containsKey("codesets")) {
			codesets = tvDevice.settings.get("codesets");
		}

		String[] codesetItems = codesets.split("\\,");
		if (codesetItems.length < 2) {
			// codeset can only be displayed with more than 1 codesets;
			buttonCodeset.setVisibility(View.GONE);
		} else {
			for (String code : codesetItems) {
				this.codesets.add(code.trim());
			}
			buttonCodeset.setVisibility(View.VISIBLE);

			List<String> codesetList = new ArrayList<String>();
			for (String codeset : codesetItems) {
				codesetList.add(codeset.trim());
			}

			String codeset = "";
			if (tvDevice.settings.containsKey("codeset")) {
				codeset = tvDevice.settings.get("codeset");
			}

			// A saved codeset missing from the list gives 0, so the first press of the button
			// moves to 1.
			currentCodesetPosition = this.codesets.indexOf(codeset) + 1;
			buttonCodeset.setText(" " + currentCodesetPosition + " "); 

			buttonCodeset.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					processCodeset();
				}
			});

		}

		// register event listener for device changes
		// to refresh the displayed device name
		PollLoop.getInstance().addDeviceChangedListener(deviceChangedListener);

	}

	/**
	 * Cycles through codesets 1 to size. With 3 codesets, position 3 becomes 4, which wraps to 1.
	 * The choice is stored in the device's settings first, so later IR actions read it, and is
	 * then sent as a "variableset" action in the background. The action's result only hides the
	 * progress bar.
	 */
	protected void processCodeset() {
		// increase current codeset position
		currentCodesetPosition++;
		if (currentCodesetPosition > codesets.size()) {
			currentCodesetPosition = 1;
		}

		buttonCodeset.setText(" " + currentCodesetPosition + " ");
		tvDevice.settings.put("codeset",
				codesets.get(currentCodesetPosition - 1));

		// send codeset to mios
		final String codeset = codesets.get(currentCodesetPosition - 1);
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				loadingBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// The codeset value is concatenated into the query as it stands.
				String args = "DeviceNum="
						+ tvDevice.id
						+ "&serviceId=urn:micasaverde-com:serviceId:IrDevice1&Variable=Codeset&Value="
						+ codeset;
				return BackEnd.sendAction(PollLoop.getInstance().GetEngine(),
						"variableset", "",
						args);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				loadingBar.setVisibility(View.GONE);
			}

		};

		task.execute();
	}

	/**
	 * Only UP events send a code on this path. DOWN events are ignored.
	 */
	protected void processButtonEventForSamsungTV(TVTabView tvTabView,
			TVTabView.TVButtonEvent event) {
		if (event.eventType == TVTabView.TVButtonEvent.UP) {
			processSamsungTVButton(tvTabView, event.button);
		}
	}

	/**
	 * Writes the button's code to tvSocket in the background. The reply is only logged, and
	 * nothing happens on the UI afterwards.
	 */
	private void processSamsungTVButton(final TVTabView tvTabView,
			final TV.TVButton button) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(Void... params) {
				String commandResult = TVBackEnd.sendCommand(tvSocket,
						button.code, tvType);
				TLog.e("Command result: " + commandResult);
				return commandResult;
			}

			@Override
			protected void onPostExecute(String result) {
			}

		};

		task.execute();

	}

	/**
	 * Sends "button_down" or "button_up" with the device id, the button code and the current
	 * codeset from the device's settings. Only DOWN results change the UI: the button's error mark
	 * is cleared before sending, then set on failure or cleared on success.
	 */
	protected void processButtonEventForMiosTV(final TVTabView tvTabView,
			final TVTabView.TVButtonEvent event) {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				loadingBar.setVisibility(View.VISIBLE);
				if (event.eventType == TVTabView.TVButtonEvent.DOWN) {
					Log.e("Button pressed", "DOWN");
					tvTabView.unmarkErrorButton(event.button);
				}
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				String command = event.eventType == TVTabView.TVButtonEvent.DOWN ? "button_down"
						: "button_up";
		

				String deviceID = tvDevice.id + "";
				String code = event.button.code;
				TLog.e("Code: " + code);

				String codeset = "";
				if (tvDevice.settings.containsKey("codeset")) {
					codeset = tvDevice.settings.get("codeset");
				}

				return BackEnd
						.sendAction(PollLoop.getInstance().GetEngine(), "ir",
								command, "device=" + deviceID + "&code=" + code
										+ "&codeset=" + codeset);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				loadingBar.setVisibility(View.GONE);
				if (event.eventType == TVTabView.TVButtonEvent.DOWN) {

					Log.e("Button pressed", "Down, result " + result);
					if (!result) {

						if (!tvTabView.isErrorButton(event.button)) {
							Log.e("Button pressed", " response is error");
							tvTabView.markErrorButton(event.button);
						}
					} else {

						if (tvTabView.isErrorButton(event.button)) {
							tvTabView.unmarkErrorButton(event.button);
						}
					}
				}
			}
		};
		task.execute();
	}

	/**
	 * Inflates a fresh indicator view on each call; the text shown is the tab name.
	 */
	private View createTabIndicator(String text) {
		View view = getLayoutInflater().inflate(R.layout.toptab_indicator, null);
		TextView textView = (TextView) view.findViewById(R.id.textTopTab);
		textView.setText(text);

		return view;
	}

	/**
	 * Fetches the inflater service from the context on every call instead of caching it.
	 */
	private LayoutInflater getLayoutInflater() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		return inflater;
	}

	/* authentication procedure to talk to Samsung HTC TV */
	private void authenticate() {
		// Connects to the engine's IP address, or to a fallback host and port when the address is
		// empty. An empty result means either no socket or no reply. tvSocket is assigned in
		// doInBackground and read later by the result handlers and button commands.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			Dialog dialog = null;

			@Override
			protected void onPreExecute() {
				dialog = ProgressDialog.show(context, "", context
						.getResources().getString(R.string.loading), true, true);
			}

			@Override
			protected String doInBackground(Void... params) {
				String host = tvEngine.getIpAddress();
				int port = 55000;
				if (Utils.isEmpty(host)) {
					// use server
					host = "cr1.mios.com";
					port = 21;
				}

				String authResult = null;
				TLog.d("Connecting to '" + host + ":" + port + "'...");
				tvSocket = TVBackEnd.openSocket(host, port);
				if (tvSocket != null) {
					TLog.d("Connected successfully to '" + host + ":" + port
							+ "'");
					TLog.d("Authenticating with server '" + host + "' on port "
							+ port + "...");
					authResult = TVBackEnd.authenticate(tvSocket, tvType);
				} else {
					TLog.d("Unable to connect to '" + host + ":" + port + "'");
				}

				return authResult;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				dialog.dismiss();
				if (Utils.isEmpty(result)) {
					reportAuthFailed();
				} else if (tvType == TV.TV_TYPE_SAMSUNG_LOCAL) {
					processLocalAuthResult(result);
				} else if (tvType == TV.TV_TYPE_SAMSUNG_REMOTE) {
					processRemoteAuthResult(result);
				}

			}
		};

		task.execute();
	}

	/**
	 * Failure is only logged. The screen stays usable and the user gets no message.
	 */
	private void reportAuthFailed() {
		TLog.e("Authentication failed");
	}

	// process the local IP Autehntication result
	protected void processLocalAuthResult(String result) {
		// Success needs no further step, because the socket opened in authenticate is already in
		// place.
		TLog.e("Result: " + result);
		// we should receive a 0400640001 as a positive result
		// anything else is a fail condition
		if (result == null || (!result.endsWith("0400640001"))) {
			reportAuthFailed();
		}

	}

	// process remote authentication result
	protected void processRemoteAuthResult(String result) {
		// Example: reply "ABCDE12345" gives version "ABCDE" and random "12345". At least six
		// characters are required so the random part is never empty. The auth string is the
		// version, "A", the accessory serial as 8 hex digits, the socket's local IP in hex, and
		// the first 16 hex digits of MD5(hwKey + random).
		if (result.length() < 6) {
			reportAuthFailed();
		} else {
			remoteProtocalVersion = result.substring(0, 5);
			String random = result.substring(5, result.length());
			String hwKey = Settings.getInstance().getHwKey();

			String hwKeyAndRandom = hwKey + random;
			String md5 = Utils.stringToMD5Hex(hwKeyAndRandom);

			// get the first 64 bits of the MD5 hash
			String hwKeyHex = md5.substring(0, 16);

			// get current ip address
			String ip = tvSocket.getLocalAddress().getHostAddress();
			String ipHex = Utils.ipToHex(ip);
			int serialNumber = Settings.getInstance().getPkAccessory();
			String serialNumberHex = Utils.intToHex(serialNumber, 8);

			// protocol version, device type "A", serial number,
			// local IP and the hashed hardware key
			final String auth = remoteProtocalVersion + "A" + serialNumberHex
					+ ipHex + hwKeyHex;

			TLog.e("Random: " + random + ", Serial NO: "
					+ serialNumber + ", IP: " + ip);

			AsyncTask<Void, Void, String> task1 = new AsyncTask<Void, Void, String>() {
				Dialog dialog = null;
				// Computed when the task is created. The handshake succeeds only if the TV echoes
				// this exact string back.
				final String tvHex = "t"
						+ Utils.intToHex(tvEngine.getSerialNumber(), 8);

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					dialog = ProgressDialog.show(context, "", context
							.getResources().getString(R.string.loading), true,
							true);
				}

				@Override
				protected String doInBackground(Void... params) {
					Log.e("TV","start 1");
					String result = TVBackEnd.sendText(tvSocket, auth);
					Log.e("TV","start 2");
					TLog.d("Auth Result: " + result);
					// Any first reply other than "AS" is returned as it stands, and it fails the
					// tvHex comparison in onPostExecute.
					if ("AS".equals(result)) {
						Log.e("TV","start 3");
						// send TV id then
						result = TVBackEnd.sendText(tvSocket, tvHex);
						Log.e("TV","start 4");
						TLog.d("Check TV result: " + result);
					}				
					Log.e("TV","start 5");
					return result;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					dialog.dismiss();
					if (!tvHex.equals(result)) {
						reportAuthFailed();
					}
				}

			};

			task1.execute();

		}

	}

	/**
	 * Shows the toString of whichever of device or engine the constructor found.
	 */
	private void updateDeviceName() {
		if (tvDevice != null) {
			textNameView.setText(tvDevice.toString());
		} else {
			textNameView.setText(tvEngine.toString());
		}
	}

	/**
	 * Unsubscribes only when the garbage collector finalizes this controller, so the timing
	 * depends on the collector.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			PollLoop.getInstance().removeDeviceChangedListener(
					deviceChangedListener);
		} finally {
			super.finalize();
		}
	}
	
	/**
	 * Move top tabs - TABWidget
	 * 
	 */
	private void moveTopTabs() {

		// Keys off the TV tab widget's visibility and applies the result to both widgets. Shown
		// widgets are hidden with a "down" icon; hidden ones are shown with an "up" icon.
		TabWidget mainTab = MainActivity.getInstance().getTabWidget();
		TabWidget tvTab = TVActivity.getInstance().getTabWidget();

		boolean isVisible = (tvTab.getVisibility() == View.VISIBLE);

		int visibility = View.VISIBLE;
		if (isVisible) {
			visibility = View.GONE;
		}

		mainTab.setVisibility(visibility);
		tvTab.setVisibility(visibility);

		if (isVisible) {
			buttonShowMenu.setImageResource(R.drawable.down);
		} else {
			buttonShowMenu.setImageResource(R.drawable.up);
		}

	}

}
