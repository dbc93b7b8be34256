/*
 * Lists every camera device from the poll loop with its name and a thumbnail fetched over HTTPS,
 * and opens a full-image screen on tap. renderCameras clears the container, then either shows the
 * no-device message or adds one inflated item plus a separator per camera. renderCamera starts an
 * AsyncPreviewLoader for each camera. The loader downloads the bitmap in the background and posts
 * it to the ImageView through a ShowingImageAndHidingLoadingTask. A DeviceChangedListener is added
 * on resume and removed on pause, so poll-loop changes re-render the list on the UI thread only
 * while the activity is in the foreground.
 */
package com.zenroza.mobile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.DeviceChangedListener;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.mobile.model.Device;
import com.zenroza.mobile.model.Engine;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class CameraActivity extends BaseActivity {

	protected ViewGroup contentView;
	/**
	 * Skips rendering in the first onResume because onCreate has just rendered. Later resumes
	 * re-render, since devices may have changed while paused.
	 */
	private boolean resumeHasRun 		= false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.devices_view);


		this.contentView = (ViewGroup) this.findViewById(R.id.devices_container);

		try {
			this.renderCameras();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	protected void renderCameras() throws FileNotFoundException {
		// Clears the container first because this runs again on every device change; otherwise
		// items would accumulate.
		this.contentView.removeAllViews();
		List<Device> cameras = Device.findCameras(PollLoop.getInstance().getDevices());

		// Check if the engine contains devices - visibilities
		LinearLayout noDeviceContainer = (LinearLayout) this.findViewById(R.id.devices_messages_container);
		ScrollView devicesScroll = (ScrollView) this.findViewById(R.id.scrollviewdevices);
		// An empty list hides the scroll view and shows the message container; the two views are
		// always toggled together.
		if(cameras.size() == 0) {
			devicesScroll.setVisibility(View.GONE);
			noDeviceContainer.setVisibility(View.VISIBLE);
			TextView view = (TextView) noDeviceContainer.findViewById(R.id.no_device_message);

		} else {
			noDeviceContainer.setVisibility(View.GONE);
			devicesScroll.setVisibility(View.VISIBLE);

			for (Device camera : cameras){
				View cameraView = this.renderCamera(camera);
				this.contentView.addView(cameraView);
				this.contentView.addView(this.renderHorizontalLine());
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the add in onResume, so change notifications stop while the activity is
		// paused.
		PollLoop.getInstance().removeDeviceChangedListener(deviceChangedListener);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(!resumeHasRun) {
			resumeHasRun = true;
		} else {
			try {
				this.renderCameras();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		PollLoop.getInstance().addDeviceChangedListener(deviceChangedListener);
	}

	/**
	 * Posts each notification through runOnUiThread because renderCameras changes views, which
	 * must happen on the UI thread. One Runnable is reused for every change.
	 */
	private DeviceChangedListener deviceChangedListener = new DeviceChangedListener() {
		private Runnable updateUiAction = new Runnable() {
			@Override
			public void run() {
				try {
					CameraActivity.this.renderCameras();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}; 

		public void deviceChanged() {
			CameraActivity.this.runOnUiThread(updateUiAction);
		};
	};

	protected View renderCamera(final Device camera) throws FileNotFoundException {

		//layout
		View view = getLayoutInflater().inflate(R.layout.camera_item, null);
		// The engine serial number becomes PK_AccessPoint. The thumbnail URL also carries
		// BackEnd.token and the camera id, with size=tn.
		String pk = "" + PollLoop.getInstance().GetEngine().getSerialNumber();
		ImageView previewImage = (ImageView) view.findViewById(R.id.device_status_image);
		// device_status_image always shows the stock camera icon; the downloaded thumbnail goes
		// into the separate imageCamera view.
		previewImage.setImageResource(R.drawable.device_camera);
		String thumb_url = "https://" + PollLoop.getInstance().GetEngine().getActiveServer() + "/proxy-ui5.php?token=" + BackEnd.token + "&PK_AccessPoint=" + pk + "&_location=port_3480/data_request&id=request_image&cam=" + camera.id + "&size=tn&direct=1";

		TextView textName = (TextView) view.findViewById(R.id.text_name);
		ImageView thumbSrc  = (ImageView) view.findViewById(R.id.imageCamera);
		textName.setText(camera.toString());

		final Bitmap lastPreview = camera.lastPreview;
		
		// Each rendered item starts its own download, so every device change refetches every
		// thumbnail.
		AsyncPreviewLoader apl = new AsyncPreviewLoader(thumbSrc, thumb_url, camera);

		if (apl != null) {
			apl.execute("");
		}

		// Listen for full-image
		view.setOnClickListener(new View.OnClickListener() {
			private Device fullImageCamera = camera;
			@Override
			public void onClick(View v) {		
				// The intent is built against the parent activity and started from it, so this
				// screen is expected to run inside a parent. The camera id travels as an extra.
				Intent intent = new Intent(CameraActivity.this.getParent(), CameraFullImageActivity.class);
				intent.putExtra("com.tricktv.android.DEVICE_ID", camera.id);		
				CameraActivity.this.getParent().startActivity(intent);
			}
		});
		
		return view;
	}

	private void playVideoStream(String url) {
	    Intent videoIntent = new Intent(android.content.Intent.ACTION_VIEW,
	            Uri.parse(url));
	    startActivity(videoIntent);
	}
	
	private class AsyncPreviewLoader extends AsyncTask<String, String, String> {
		ImageView imageview;
		String url;
		Device camPreview;

		public AsyncPreviewLoader(ImageView imageview, String url, Device camPreview) {
			this.imageview = imageview;
			this.url = url;
			this.camPreview = camPreview;
		}

		@Override
		protected String doInBackground(String... params) {	
			// Downloads on the worker thread, then hands the bitmap to the UI thread, because the
			// ImageView may only be changed there.
			Bitmap bitmap = getBitmapFromURL(this.url);
			ShowingImageAndHidingLoadingTask task = new ShowingImageAndHidingLoadingTask(this.imageview, bitmap);
			runOnUiThread(task);
			return "";
		}

		protected void onProgressUpdate(String values) {

		}

		@Override
		protected void onPostExecute(String result) {

		}
	}

	private class FetchingImageThread extends Thread {
		private Engine camera;
		private ImageView imageView;
		private View progressBar;

		public FetchingImageThread(Engine camera, ImageView imageView, View progressBar) {
			this.camera = camera;
			this.imageView = imageView;
			this.progressBar = progressBar;
		}

		@Override
		public void run() {}
	}

	private class ShowingImageAndHidingLoadingTask implements Runnable {
		private ImageView imageView;
		private Bitmap bitmap;

		public ShowingImageAndHidingLoadingTask(ImageView imageView, Bitmap bitmap) {
			this.imageView = imageView;
			this.bitmap = bitmap;
		}

		@Override
		public void run() {
			// A null bitmap from a failed download hides the thumbnail view rather than leaving it
			// blank.
			if(bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				imageView.setVisibility(View.GONE);	
			}
		}
	}


	/**
	 * Opens a connection and decodes the response stream into a Bitmap. Any IOException is printed
	 * and returns null, and decodeStream also returns null for data that is not an image. This
	 * does network I/O, so it must not run on the UI thread.
	 */
	public static Bitmap getBitmapFromURL(String src) {
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(input);
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

}
