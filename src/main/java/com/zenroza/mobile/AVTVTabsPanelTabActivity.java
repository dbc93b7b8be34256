package com.zenroza.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.backend.TVBackEnd;
import com.zenroza.mobile.model.Device;
import com.zenroza.mobile.model.Engine;
import com.zenroza.mobile.model.TV;
import com.zenroza.mobile.view.TVTabView;
import com.zenroza.mobile.view.TVTabView.TVButtonEvent;
import com.zenroza.mobile.view.TVTabView.TVButtonEventListener;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The Activity of a TV Panel in AV Home Channels.
 */
public class AVTVTabsPanelTabActivity extends BaseActivity {

	/**
	 * <p>The name of Intent value, which is used to pass the TV panel to this Activity.
	 */
	public static final String TAB_OBJECT = "com.tricktv.android.AVTVTabsPanelTabActivity.Panel";

	/**
	 * <p>The TV tab for the current panel.
	 */
	private TV.TVTab tab;
	
	/**
	 * Reference to the TV device.
	 */
	private Device device;

	/**
	 * Reference to the TV engine.
	 */
	private Engine engine;
	
	/**
	 * <p>The TabView View to display the TV tab in the panel.
	 */
	private TVTabView tvTabView;
	
	/**
	 * The unique ID of the TV. It is initialized from the TV data (MiOS Device ID or Local TV or Remote TV ID).
	 */
	private int tvId;
	
	/**
	 * The unique type of the TV (1 = MiOS TV, otherwise Samsung TV).
	 */
	private int tvType;

	/**
	 * The object for the TV. It is generated locally from the TV data at TV load time.
	 */
	private TV tv;
	
	/**
	 * The loading icon to indicate the TV button command is executing
	 */
	private ProgressBar loadingBar;
	
	/**
	 * Button to cycle through the codesets
	 */
	private Button buttonCodeset;

	/**
	 * Stays null unless at least two codesets are configured. In that case the codeset button is
	 * hidden and processCodeset cannot be reached.
	 */
	private List<String> codesets;
	/**
	 * One-based position in codesets. 0 means the current codeset was not found.
	 */
	private int currentCodesetPosition;

	/**
	 * The Button Listener which listens to the TV Button click on the TabView View
	 */
	private TVButtonEventListener tvButtonEventListener = new TVButtonEventListener() {
		@Override
		public void onButtonEvent(
				TVTabView view, TVButtonEvent event) {
			// MiOS TVs send both press and release. Samsung types act on release only.
			if(tvType == TV.TV_TYPE_MIOS) {
				processButtonEventForMiosTV(event);
			} else {
				processButtonEventForSamsungTV(event);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tab = (TV.TVTab) getIntent().getSerializableExtra(TAB_OBJECT);
		// Requires AVTVTabsActivity to have been created. tv is read once here, so it is null if
		// the panel is created before loading finishes.
		tvId = AVTVTabsActivity.getInstance().getTvId();
		tvType = AVTVTabsActivity.getInstance().getTvType();
		tv = AVTVTabsActivity.getInstance().getTv();
		
		if(tvType == TV.TV_TYPE_MIOS) {
			device = PollLoop.getInstance().getDevices().get(tvId);
		} else { 
			// The engine is taken from the host activity. The MiOS device is looked up again from
			// the poll loop.
			engine = AVTVTabsActivity.getInstance().getTvEngine();
		}
		
		// Initialize the content for the TV tab
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		View v = inflater.inflate(R.layout.tv, null);
		setContentView(v);		
		tvTabView = new TVTabView(this);	// the panel's remote, below the header
		((ViewGroup) v).addView(tvTabView);
		
		loadingBar = (ProgressBar)findViewById(R.id.progress_loading);
		TextView textNameView = (TextView)findViewById(R.id.text_tv_name);
		// The name is chosen by which reference is non-null, not by tvType.
		if(device != null)
			textNameView.setText(device.toString());
		else
			textNameView.setText(engine.toString());
		// Codeset and setup buttons are wired only when a MiOS device was found.
		if(device != null) initMiosTV();
		
		if(tvType == TV.TV_TYPE_MIOS) {
			tvTabView.setData(device, tv, tab);
		} else {
			tvTabView.setData(engine, tv, tab);
		}
		tvTabView.setListener(tvButtonEventListener);
	}

	/**
	 * <p>Initializes the selectors for the Mios TV.
	 */
	void initMiosTV() {
		
		/*
		 * Get number of codesets
		 */
		buttonCodeset = (Button) findViewById(R.id.button_codeset);
		String codesetString = "";
		if(device.settings.containsKey("codesets")) {
			codesetString = device.settings.get("codesets");
		}

		// An empty or single-entry setting yields one part, which hides the button. For example
		// "a, b" becomes ["a", "b"] after trimming.
		String[] codesetParts = codesetString.split("\\,");
		if(codesetParts.length >= 2) {
			codesets = new ArrayList<String>();
			for (String codeset : codesetParts) {
				codesets.add(codeset.trim());
			}
			
			//current codeset position
			String current_codeset = "";
			if(device.settings.containsKey("codeset")) {
				current_codeset = device.settings.get("codeset");				
			}
			// indexOf gives -1 when the codeset is absent, which makes the position 0. The first
			// click then moves it to 1.
			currentCodesetPosition = codesets.indexOf(current_codeset)+1;

			//display+position
			buttonCodeset.setText(" "+currentCodesetPosition+" ");
			
			buttonCodeset.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					processCodeset();
				}
			});
			
		} else {
			buttonCodeset.setVisibility(View.GONE);
		}

		//button Setup
		Button buttonSetup = (Button) findViewById(R.id.button_setup);
		  buttonSetup.setOnClickListener(new OnClickListener(){
			  @Override
			  public void onClick(View v) {
			   // Handed over through static fields rather than the intent.
			   TVSetupActivity.tv = tv;	// the remote that Program mode sets up
			   TVSetupActivity.tab = tab;
			   Intent intent = new Intent(AVTVTabsPanelTabActivity.this,TVSetupActivity.class);
			   intent.putExtra(BaseActivity.DEVICE_ID, tvId);
			   startActivity(intent);
			   // This panel is finished, so leaving setup does not return to it.
			   finish();
			  }
			  });
	}

	/**
	 * <p>Processes the button event from the Home Network TVs including mouse up and mouse down.
	 * 
	 * @param event the button event object containing the required data.
	 */
	protected void processButtonEventForMiosTV(final TVButtonEvent event) {

		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
        loadingBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				String command;

				// Any event type other than DOWN is sent as button_up.
				if (event.eventType == TVButtonEvent.DOWN) {
					command = "button_down";
				} else {
					command = "button_up";
				}
				String deviceNo = device.id+"";
				String code = event.button.code;
				
				// An empty codeset is sent when the device has no "codeset" setting.
				String codeset = "";
				if(device.settings.containsKey("codeset")) {
					codeset = device.settings.get("codeset");				
				}

				return BackEnd.sendAction(PollLoop.getInstance().GetEngine(), "ir", command, "device="
            + deviceNo + "&code=" + code + "&codeset="+codeset);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				loadingBar.setVisibility(View.GONE);

        // Keeps each button's error mark matching its last result: marked on failure, cleared on
        // success.
        if(!success) {
          if(!tvTabView.isErrorButton(event.button))
            tvTabView.markErrorButton(event.button);
        } else {
          if(tvTabView.isErrorButton(event.button))
            tvTabView.unmarkErrorButton(event.button);
        }
			}
		};

		task.execute();		
	}
	
	/**
	 * <p>Processes the onclick button on the Home Network TVs, to change the codeset 1/2
	 */
	protected void processCodeset() {

		//current codeset position
		currentCodesetPosition++;
		// Wraps after the last entry: with 3 codesets, position 3 moves to 1.
		if(currentCodesetPosition>codesets.size()) {
			currentCodesetPosition=1;
		}
		//display+position
		buttonCodeset.setText(" "+currentCodesetPosition+" ");
		//reset to setting
		device.settings.put("codeset", codesets.get(currentCodesetPosition -1));
		// The local setting was already updated above and is not rolled back if the call fails, so
		// later button events send this codeset.
		final String codeset = codesets.get(currentCodesetPosition -1);	// the new one, sent to the unit
		
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
        loadingBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				String args = "&DeviceNum="+ device.id +"&Variable=Codeset&Value="+codeset;
				Boolean status = BackEnd.sendServiceAction(PollLoop.getInstance().GetEngine(), "variableset", "urn:micasaverde-com:serviceId:IrDevice1", "", args);
				return status;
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
	 * <p>Processes the button event from the remote TVs; only the button-up event sends a command.
	 * 
	 * @param event the button event object containing the required data.
	 */
	protected void processButtonEventForSamsungTV(TVButtonEvent event) {
		// DOWN events are ignored for Samsung types.
		if(event.eventType == TVButtonEvent.UP) {
			processSamsungTVButton(event.button);
		}
	}

	/**
	 * <p>Processes the TV Button for the samsung TVs.
	 * 
	 * @param button the TV Button to be processed.
	 */
	private void processSamsungTVButton(final TV.TVButton button) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(Void... params) {
				// Read when the command is sent. It is null if authentication has not opened a
				// socket yet.
				Socket socket = AVTVTabsActivity.getInstance().getTvSocket();
				Log.e("TrickTV", "Command: " + button.code);
				String result = TVBackEnd.sendCommand(socket, button.code, tvType);
				return result;

			}

			@Override
			protected void onPostExecute(String result) {
				Log.d("TrickTV", "Command Result: " + result);
			}
		};

		task.execute();
	}
}
