package com.zenroza.mobile;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.backend.TVBackEnd;
import com.zenroza.mobile.model.Device;
import com.zenroza.mobile.model.Engine;
import com.zenroza.mobile.model.TV;
import com.zenroza.mobile.setting.Settings;

import java.net.Socket;

/**
 * The Activity for all AV Home Channels.
 */
public class AVTVTabsActivity extends TabActivity {

	/**
	 * The name of Intent value, which is used to pass the ID of the TV to
	 * this activity from the former activity.
	 */
	public static final String TV_ID = "com.tricktv.android.AVTVTabsActivity.TV";

	/**
	 * <p>
	 * The name of Intent value, which is used to pass the type of AV Home
	 * device to this activity from the former activity.
	 */
	public static final String TV_TYPE = "com.tricktv.android.AVTVTabsActivity.TVType";

	/**
	 * The reference to the AV Home device according to TV ID.
	 */
	private Device tvDevice;

	/**
	 * The reference to the AV Home engine according to TV ID.
	 */
	private Engine tvEngine;

	/**
	 * The unique ID of the TV. It is initialized from the TV data (MiOS Device
	 * ID or Local TV or Remote TV ID).
	 */
	private int tvId;

	/**
	 * The unique type of the TV (1 = MiOS TV, 2 = Local TV, 3 = Remote TV).
	 */
	private int tvType;

	/**
	 * The object for the TV. It is generated locally from the TV data at TV
	 * load time.
	 */
	private TV tv;

	/**
	 * The socket of the TV connection for TV commands.
	 */
	private Socket tvSocket;

	/**
	 * <p>
	 * The version of remote protocal. It is obtained through the handshake
	 * process.
	 */
	private String remoteProtocalVersion;

	/**
	 * A static instance is in use, since a TabActivity can not get its
	 * sub-activities.
	 */
	private static AVTVTabsActivity instance = null;

	/**
	 * Returns the singleton instance of this activity.
	 * 
	 * @return the singleton instance of this activity.
	 */
	public static AVTVTabsActivity getInstance() {
		// Assigned in onCreate and never cleared, so this returns the most recently created
		// instance. It is null before any onCreate has run. Panel tabs read the TV id, type,
		// engine, TV and socket through it.
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set first, so activities started from the tabs can find this instance through
		// getInstance().
		instance = this;

		Intent intent = getIntent();
		// Missing extras default to 0 for both the id and the type.
		tvId = intent.getIntExtra(TV_ID, 0);
		tvType = intent.getIntExtra(TV_TYPE, 0);

		// Only one of tvDevice and tvEngine is assigned and the other stays null. The rest of the
		// class picks between them by tvType.
		if (tvType == TV.TV_TYPE_MIOS) {
			tvDevice = PollLoop.getInstance().getDevices().get(tvId);
		} else {
			tvEngine = HomeTabsEngineActivity.getInstance().getEngines()
					.get(tvId);
		}

		// Load the TV data
		loadTV();

		// Set the activity topic
		String title;
		// Uses the same branch as the lookup above, so it reads whichever of device or engine was
		// set.
		if(tvType == TV.TV_TYPE_MIOS)
			title = getResources().getString(R.string.app_name) + " - "	+ tvDevice.toString();
		else
			title = getResources().getString(R.string.app_name) + " - "	+ tvEngine.toString();
		
		setTitle(title);
	}

	/**
	 * Loads the TV data including buttons and panels.
	 */
	private void loadTV() {
		// retrieve the remote attribute from the data
		String remote;
		// A MiOS device takes its remote from its "remote" setting. An engine's remote is
		// converted to its string form.
		if (tvType == TV.TV_TYPE_MIOS) {
			remote = tvDevice.settings.get("remote");
		} else {
			remote = ""+ tvEngine.getRemote();
		}
		// Copied into a final local so the anonymous task can read it.
		final String remoteSetting = remote;
		AsyncTask<Void, Void, TV> task = new AsyncTask<Void, Void, TV>() {
			Dialog dialog = null;

			@Override
			protected void onPreExecute() {
				// Show Message
				dialog = ProgressDialog.show(AVTVTabsActivity.this, "",
						getResources().getString(R.string.loading), true, false); 
			}

			@Override
			protected TV doInBackground(Void... params) {
				Log.e("let's get a tv", "a tv");
				// Runs off the UI thread. getParent() is the hosting activity, or null when this
				// activity is not nested.
				return BackEnd.getTV(getParent(), remoteSetting);
			}

			@Override
			protected void onPostExecute(TV tv) {
				if(dialog != null)
					dialog.dismiss();
				// The tabs are built only after the TV has loaded, so getTv() returns null until
				// then. For non-MiOS types, authentication follows with a second loading dialog.
				AVTVTabsActivity.this.tv = tv;
				initTVTabs();

				if (tvType != TV.TV_TYPE_MIOS) {
					// authenticate
					authenticate();
				}
			}

		};
		// Loading is asynchronous, so onCreate returns before the content view is set.
		task.execute();
	}

	/**
	 * Retrieves the socket for the TV command connection.
	 * 
	 * @return the socket of the TV connection.
	 */
	public Socket getTvSocket() {
		return tvSocket;
	}

	/**
	 * Retrieves the TV device data (MiOS Device) of the current TV.
	 * 
	 * @return the TV Device data
	 */
	public Device getTvDevice() {
		return tvDevice;
	}

	/**
	 * Retrieves the TV engine data (Samsung Engine) of the current TV.
	 * 
	 * @return the TV Engine data
	 */
	public Engine getTvEngine() {
		return tvEngine;
	}

	/**
	 * Gets the TV ID. The TV ID is the MiOS Device ID, or local TV ID, or
	 * remote TV ID.
	 * 
	 * @return the TV ID of the current TV.
	 */
	public int getTvId() {
		return tvId;
	}

	/**
	 * Gets the TV type. The TV Type is the Mios Device Type, or Local TV, or
	 * Remote TV.
	 * 
	 * @return the TV type of the current TV.
	 */
	public int getTvType() {
		return tvType;
	}

	/**
	 * Gets the local object which is generated locally for the current TV
	 * according to the MiOS Design and Server Responses.
	 * 
	 * @return the property <tt>tv</tt>.
	 */
	public TV getTv() {
		return tv;
	}

	/**
	 * Initializes the TV Tabs.
	 */
	private void initTVTabs() {
		// Inflate the tab layout
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.tab, null);
		setContentView(v);
		// Called after setContentView, so the tab host comes from the inflated tab layout.
		getTabHost();

		Log.e("MSG", "TABS CREATED");

	}

	/**
	 * <p>
	 * Creates the view for all tab panels
	 * 
	 * @param title
	 *            The title of the tab
	 * @return the title view
	 */
	private View createTabIndicator(String title) {
		View tabIndicator = getLayoutInflater().inflate(
				R.layout.toptab_indicator, null);
		TextView tabText = (TextView) tabIndicator
				.findViewById(R.id.textTopTab);
		tabText.setText(title);

		return tabIndicator;
	}

	/**
	 * <p>
	 * Authenticates this connection.
	 */
	private void authenticate() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			Dialog dialog = null;

			@Override
			protected void onPreExecute() {
				// Show Message
				dialog = ProgressDialog.show(AVTVTabsActivity.this, "",
						getResources().getString(R.string.loading), true, false);
			}

			@Override
			protected String doInBackground(Void... params) {
				// With an empty IP address the connection goes to the fixed remote host on port
				// 21. Otherwise it goes straight to the TV on port 55000.
				String ip = tvEngine.getIpAddress();
				int port = 55000; // default port
				if (Utils.isEmpty(ip)) {
					ip = "cr1.mios.com"; // Use remote
					port = 21;
				}
				// Written on the worker thread and read later by processRemoteAuthResult and the
				// panel tabs. It stays null until this line runs.
				tvSocket = TVBackEnd.openSocket(ip, port);
				String response = TVBackEnd.authenticate(tvSocket, tvType);

				return response;
			}

			@Override
			protected void onPostExecute(String response) {
				super.onPostExecute(response);

				// Not null here, because onPreExecute always runs before onPostExecute.
				dialog.dismiss();

				// An empty response fails for both Samsung types. Other types are neither
				// processed nor reported.
				if (Utils.isEmpty(response)) {
					reportAuthFailed();
				} else {
					if (tvType == TV.TV_TYPE_SAMSUNG_LOCAL) {
						processLocalAuthResult(response);
					} else if (tvType == TV.TV_TYPE_SAMSUNG_REMOTE) {
						processRemoteAuthResult(response);
					}
				}
			}
		};

		task.execute();
	}

	/**
	 * <p>
	 * Processes the returned authentication message for the Remote TV.
	 * 
	 * @param responseCommand
	 *            The returned authentication message
	 */
	protected void processRemoteAuthResult(String responseCommand) {
		// The first 5 characters are the protocol version and the rest is the random value.
		// Requiring at least 6 keeps the random part non-empty, e.g. "ABCDE1234" gives version
		// "ABCDE" and random "1234".
		if (responseCommand.length() < 6) {
			reportAuthFailed();
		} else {
			remoteProtocalVersion = responseCommand.substring(0, 5);
			String random = responseCommand.substring(5,
					responseCommand.length());
			String hwKey = Settings.getInstance().getHwKey();
			// Compute authentication key
			String key = hwKey + random;
			// The key is hwKey followed by the random value, and only the first 16 characters of
			// the digest string are kept.
			String hashKey = Utils.stringToMD5Hex(key).substring(0, 16);
			// The local address of the connected socket is the phone's side, not the TV's.
			String ip = tvSocket.getLocalAddress().getHostAddress();
			String hexIp = Utils.ipToHex(ip);
			int serialNo = Settings.getInstance().getPkAccessory();
			String hexSerialNo = Utils.intToHex(serialNo, 8);
			// Compute authentication string
			final String authString = remoteProtocalVersion + "A" + hexSerialNo
					+ hexIp + hashKey;

			Log.e("TrickTV", "Random: " + random
					+ ", Serial NO: " + serialNo + ", IP: " + ip);

			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

				Dialog dialog = null;
				// Built when the task object is created, on the UI thread. Success is judged by
				// the final reply equalling exactly this string.
				String tvHex = "t"
						+ Utils.intToHex(tvEngine.getSerialNumber(), 8);

				protected void onPreExecute() {
					super.onPreExecute();
					// Show Message
					dialog = ProgressDialog.show(AVTVTabsActivity.this, "",
							getResources().getString(R.string.loading), true,
							false);
				}

				@Override
				protected String doInBackground(Void... params) {
					// Authenticate with the TV
					String response = TVBackEnd.sendText(tvSocket, authString);
					// Only an "AS" reply leads to selecting the TV. Any other reply is returned
					// unchanged and then fails the tvHex comparison.
					if ("AS".equals(response)) {
						// Select the TV by its serial number
						response = TVBackEnd.sendText(tvSocket, tvHex);
					}

					return response;
				}

				@Override
				protected void onPostExecute(String response) {
					super.onPostExecute(response);

					dialog.dismiss();

					// Success has no callback, and failure only goes to the log.
					if (!tvHex.equals(response)) {
						reportAuthFailed();
					}
				}
			};

			task.execute();
		}
	}

	/**
	 * Reports a failed authentication.
	 */
	private void reportAuthFailed() {
		Log.e("TrickTV", "Authentication failed");
	}

	/**
	 * Processes the returned authentication message for the Local TV.
	 * 
	 * @param responseCommand
	 *            The returned authentication message
	 */
	protected void processLocalAuthResult(String responseCommand) {
		// A null or non-matching response is reported, and a match is silent.
		if (responseCommand == null || !responseCommand.endsWith("040064000100")) {
			reportAuthFailed();
		}
	}
}
