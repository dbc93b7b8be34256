/*
 * Drives code learning for one button. startLearn asks the backend to begin learning, then polls
 * its status every 500 ms on a background thread and updates the quality and progress bars from
 * each reply. Polling ends on failure, success, cancel or a pause: failure offers a retry dialog,
 * success opens the learn end screen for a result, and a pause sets stoppedByPause so that
 * onResume starts learning again. A LEARN_SUCCESS result from the end screen is passed back to
 * this screen's caller.
 */
package com.zenroza.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.zenroza.mobile.setting.Settings;

import org.json.JSONObject;

public class TVSetupLearnStartActivity extends BaseActivity {
	
	/**
	 * Set before launch; onCreate finishes at once when it is null, and its value is handed on to
	 * the end screen.
	 */
	public static TV.TVButton button;
	
	private int deviceId;
	
	private Device device;
	
	/**
	 * Written on the main thread in onPause and onResume, and read by the polling loop on the
	 * background thread as its stop condition.
	 */
	private boolean paused;
	/**
	 * Set by Cancel; the loop sees it after its next sleep and returns 0, which onPostExecute
	 * ignores because the screen is already finishing.
	 */
	private boolean cancelLearnCode;
	/**
	 * True when a poll ended because of a pause and the screen was still paused, so onResume knows
	 * to restart learning.
	 */
	private boolean stoppedByPause;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (button == null) {
        	finish();	// opened anew after the app's process ended: what it was opened for is gone
        	return;
        }
        setContentView(R.layout.tv_learn_start);
        
        deviceId = getIntent().getIntExtra("com.tricktv.android.DEVICE_ID", 0);
        
        device = PollLoop.getInstance().getDevices().get(deviceId);
        TextView textName = (TextView) findViewById(R.id.text_device_name);
        textName.setText(device.toString());
        
        TextView textButton = (TextView) findViewById(R.id.text_tvsetup_button);
        textButton.setText(getResources().getString(R.string.button, button.toString()));
        
        startLearn();
    	
        Button buttonCancel = (Button) findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancelLearnCode = true;
				finish();
			}
		});
        
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.paused = true;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        this.paused = false;
        if (stoppedByPause) {	// the pause ended the learning: it starts again
        	stoppedByPause = false;
        	startLearn();
        }
    }
    
    private void startLearn() {
    	// Reset so that a restart from onPostExecute or the retry dialog doesn't leave the new
    	// loop at once.
    	this.paused = false;
    	
    	final ProgressBar progressQuality = (ProgressBar) findViewById(R.id.progress_quality);
    	progressQuality.setProgress(0);
    	final ProgressBar progressProgress = (ProgressBar) findViewById(R.id.progress_progress);
    	progressProgress.setProgress(0);

    	AsyncTask<Void, JSONObject, Integer> task = new AsyncTask<Void, JSONObject, Integer>() {

            @Override
            protected Integer doInBackground(Void... values) {
            	// In simulation, the learn request and every learnstatus request carry simulate=1.
            	if (Settings.getInstance().sim()) {
                	BackEnd.getData(PollLoop.getInstance().GetEngine(), "id=ir&action=learn&simulate=1");
            	} else {
                	BackEnd.getData(PollLoop.getInstance().GetEngine(), "id=ir&action=learn");
            	}
                
                while(!paused){
                	JSONObject json = null;
                	String args = "id=ir&action=learnstatus";
                	if (Settings.getInstance().sim()) args = args + "&simulate=1";
                    json = BackEnd.getDataAsJson(PollLoop.getInstance().GetEngine(), args);
                    // Published even when null; onProgressUpdate skips null replies.
                    publishProgress(json);
                    if (json != null) {
                    	// optInt gives 0 when status is missing, so such a reply keeps the loop
                    	// polling.
                    	int status = json.optInt("status");
                    	if (status == 2) {
                    		// failed
                    		return status;
                    	}
                    	if (status == 3) {
                    		// success
                    		return status;
                    	}
                    }
                    
                    try {
                    	// An interrupt is swallowed and only cuts the wait short.
                    	Thread.sleep(500);
                    } catch (InterruptedException ex) {
                    	
                    }
                    
                    // Checked after the status, so a success or failure reported in the same round
                    // wins over a cancel.
                    if (cancelLearnCode) {
                    	return 0;
                    }
                    
                }
				return -1;	// the screen was paused
            }
            
            @Override
            protected void onProgressUpdate(JSONObject... values) {
                super.onProgressUpdate(values);
            	if (values.length > 0) {
	            	// Only the newest reply is shown when several arrive together.
	            	JSONObject data = values[values.length - 1];
	            	if (data != null) {
	            		// Missing fields read as 0 and reset the bars.
	            		int quality = data.optInt("quality");
	            		progressQuality.setProgress(quality);
	                	int progress = data.optInt("progress");
	                	progressProgress.setProgress(progress);
	            	}
            	}
            }

            @Override
            protected void onPostExecute(Integer result) {
            	super.onPostExecute(result);
            	
            	// The task returns only 2, 3, 0 or -1, so unboxing never meets null; 0 needs no
            	// handling here.
            	if (result == 2) {
            		// failed
        	        AlertDialog. Builder builder = new AlertDialog.Builder(TVSetupLearnStartActivity.this);
        	        builder.setMessage(getResources().getString(R.string.failed_to_learn_code))
        	               .setTitle(R.string.error)
        	               .setCancelable(true)
        	               .setPositiveButton(getResources().getString(R.string.retry),
        	            		   new DialogInterface.OnClickListener() {
        	            	   
		        	                public void onClick(DialogInterface dialog, int id) {
		        	        			// Retry starts a fresh learn request and a new poll.
		        	        			startLearn();
		        	                }
		        	            })
        	            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    	            	   
	                public void onClick(DialogInterface dialog, int id) {
	                    finish();
	                }
	            });
        	        
        	        //finish the creation of the dialog...
        	        AlertDialog alert = builder.create();
        	        alert.show();
            	} else if (result == 3) {
            		// success
            		Intent intent = new Intent(TVSetupLearnStartActivity.this, TVSetupLearnEndActivity.class);
	            	intent.putExtra("com.tricktv.android.DEVICE_ID", deviceId);
	            	// The end screen reads the button from this static field.
	            	TVSetupLearnEndActivity.button = button;
	            	startActivityForResult(intent, TVSetupCodesetActivity.LEARN_REQUEST_CODE);
            	} else if (result == -1) {
            		// paused is checked again on the main thread: if the screen has already
            		// resumed, learning restarts here; otherwise onResume restarts it.
            		if (paused) {
            			stoppedByPause = true;
            		} else {
            			startLearn();	// resumed before the learning had ended
            		}
            	}
            }
            
        };
        
        task.execute();
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The screen closes whatever the end screen returns; only LEARN_SUCCESS is passed on.
    	if (resultCode == TVSetupCodesetActivity.LEARN_SUCCESS) {
    		setResult(TVSetupCodesetActivity.LEARN_SUCCESS);
    	}
    	finish();
	}

}
