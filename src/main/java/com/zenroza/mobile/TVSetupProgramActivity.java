/*
 * Lists the tab's buttons as fixed-size buttons for one device. Tapping a button opens the codeset
 * setup screen for it, passing the TV, tab and button through that screen's static fields and the
 * device id as an intent extra.
 */
package com.zenroza.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.model.Device;
import com.zenroza.mobile.model.TV;

public class TVSetupProgramActivity extends BaseActivity {

	/**
	 * Set before launch; onCreate finishes at once when tab is null.
	 */
	public static TV tv;
	public static TV.TVTab tab;
	
	private int deviceID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (tab == null) {
        	finish();	// opened anew after the app's process ended: what it was opened for is gone
        	return;
        }
        setContentView(R.layout.tv_start_program_setup);
        
        deviceID = getIntent().getIntExtra("com.tricktv.android.DEVICE_ID", 0);
        
       	Device device = PollLoop.getInstance().getDevices().get(deviceID);
		
		TextView name = (TextView)findViewById(R.id.text_tv_name);
		name.setText(device.toString());
        
        ViewGroup buttonContainer = (ViewGroup)findViewById(R.id.button_container);
        
        for (TV.TVButton tvButton: tab.buttons) {
        	Button button = new Button(this);
        	button.setText(tvButton.toString());
        	// Sizes are raw pixels, since LayoutParams takes pixel values.
        	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(160, 75);
        	button.setLayoutParams(layoutParams);
        	// One listener per button, each holding the TV button it stands for.
        	ButtonClickListener listener = new ButtonClickListener();
        	listener.button = tvButton;
        	button.setOnClickListener(listener);
        	buttonContainer.addView(button);
        }
        
        buttonContainer.requestLayout();
        
        Button buttonStop = (Button) findViewById(R.id.button_cancel);
        buttonStop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
    }

    private class ButtonClickListener implements View.OnClickListener {
		public TV.TVButton button;

		@Override
		public void onClick(View v) {
			 // Set just before startActivity, so they hold this button by the time the codeset
			 // screen is created.
			 TVSetupCodesetActivity.tv = tv;
			 TVSetupCodesetActivity.tab = tab;
			 TVSetupCodesetActivity.button = button;
			 Intent intent = new Intent(TVSetupProgramActivity.this, TVSetupCodesetActivity.class);
			 intent.putExtra("com.tricktv.android.DEVICE_ID", deviceID);
			 startActivity(intent);
		}
    	
    }
}
