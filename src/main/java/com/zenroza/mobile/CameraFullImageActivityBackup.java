/*
 * Shows a camera's still images full screen in landscape by fetching one thumbnail at a time in
 * the background and showing it on the main thread, where each finished fetch starts the next. The
 * chain, the error text and the spinner share the playVideo, firstImage and failures fields;
 * failures in a row count up to a limit that stops the chain, and onStop ends it once the fetch in
 * flight returns.
 */
package com.zenroza.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.model.Device;

public class CameraFullImageActivityBackup extends BaseActivity{
	
	
	/**
	 * Read after every fetch; while true the next fetch is started, so clearing it lets the chain
	 * run out.
	 */
	private Boolean playVideo = true;
	private Boolean firstImage = true;
	private int tryes = 5;
	/**
	 * Starts at 1 and grows by one per empty result; reaching tryes (5) stops the chain, so four
	 * failures in a row end it.
	 */
	private int failures = 1;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before any setContentView call, since Android rejects window features once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		setContentView(R.layout.full_video_viewer);
		
		Intent i = getIntent();
				
		final int id = i.getIntExtra("com.tricktv.android.DEVICE_ID",0);
		
		Context context = getApplicationContext();
		
		final Device camera = Device.findDeviceById(PollLoop.getInstance().getDevices(), id);
    	
		String vids = PollLoop.getInstance().GetEngine().getPollingUrl() + "/data_request?id=request_video&cam=" + camera.id + "&size=m&player=android&direct=1";
		
		// Replaces the video layout set above; the views the loader finds by id come from this
		// layout.
		setContentView(R.layout.full_image_viewer);
		
		imageLoader(camera);
	}
	
	
	private void imageLoader(final Device camera){
		
		  AsyncTask<Void, Void, Bitmap> loadImageTask = new AsyncTask<Void, Void, Bitmap>(){

	            protected Bitmap doInBackground(Void... v){
	            	
	            	
	            	
	            	Bitmap bt = null;
	            	try{
	            	String camImageURL = PollLoop.getInstance().GetEngine().getPollingUrl() + "/data_request?id=request_image&cam=" + camera.id + "&size=tn&direct=1";
	            	bt = BackEnd.fetchBitmap(camImageURL);
	            	} catch (Exception e) {
	            		
	            	}// try
	                // Any error above leaves bt null, which onPostExecute counts as a failed
	                // attempt.
	                return bt;
	            }// doInBackground

	            protected void onPostExecute(Bitmap result)
	            {
	            	try{
	            	if(result == null) {
	            		
	            		
	            		findViewById(R.id.progress_loading).setVisibility(View.VISIBLE);
	            		firstImage = true;
	            		TextView textError = (TextView)findViewById(R.id.text_error);
	            		// Example: from 1, the fourth failure in a row makes it 5, equal to tryes,
	            		// so the chain stops with the final message.
	            		failures++;
	            		if(failures == tryes){
	            			playVideo = false;
	            			textError.setText("Unable to download full image.Press \"Back\" to see the list of cameras");
	            			} else {
	            			textError.setText("Unable to download full image."
	            					+ "Trying " + failures + " of " + tryes);
	            		}
	            	} else {
	            		// A good frame resets the count.
	            		failures = 1;
	            		if(firstImage){
	            			findViewById(R.id.loading_container).setVisibility(View.GONE);
	            			
	            			firstImage = false;
	            		}
	            		
	            		ImageView imageView = (ImageView) findViewById(R.id.image_full);
	            	
	            	imageView.setImageBitmap(result);
	            	}// else
	            		// Runs after either branch, so each task starts the next and only one
	            		// fetch is in flight.
	            		if(playVideo){
	            			imageLoader(camera);
	            		}
	            	
	            	} catch (Exception e){
	            		Toast t = Toast.makeText(getApplicationContext(),e.toString(), Toast.LENGTH_LONG);
            			t.show();
	            	}
	            }// onPostexecute
	        };
	        loadImageTask.execute();
	        
		
	}
	
	@Override
	protected void onStop() {
	      super.onStop();
	      
	      playVideo = false;
	      Log.e("Camera","onStop() called");
	      
	}
	
	
	

}
