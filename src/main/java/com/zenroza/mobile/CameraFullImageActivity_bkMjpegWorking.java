/*
 * Shows one camera full screen, either as a live MJPEG stream or as a chain of still frames. On
 * create it asks the backend for a relay address, then getCameraStreamingUrl builds a stream URL
 * from the camera's "videourls" setting and passes it to startStreaming. Any gap or exception on
 * that path calls startStreaming with an empty URL, which falls back to imageLoader. Each frame
 * task starts the next from onPostExecute while playVideo is true, and failures counts null frames
 * in a row up to tryes. onStop and onRestart switch that flag, so they share state with the frame
 * chain.
 */
package com.zenroza.mobile;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.model.Device;

public class CameraFullImageActivity_bkMjpegWorking extends BaseActivity {

	private Device camera;
	private Boolean playVideo = true;
	private Boolean firstImage = true;
	private int tryes =5;
	private int failures = 1;
	private MjpegView mjpegView;
	private AsyncTask<Void, Void, Bitmap> loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_image_viewer);
		
		int cameraId = getIntent().getIntExtra("com.tricktv.android.DEVICE_ID", 0);
		camera = Device.findDeviceById(PollLoop.getInstance().getDevices(), cameraId);
		
		// These repeat the field initializers, so each onCreate starts with a fresh failure count
		// and the loading view visible.
		tryes =5;
		failures = 1;
		playVideo = true;
		firstImage = true;
		getStreamingIP();
	
		
	}


	private void imageLoader(final Device camera){
    	AsyncTask<Void, Void, Bitmap> loadImageTask = new AsyncTask<Void, Void, Bitmap>() {
    		@Override
    		protected Bitmap doInBackground(Void... params) {
    			Bitmap bt = null;
    			try {
    				// The polling base is read from the engine on every frame rather than once, so
    				// each request uses the engine current at that moment.
    				String url = PollLoop.getInstance().GetEngine().getPollingUrl() + "/data_request?id=request_image&cam=" + camera.id + "&size=tn&direct=1";
	        		bt = BackEnd.fetchBitmap(url);
	        		
    	        	
    			} catch (Exception e) {
    				// The exception is swallowed and null is returned, which onPostExecute counts
    				// as one failed frame.
    				Log.e("imageLoader doInBG", "Crash cand luam imaginea");	
				}
    			return bt;
    		}
    		@Override
    		protected void onPostExecute(Bitmap result) {
    			try {
        			
        			// failures starts at 1 and a good frame resets it to 1, so four null frames in
        			// a row (1 to 2, 3, 4, 5) reach tryes and end the chain.
        			if (result == null) {
        				findViewById(R.id.progress_loading).setVisibility(View.VISIBLE);
        				// Setting firstImage again means the next good frame hides the loading
        				// container once more.
        				firstImage = true;
        				TextView textError =(TextView)findViewById(R.id.text_error);  
        				failures++;
        				if(failures == tryes){
        					playVideo = false;
        					textError.setText("Unable to download full image." +
        							"Press \"Back\" to see the list of cameras");
        				}else{
            				textError.setText("Unable to download full image." +
            						"Trying "+failures+ " of "+tryes);   					
        				}
        			} else {
            			failures = 1;
                		if(firstImage == true){
                			findViewById(R.id.loading_container).setVisibility(View.GONE);
                			firstImage = false;  			
                		} 
        	        	ImageView imageView = (ImageView) findViewById(R.id.image_full);
        	        	imageView.setImageBitmap(result);
        			}
    	        	// This is what makes the frames a loop: each finished task starts the next
    	        	// one, and clearing playVideo lets the running task end without a successor.
    	        	if(playVideo == true){
    	        		imageLoader(camera);
    	        	}   
    			} catch (Exception e) {
    				// An exception here skips the re-schedule above, so the frame chain stops
    				// after the toast.
    				Toast toast = Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG);
    				toast.show();
				}
        	}
        };
        // The last task is kept so that onRestart can tell frame mode from stream mode and check
        // whether a task is still running.
        loader = loadImageTask;
        loadImageTask.execute();
    }

	@Override
	protected void onStop() {
		super.onStop();
		playVideo = false;
		Log.e("Camera", "onStop() called");
	}

	// What onStop stopped goes on when the user comes back: the frames, unless they failed,
	// or the stream anew, as its view stopped reading when the window was hidden
	@Override
	protected void onRestart() {
		super.onRestart();
		playVideo = failures < tryes;
		if (loader == null && mjpegView != null) {
			getStreamingIP();
		} else if (loader != null && playVideo && loader.getStatus() == AsyncTask.Status.FINISHED) {
			imageLoader(camera);
		}
	}
	

	
	public String getStreamingIP(){
		String resp ="";
		AsyncTask<Void, Integer, String> task = new AsyncTask<Void, Integer, String>() {

            @Override
            protected String doInBackground(Void... params) {

				// Up to three tries are made, each only if the one before returned null; null
				// after the third makes getCameraStreamingUrl fall back to frames.
				String cr = BackEnd.getData(PollLoop.getInstance().GetEngine(), "id=relay&device=" + camera.id);
            	if(cr == null){
            		Log.e("getStreamigIP","1st cr is null");
    				cr = BackEnd.getData(PollLoop.getInstance().GetEngine(), "id=relay&device=" + camera.id);
                }
                if(cr ==null){
                	Log.e("getStreamigIP","2nd cr is null");
    				cr = BackEnd.getData(PollLoop.getInstance().GetEngine(), "id=relay&device=" + camera.id);
                }
                Log.e("getStreamingIp", cr+" for cam " + camera.id);
    			return cr;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {

            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                getCameraStreamingUrl(result);
            }

        };
        task.execute();
        
		// The address is delivered later through onPostExecute, so the caller always gets the
		// empty string set above.
		return resp;
	}
	
	
	public void getCameraStreamingUrl(String forcedUrl){
		if(forcedUrl == null){
			Log.e("getCameraStreamingUrl", "No CR, switch to frame by frame");
			startStreaming("",getResources().getString(R.string.camera_init_failed));
		}else{
		int mode = 2;
		String videourls = camera.settings.get("videourls");
		if(videourls == null){
			Log.e("getCameraStreamingUrl", getResources().getString(R.string.camera_incorrect_config));
			startStreaming("","");
		}else{
			String[] params = videourls.split(":");
			String pars;
			if(params.length > 0){
				try{
					pars = params[mode];
				}catch(Exception e){
					Log.e("getCameraStreamingUrl", "Your camera doesn't support mjpeg mode, running in emulation mode");
					startStreaming("",getResources().getString(R.string.camera_mjpeg_not_supported));
					return;
				}
				String[] modes = params;
				params = pars.split(",");
				try{
					// fails here when the mode entry has no auth field
					params[1].equals("1");
					pars = "";
					// An empty relay reply means the camera's own "ip" setting is the host; for
					// rtsp, port 80 is appended to it.
					if( forcedUrl.equals("")){
						//Default camera ip is used
						pars = camera.settings.get("ip");
						if(pars == null){
							throw new IllegalStateException("No camera ip");
						}
						if(params[0].equals("rtsp")){
							pars = pars + ":80";
						}
					}else{
						pars = forcedUrl;
					}
					// Fewer than four colon-separated entries makes modes[3] throw here, which is
					// caught below and ends in the init-failed fallback.
					pars = params[0]+"://"+pars + "/"+ modes[3];
					startStreaming(pars,"");
					return;
				} catch(Exception e){
					Log.e("Eroare","Suntem in try");
				}
			}else{
				Log.e("Eroare","E cam nasol");
			}

			Log.e("Eroare","asd");
			startStreaming("",getResources().getString(R.string.camera_init_failed));
		}
		}
	}
	public void startStreaming(String url,String message){
		if(url.equals("")){
			// The frame layout is set again because startMJPEGStreaming may already have replaced
			// the content with an MjpegView.
			setContentView(R.layout.full_image_viewer);
			Log.e("startStreaming", "No URL, switch to frame by frame");
			Toast toast;
			if(message.equals("")){
				toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.camera_invalid_streaming_mode), Toast.LENGTH_LONG);
			}else{
				toast = Toast.makeText(getApplicationContext(),  message, Toast.LENGTH_LONG);
			}
			toast.show();
			imageLoader(camera);
		}else{
			startMJPEGStreaming(url);
		}
	}
	public void startMJPEGStreaming(String url){
		try	{
			String URL = url.trim();
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			
			mjpegView = new MjpegView(this);
			setContentView(mjpegView);
			mjpegView.setDisplayMode(MjpegView.SIZE_BEST_FIT);
			// noTries is a static counter on MjpegInputStream, so it is reset before each new
			// source is opened.
			MjpegInputStream.noTries = 0;
			mjpegView.setSource(MjpegInputStream.read(URL));
		}catch(Exception e){
				// Any failure while opening the stream drops to frame mode with the MJPEG-failed
				// message.
				startStreaming("",getResources().getString(R.string.camera_mjpeg_failed));
		}
	}
}
