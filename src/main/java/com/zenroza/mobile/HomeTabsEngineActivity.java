/*
 * Lists on the Home tab the units that the login or the local database yields, connects the poll
 * loop to the unit tapped, and shows the loop's state text next to the unit it polls. onCreate
 * either opens the login, when the static units map is null, or calls run(). run() fills six
 * parallel stacks from the database on a background task and then fetches the units. Afterwards it
 * saves new units back, lists them and reconnects the unit picked last. The static fields outlive
 * the activity, so a recreated instance reuses the units until userLoggedOut() clears them.
 */
package com.zenroza.mobile;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.DatabaseHandler;
import com.zenroza.mobile.backend.EngineStateChangedListener;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.model.Engine;
import com.zenroza.mobile.model.State;
import com.zenroza.mobile.setting.Settings;

import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;

/**
 * The Home tab's list of units: it asks for the login, lists the account's (or the offline) units,
 * connects to the one picked and shows its connection state.
 */
public class HomeTabsEngineActivity extends BaseActivity implements Runnable {

	/**
	 * The instance created last, set in onCreate and left as it is by onDestroy.
	 */
	private static HomeTabsEngineActivity instance = null;

	/** The units, by PK_AccessPoint; null while nobody is logged in */
	private static Map<Integer, Engine> engines = null;

	/** true: the units are built from the units kept in the database, not from the login reply */
	private static boolean accessLocal = false;

	/** The network ("WIFI" or "3G") the units were fetched on */
	private static String connectionType = "3G";

	/**
	 * Parallel stacks filled by loadDB, one entry per database record of at least eight fields, so
	 * entries at the same depth in each stack belong to the same unit.
	 */
	private Stack<String> dbIpAddress, dbAccessPoints, dbDescription, dbFwdServer, dbFrmVersion, dbModel;
	/**
	 * The count of records loadDB kept, equal to each stack's size right after loading.
	 */
	private int numberOfDevices;

	private ListView listEngines;
	private ArrayAdapter<Engine> adapter;
	/**
	 * The latest description from the poll loop, shown only on the row of the unit the loop polls.
	 */
	private String stateText = "";

	/**
	 * Hands the text and the redraw to the UI thread, where the adapter may be changed, whatever
	 * thread reports the state.
	 */
	private final EngineStateChangedListener stateListener = new EngineStateChangedListener() {
		public void stateChanged(int state, final String desc) {
			runOnUiThread(new Runnable() {
				public void run() {
					stateText = desc;
					adapter.notifyDataSetChanged();
				}
			});
		}
	};

	public static HomeTabsEngineActivity getInstance() {
		return instance;
	}

	public static String GetConnectionType() {
		return connectionType;
	}

	public static void setAccessToRemote() {
		accessLocal = false;
	}

	/**
	 * Though an instance method, it sets the static flag that every instance shares.
	 */
	public void setAccessToLocal() {
		accessLocal = true;
	}

	/**
	 * Only forwards to BackEnd; no state of this class changes.
	 */
	public static void setDbToZero() {
		BackEnd.resetArrayNumberOnLogout();
	}

	/**
	 * Nulling the map makes the next onCreate open the login instead of reusing the units.
	 */
	public static void userLoggedOut() {
		engines = null;
		Settings.getInstance().isConnectedOffline = false;
	}

	public boolean accessFrom() {
		return accessLocal;
	}

	public Map<Integer, Engine> getEngines() {
		return engines;
	}

	public boolean isWiFiEnabled() {
		return ((WifiManager) getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.engine);

		adapter = new ArrayAdapter<Engine>(this, R.layout.engine_list_item, new ArrayList<Engine>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new row is inflated on each call and convertView is ignored. The second line
				// shows the LAN address when the unit can be reached locally, else its active
				// server.
				View row = getLayoutInflater().inflate(R.layout.engine_list_item, null);
				Engine engine = getItem(position);
				((TextView) row.findViewById(R.id.engine_list_text_id)).setText(engine.toString());
				((TextView) row.findViewById(R.id.engine_list_text_ip)).setText(
						engine.canConnectLocally() ? engine.getIpAddress() : engine.getActiveServer());
				((ImageView) row.findViewById(R.id.engine_list_check)).setImageResource(State.getStateIcon(engine.getState()));
				((TextView) row.findViewById(R.id.engine_list_text_loading)).setText(
						engine == PollLoop.getInstance().GetEngine() ? stateText : "");
				return row;
			}
		};
		listEngines = (ListView) findViewById(R.id.list_engines);
		listEngines.setAdapter(adapter);
		listEngines.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a row remembers it as the last unit and hands it to the poll loop.
				connect(adapter.getItem(position));
			}
		});

		((Button) findViewById(R.id.back_to_login)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With the units cleared, the run() that follows the login builds them anew.
				userLoggedOut();
				showLogin();
			}
		});
		((Button) findViewById(R.id.debug_btn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(HomeTabsEngineActivity.this, DebugActivity.class));
			}
		});

		// Registered before run(), so the state of the reconnected last unit already reaches this
		// list; onDestroy removes it again.
		PollLoop.getInstance().addEngineStateChangedListener(stateListener);

		// A null map means nobody is logged in; otherwise the units are rebuilt without asking for
		// the login again.
		if (engines == null) {
			showLogin();
		} else {
			run();
		}
	}

	@Override
	protected void onDestroy() {
		PollLoop.getInstance().removeEngineStateChangedListener(stateListener);
		super.onDestroy();
	}

	/**
	 * Opens the login through the Home tab, whose onActivityResult calls run().
	 */
	private void showLogin() {
		// Empties the list so that no old unit shows while the login is up.
		adapter.clear();
		// A stored username leads to the password-only screen; a null or empty one leads to the
		// full user screen.
		Class<?> login = Utils.isEmpty(Settings.getInstance().getUsername()) ? UserActivity.class : PasswordActivity.class;
		// getParent() is the hosting tab activity, so this activity must run embedded in it for
		// the result to arrive.
		getParent().startActivityForResult(new Intent(this, login), 0);
	}

	/**
	 * Builds the units (from the login reply, or the database when accessFrom()), lists them,
	 * and connects again to the unit picked last.
	 */
	public void run() {
		// Reads the Wi-Fi link once per run; any other case, no Wi-Fi info included, counts as
		// "3G".
		NetworkInfo wifi = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		connectionType = wifi != null && wifi.isConnected() ? "WIFI" : "3G";

		new AsyncTask<Void, Void, Map<Integer, Engine>>() {
			Dialog dialog = null;

			@Override
			protected void onPreExecute() {
				// Shown on the parent and not cancelable, so the user waits until onPostExecute
				// dismisses it.
				dialog = ProgressDialog.show(getParent(), "", getResources().getString(R.string.loading), true, false);
			}

			@Override
			protected Map<Integer, Engine> doInBackground(Void... params) {
				// The stacks are filled before fetchEngines, which is handed this activity and can
				// reach them through the getters.
				loadDB();
				return BackEnd.fetchEngines(HomeTabsEngineActivity.this, null, 0);
			}

			@Override
			protected void onPostExecute(Map<Integer, Engine> result) {
				dialog.dismiss();
				// Replaces the static map that later onCreate calls reuse.
				engines = result;
				// Saved before listing; units already kept under their serial number are not
				// written again.
				saveDB();
				adapter.clear();
				// Accessory entries share the map but are not listed as units.
				for (Engine engine : engines.values()) {
					if (!engine.isAccessories()) {
						adapter.add(engine);
					}
				}
				// Looks the last unit up by the PK_AccessPoint kept in Settings; if it is no
				// longer among the units, nothing is connected.
				Engine last = engines.get(Settings.getInstance().getLastPkAccessPoint());
				if (last != null) {
					connect(last);
				}
			}
		}.execute();
	}

	private void connect(Engine engine) {
		// getSerialNumber() is stored as the key run() looks up, so it has to match the unit's
		// PK_AccessPoint.
		Settings.getInstance().setLastPkAccessPoint(engine.getSerialNumber());
		// Copies the login's current token into the unit before the loop gets it.
		engine.setToken(BackEnd.token);
		if (!PollLoop.getInstance().isRunning()) {
			PollLoop.SetEngine(null); // a new or stopped loop starts anew, also for the unit it had
		}
		PollLoop.getInstance().setEngine(engine);
		// Redraws so that the state text moves to the newly polled row.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Keeps the units in the database, so that a refresh or the next start finds them without a login.
	 */
	private void saveDB() {
		DatabaseHandler db = new DatabaseHandler(this);
		for (Engine e : engines.values()) {
			// Accessories are skipped, and a unit is written only if its serial number is not yet
			// in the database, so repeated runs add no duplicates.
			if (!e.isAccessories() && !db.checkIfUnitExists("" + e.getSerialNumber())) {
				db.insertNewRecord(e.getSerialNumber() + "," + e.getIpAddress() + "," + e.getActiveServer() + ",-,"
						+ e.getName() + "," + e.getModel() + "," + PollLoop.getInstance().GetConnectionType() + ","
						+ Settings.getInstance().getUsername() + ",empty");	// the account's password is not kept with the units
			}
		}
	}

	/**
	 * Reads the units kept in the database into the stacks BackEnd pops, a unit a pop.
	 */
	private void loadDB() {
		dbIpAddress = new Stack<String>();
		dbAccessPoints = new Stack<String>();
		dbDescription = new Stack<String>();
		dbFwdServer = new Stack<String>();
		dbFrmVersion = new Stack<String>();
		dbModel = new Stack<String>();
		// Records are separated by ";" and fields by ":". An empty result splits into one empty
		// record with a single field, which the length check below skips.
		for (String record : new DatabaseHandler(this).getIp().split(";")) {
			String[] f = record.split(":");
			if (f.length < 8) {
				continue;
			}
			// Inserting at index 0 puts each later record below the earlier ones. For records A
			// then B the stack is [B, A] with A on top, so pops come out in database order.
			dbAccessPoints.add(0, f[1]);
			dbIpAddress.add(0, f[2]);
			dbFwdServer.add(0, f[3]);
			dbFrmVersion.add(0, f[4]);
			dbDescription.add(0, f[5]);
			dbModel.add(0, f[6]);
		}
		// Every kept record adds one entry to each stack, so any one size gives the count.
		numberOfDevices = dbAccessPoints.size();
	}

	public int getNumberOfDevices() {
		return numberOfDevices;
	}

	public Stack<String> getDBipAddress() {
		return dbIpAddress;
	}

	public Stack<String> getDBaccessPoints() {
		return dbAccessPoints;
	}

	public Stack<String> getDBdescription() {
		return dbDescription;
	}

	public Stack<String> getDBfwdServer() {
		return dbFwdServer;
	}

	public Stack<String> getDBfrmVersion() {
		return dbFrmVersion;
	}

	public Stack<String> getDBmodel() {
		return dbModel;
	}
}
