package com.zenroza.mobile;

import android.content.Intent;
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

/**
 * Full-screen view of one camera. It tries an MJPEG stream first and falls back to polling still
 * frames one at a time.
 */
public class CameraFullImageActivity extends BaseActivity{
	
	
	private Boolean playVideo = true;
	private Boolean firstImage = true;
	/**
	 * failures starts at 1 and rises with each null frame in a row. Polling stops at failures ==
	 * tryes, so with 5 that happens after four straight failures, and the messages read 2 of 5, 3
	 * of 5, 4 of 5.
	 */
	private int tryes = 5;
	private int failures = 1;
	private Device camera;
	private MjpegView mv;
	/**
	 * Holds the latest frame task so onRestart can tell whether a chain is still running. It stays
	 * null while only the MJPEG view is in use.
	 */
	private AsyncTask<Void, Void, Bitmap> loader;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.full_image_viewer);


		Intent i = getIntent();

		final int id = i.getIntExtra("com.tricktv.android.DEVICE_ID",0);

		camera = Device.findDeviceById(PollLoop.getInstance().getDevices(), id);
		// Each creation starts with the full retry budget.
		tryes = 5;failures = 1;playVideo=true;firstImage=true;
		// We get the camera streaming ip here, then on the callback we load the
		// url and start the activity.
		getStreamingIP();

	}

	/*
	 * We run the code loading the camera image in an AsyncTask to avoid crashes
	 */
	private void imageLoader(final Device camera) {

		AsyncTask<Void, Void, Bitmap> loadImageTask = new AsyncTask<Void, Void, Bitmap>() {

			// Any fetch error becomes a null bitmap, which onPostExecute counts as one failure.
			protected Bitmap doInBackground(Void... v) {

				Bitmap bt = null;
				try {
					String pk = PollLoop.getInstance().GetEngine()
							.getSerialNumber()
							+ "";
					// The session token travels in the query string, and pk is the engine serial
					// number.
					String camImageURL = "https://" + PollLoop.getInstance().GetEngine().getActiveServer() + "/proxy-ui5.php?token=" + BackEnd.token+ "&PK_AccessPoint="
							+ pk + "&_location=port_3480/data_request&id=request_image&cam="
							+ camera.id + "&size=tn&direct=1";
					bt = BackEnd
							.fetchBitmap(camImageURL);
				} catch (Exception e) {
					Log.e("imageLoader doInBG", "Crash cand luam imaginea");
				} // try
				return bt;
			} // doInBackground

			protected void onPostExecute(Bitmap result) {
				try {

					if (result == null) {

						findViewById(R.id.progress_loading).setVisibility(
								View.VISIBLE);
						// Cleared so the next good frame hides the loading container again.
						firstImage = true;
						TextView textError = (TextView) findViewById(R.id.text_error);
						// Only consecutive failures count, since a good frame resets this to 1.
						failures++;
						if (failures == tryes) {
							playVideo = false;
							textError
									.setText("Unable to download full image.Press \"Back\" to see the list of cameras");
						} else {
							textError.setText("Unable to download full image."
									+ "Trying " + failures + " of " + tryes);
						}
					} else {
						failures = 1;
						if (firstImage) {
							findViewById(R.id.loading_container).setVisibility(
									View.GONE);

							firstImage = false;
						}

						ImageView imageView = (ImageView) findViewById(R.id.image_full);

						imageView.setImageBitmap(result);
					} // else
					// Each finished task starts the next, so at most one frame request is in
					// flight. Clearing playVideo ends the chain after the current request.
					if (playVideo) {
						imageLoader(camera);
					}

				} catch (Exception e) {
					// An exception before the next request is scheduled stops polling until
					// onRestart.
					Toast t = Toast.makeText(getApplicationContext(),
							e.toString(), Toast.LENGTH_LONG);
					t.show();
				}
			} // onPostexecute
		};
		loader = loadImageTask;
		loadImageTask.execute();

	}
	
	
	@Override
	protected void onStop() {
		super.onStop();

		// The running task still finishes but schedules no further frame.
		playVideo = false;
		Log.e("Camera", "onStop() called");
	}

	// What onStop stopped goes on when the user comes back: the frames, unless they failed,
	// or the stream anew, as its view stopped reading when the window was hidden
	@Override
	protected void onRestart() {
		super.onRestart();
		// Resume only while the retry limit has not been reached.
		playVideo = failures < tryes;
		// A task that is still running will see playVideo and carry on by itself, and starting
		// another here would run two chains. A null loader with a view means the stream was in
		// use, so it is requested anew.
		if (loader == null && mv != null) {
			getStreamingIP();
		} else if (loader != null && playVideo && loader.getStatus() == AsyncTask.Status.FINISHED) {
			imageLoader(camera);
		}
	}
	
	//We get the camera streaming ip here, then on the callback we load the url and start the activity
	public String getStreamingIP() {
		// The returned string is always empty. The relay answer reaches getCameraStreamingUrl in
		// onPostExecute, on the UI thread.
		String resp = "";
		AsyncTask<Void, Integer, String> task = new AsyncTask<Void, Integer, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// Runs off the UI thread. A null answer makes getCameraStreamingUrl fall back to
				// frames.
				String cr = BackEnd.getData(PollLoop.getInstance().GetEngine(), "id=relay&device="+camera.id);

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
		return resp;
	}
	
	//We form the streaming url here, based on the result returned by vera when sending the corresponding
	//command.If we are not able to build the url, we fall back on loading frame by frame.
	public void getCameraStreamingUrl(String forcedUrl){
		

		if(forcedUrl==null){
			
			Log.e("getCameraStreamingUrl","No CR, switch to frame by frame");
			startStreaming("","Can't initialize streaming, running emulation mode");
			return;
		}
		// Index of the entry in the colon-separated videourls setting. Field 3 of that setting
		// becomes the URL path.
		int mode = 2;
		
		String videourls = camera.settings.get("videourls");
		Log.e("MIOS","Camera settings: " + videourls);
		
		
		if(videourls==null){
			Log.e("getCameraStreamingUrl","Incorrect camera configuration for video streaming, running in emulation mode");
			startStreaming("","Incorrect camera configuration for video streaming, running in emulation mode");
			return;
		}
		
		
		// Fields are split on ':', so none may contain a colon. With fewer than three fields,
		// params[mode] throws and the catch below falls back to frames.
		String[] params = videourls.split(":");
		
		if(params.length>0){
			try{
				
				videourls = params[mode];
			}catch(Exception e){
				
				Log.e("getCameraStreamingUrl","Your camera doesn't support mjpeg mode, running in emulation mode");
				
				startStreaming("","Your camera doesn't support mjpeg mode, running in emulation mode");
				return;
			}
			String[] modes =  params;
			
			params =  videourls.split(",");
			
			
			
			try{
				// Throws when the mode entry has too few fields
				params[1].equals("1");
				
				
				// An empty relay answer means the camera's own ip setting is used. Any other
				// answer is used as the host as is.
				if(forcedUrl.equals("")){
					//Default camera ip is used, so we use the format based on the protocol
					forcedUrl = camera.settings.get("ip");
					if(forcedUrl == null){
						throw new IllegalStateException("No camera ip");
					}
					if(params[0].equals("rtsp")){
						forcedUrl = forcedUrl + ":80";
					} 
				}
				
				forcedUrl = params[0] + "://" + forcedUrl + "/" + modes[3];				
				
				startStreaming(forcedUrl,"");
				return;
				
			}catch(Exception e){
				//We're here when video urls is not formatted as expected, or the camera has no ip
				Log.e("Error","We're in try");
			}
			
			
		} else {
			Log.e("Error","This is bad");
		}
		Log.e("Eroare", "asd");
		startStreaming("","Can't initialize streaming");				

	}
	
	public void startStreaming(String streamingUrl,String failureMessage){
		
		//If url is empty, fall back on loading frame by frame. Else we load the streaming url
		
		if(streamingUrl.equals("")){
		// Puts back the frame layout, since a failed MJPEG attempt has already replaced it with
		// the stream view.
		setContentView(R.layout.full_image_viewer);
		Log.e("startStreaming","No URL, switch to frame by frame");
		if(failureMessage.equals("")){
			Toast t = Toast.makeText(getApplicationContext(),"Invalid streaming mode.Switching to frame by frame", Toast.LENGTH_LONG);
			t.show();
		} else {
			Toast t = Toast.makeText(getApplicationContext(),failureMessage, Toast.LENGTH_LONG);
			t.show();
		}
		
			imageLoader(camera);
		} else {
			startMJPEGStreaming(streamingUrl);
		}
	}		
	
	public void startMJPEGStreaming(String streamingUrl){
		try{
		String URL= streamingUrl.trim();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // Assigned before the stream is read, so onRestart knows the stream view is in use while
        // loader stays null.
        mv = new MjpegView(this);
        setContentView(mv);
        mv.setDisplayMode(MjpegView.SIZE_BEST_FIT);
        
        // Static retry counter for the stream reader, reset before each new stream.
        MjpegInputStream.noTries = 0;
        mv.setSource(MjpegInputStream.read(URL));
        
		} catch(Exception e){
			// Any failure opening the stream, including a malformed URL, falls back to polling
			// frames.
			startStreaming("","MJPEG streaming failed, running in emulation mode");
		}
        
        
	}

}
