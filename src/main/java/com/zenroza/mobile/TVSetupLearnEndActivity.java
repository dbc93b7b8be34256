/*
 * Final step of learning a code: once the learn screen reports success, the user can test the
 * learned code or assign it to the button. Both actions run on background threads while the
 * progress bar is shown. Assigning sets LEARN_SUCCESS as the result and closes the screen, and the
 * learn start screen passes that result on to its own caller.
 */
package com.zenroza.mobile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.model.Device;
import com.zenroza.mobile.model.TV;

public class TVSetupLearnEndActivity extends BaseActivity {

	/**
	 * Set by the learn start screen just before it opens this one; its code is sent when the user
	 * assigns.
	 */
	public static TV.TVButton button;
	public static TV tv;
	
	private int deviceId;
	private Device device;
	private ProgressBar progressLoading;
	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (button == null) {
        	finish();	// opened anew after the app's process ended: what it was opened for is gone
        	return;
        }
        setContentView(R.layout.tv_learn_end);

        deviceId = getIntent().getIntExtra("com.tricktv.android.DEVICE_ID", 0);
        
        device = PollLoop.getInstance().getDevices().get(deviceId);
        TextView textName = (TextView) findViewById(R.id.text_device_name);
        textName.setText(device.toString());

        progressLoading = (ProgressBar) findViewById(R.id.progress_loading);
        
        Button buttonCancel = (Button) findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        Button buttonTestIt = (Button) findViewById(R.id.button_tvsetup_testit);
        buttonTestIt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				testIt();
			}
		});
        
        Button buttonUseIt = (Button) findViewById(R.id.button_tvsetup_useit);
        buttonUseIt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				useIt();
			}
		});
        
    }

	
	protected void useIt() {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressLoading.setVisibility(View.VISIBLE);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// The task returns true whatever the send does, so the result below is set and the
				// screen closes after any reply.
				BackEnd.sendAction(PollLoop.getInstance().GetEngine(), "ir", "assignlearn", "code="+button.code+"&device="+deviceId);
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				progressLoading.setVisibility(View.GONE);
				// The learn start screen's onActivityResult forwards this result to its own caller
				// before finishing.
				setResult(TVSetupCodesetActivity.LEARN_SUCCESS);
				finish();
			}
		};
		task.execute();
	}
	

	protected void testIt() {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressLoading.setVisibility(View.VISIBLE);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// Sent with no parameters, so only the action name goes with this request.
				BackEnd.sendAction(PollLoop.getInstance().GetEngine(), "ir", "testlearn", null);
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				progressLoading.setVisibility(View.GONE);
			}
		};
		task.execute();
	}
	
}
