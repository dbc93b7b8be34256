/*
 * Lets the user choose the IR codeset that one TV button's code uses, then test it or assign it
 * through the back end. The caller puts the TV, tab and button in static fields and passes the
 * device ID as an Intent extra. onCreate reads the current and available codesets from the device
 * settings and shows them as radio buttons; the selection is kept in selectedCodeset. testIt and
 * useIt send that codeset with the button code on an AsyncTask and show a loading icon while it
 * runs. The learn flow is started for a result, and this screen closes when it reports success.
 */
package com.zenroza.mobile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.model.Device;
import com.zenroza.mobile.model.TV;

public class TVSetupCodesetActivity extends BaseActivity {
	public static TV tv;
	public static TV.TVTab tab;
	/**
	 * These are set by the previous screen before starting this one, then copied onward to the
	 * different-command and learn screens.
	 */
	public static TV.TVButton button;
	/**
	 * The learn screen's success result is 1, the same value as Activity.RESULT_FIRST_USER rather
	 * than RESULT_OK.
	 */
	public static int LEARN_REQUEST_CODE = 1;
	public static int LEARN_SUCCESS = 1;
	private int deviceId = 0;
	private String selectedCodeset;
	private TextView textCodesetView;
	private View loadingIcon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (button == null) {
			finish();	// opened anew after the app's process ended: what it was opened for is gone
			return;
		}
		setContentView(R.layout.tv_setup_codeset);

	    // Defaults to 0 when the extra is missing, and is reused in every action and Intent sent
	    // from this screen.
	    deviceId = getIntent().getIntExtra("com.tricktv.android.DEVICE_ID", 0);   
	    
	    loadingIcon = findViewById(R.id.progress_loading);

	    TextView textNameView = (TextView) findViewById(R.id.text_device_name);
	    Device d = PollLoop.getInstance().getDevices().get(deviceId);
	    textNameView.setText(d.toString());
	    
	    TextView buttonView = (TextView) findViewById(R.id.text_tvsetup_button);
	    buttonView.setText(getResources().getString(R.string.button, button.toString()));
	    
	    this.textCodesetView = (TextView) findViewById(R.id.text_tvsetup_codeset);
	    // The current codeset, read from the device settings, is both shown and used as the
	    // starting selection.
	    selectedCodeset = d.settings.get("codeset");
	    textCodesetView.setText(getResources().getString(R.string.codeset, selectedCodeset));

	    String codesets = d.settings.get("codesets");
	    // Splits on commas and trims each entry; for example "12, 34" gives two radio buttons,
	    // "12" and "34", and an intro count of 2.
	    String[] codesetItems = codesets.split("\\,");

	    String intro = String.format(getResources().getString(R.string.tv_codeset_setup_intro), codesetItems.length);
	    TextView introView = (TextView) findViewById(R.id.text_tvsetup_intro);
	    introView.setText(intro);

	    RadioGroup radioCodesets = (RadioGroup) findViewById(R.id.radio_tvsetup_codesets);

	    for (String code : codesetItems) {
	    	RadioButton radioCodeset = new RadioButton(this);
	    	radioCodeset.setText(code.trim());
	    	radioCodesets.addView(radioCodeset);
	    	// This check runs before the change listener is attached, so setting the starting
	    	// selection sends no callback.
	    	if (code.trim().equals(selectedCodeset)) {
	    		radioCodeset.setChecked(true);
	    	} 
	    }
	    
	    radioCodesets.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The button's text is the codeset value, so it becomes the new selectedCodeset
                // and the label is refreshed.
                RadioButton checkedRadioButton = (RadioButton)group.findViewById(checkedId);
                selectedCodeset = checkedRadioButton.getText().toString();
                textCodesetView.setText(
					TVSetupCodesetActivity.this.getResources().getString(R.string.codeset, selectedCodeset));
			}
	    	
	    });
	    
	    Button buttonTestIt = (Button)findViewById(R.id.button_tvsetup_testit);
	    buttonTestIt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				testIt();
			}
	    });
	    
	    Button buttonUseIt = (Button)findViewById(R.id.button_tvsetup_useit);
	    buttonUseIt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				useIt();
			}
	    });

	    Button buttonCancel = (Button)findViewById(R.id.button_tvsetup_cancel);
	    buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TVSetupCodesetActivity.this.finish();
			}
	    });

	    Button buttonDifferentCommand = (Button)findViewById(R.id.button_tvsetup_use_different_command);
	    buttonDifferentCommand.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike Cancel, this keeps the codeset screen open underneath the one it starts.
				TVSetupDifferentCommandActivity.tv = tv;
				TVSetupDifferentCommandActivity.tab = tab;
				TVSetupDifferentCommandActivity.button = button;
				Intent intent = new Intent(TVSetupCodesetActivity.this, TVSetupDifferentCommandActivity.class);
				intent.putExtra("com.tricktv.android.DEVICE_ID", deviceId);
				TVSetupCodesetActivity.this.startActivity(intent);
			}
	    });
	    
	    Button buttonLearn = (Button)findViewById(R.id.button_tvsetup_learn_newcode);
	    buttonLearn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TVSetupCodesetActivity.this, TVSetupLearnStartActivity.class);
				TVSetupLearnStartActivity.button = button;
				intent.putExtra("com.tricktv.android.DEVICE_ID", deviceId);
				// Started for a result, so onActivityResult can close this screen once learning
				// succeeds.
				TVSetupCodesetActivity.this.startActivityForResult(intent, LEARN_REQUEST_CODE);
			}
	    });
	    

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, such as backing out of the learn screen, leaves this screen open.
		if (requestCode == LEARN_REQUEST_CODE && resultCode == LEARN_SUCCESS) {
			finish();
		}
	}

	/**
	 * Assigns the selected codeset to the button's code on this device. The loading icon is
	 * visible from onPreExecute until onPostExecute.
	 */
	protected void useIt() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() 
        {
        	@Override
            protected Void doInBackground(Void... parms) 
            {
            	// The values are joined into the query as they are; the send result is not used.
            	BackEnd.sendAction(PollLoop.getInstance().GetEngine(), 
            			"ir", 
            			"assign", 
            			"codeset=" + selectedCodeset + 
            			"&code=" + button.code + 
            			"&device=" + deviceId);
            	return null;
            }
            
            @Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				loadingIcon.setVisibility(View.GONE);
			}
            
            @Override
			protected void onPreExecute() {
				super.onPreExecute();
				loadingIcon.setVisibility(View.VISIBLE);
			}
        };
        
        task.execute();
	}

	/**
	 * Sends the same parameters as useIt but with the "test" command, so the TV can be tried with
	 * the codeset before it is assigned.
	 */
	protected void testIt() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() 
        {
        	@Override
            protected Void doInBackground(Void... parms) 
            {
            	BackEnd.sendAction(PollLoop.getInstance().GetEngine(), 
            			"ir", 
            			"test", 
        				"codeset=" + selectedCodeset + 
        				"&code=" + button.code + 
        				"&device=" + deviceId);
            	return null;
            }
            
            @Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				loadingIcon.setVisibility(View.GONE);
			}
            
            @Override
			protected void onPreExecute() {
				super.onPreExecute();
				loadingIcon.setVisibility(View.VISIBLE);
			}
        };
        
        task.execute();
	}
	
}
