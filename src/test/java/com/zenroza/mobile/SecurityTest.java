/*
 * Checks the Security tab's sensor and camera lists, the full camera screen and MjpegInputStream.
 * UI tests connect and open tab 3; for cameras they also switch the tab host to its second tab.
 * Where addDevices is used, it is called before connect so the added devices are there from the
 * first load. Changes sent by clicks or BackEnd calls are awaited with waitFor for up to 20 s. The
 * video test draws MjpegView onto a recording Canvas to capture its bitmaps and target rectangles;
 * the last test builds a multipart stream in memory.
 */
package com.zenroza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.PollLoop;
import com.zenroza.robolectric.App;
import com.zenroza.robolectric.ViewTree;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** The Security tab: security and weather sensors, cameras, the full camera view and its MJPEG video. */
public class SecurityTest extends AppTest {

	@Test
	public void sensorsShowWhetherTrippedAndAreArmedAndBypassed() {
		connect();
		tab(3);
		SecurityTabsSensorsActivity sensors = app.activity(SecurityTabsSensorsActivity.class);
		// Bed sensor shows as tripped (open door icon) and Front door as closed.
		assertEquals(R.drawable.door_open_v2, icon(row(sensors, "Bed sensor"), R.id.device_status_image));
		assertEquals(R.drawable.door_closed_v2, icon(row(sensors, "Front door"), R.id.device_status_image));
		assertTrue(armed(sensors, "Front door"));

		// On an armed sensor the toggle bypasses it, and a second click arms it again.
		row(sensors, "Front door").findViewById(R.id.buttonSwitch).performClick();
		assertTrue("bypassed at the next poll", app.waitFor(() -> !armed(sensors, "Front door"), 20000));
		row(sensors, "Front door").findViewById(R.id.buttonSwitch).performClick();
		assertTrue("armed again", app.waitFor(() -> armed(sensors, "Front door"), 20000));
	}

	@Test
	public void weatherAndEnvironmentSensorsShowTheirValues() {
		addDevices("{id:49,name:'Cellar humidity',room:6,category:16,user:{states:[]}}", "{id:50,name:'Cellar temperature',room:6,category:17,user:{states:[]}}",
				"{id:51,name:'Cellar brightness',room:6,category:18,user:{states:[]}}",
				"{id:52,name:'Roof wind',room:5,category:12,speed:0,user:{states:[{service:'urn:upnp-org:serviceId:WSWindSensor1',variable:'AvgSpeed',value:'0'}]}}",
				"{id:53,name:'Roof barometer',room:5,category:12,pressure:1009,user:{states:[{service:'urn:upnp-org:serviceId:WSInBarometerSensor1',variable:'CurrentPressure',value:'1009'}]}}");
		connect();
		tab(3);
		// Each reading is looked up by its exact shown text, units and spacing included, such as
		// the triple space in the power reading.
		for (String value : new String[] {"8.5 \u00b0C", "48%", "320 lux", "340 watts   1234.5 kwh", "3.5 m/s", "0.5 mm/h 4.2 mm/24h", "1013 hPa"}) {
			app.view("text:" + value);
		}
		SecurityTabsSensorsActivity sensors = app.activity(SecurityTabsSensorsActivity.class);
		// Wind and Barometer come from the unit's own devices, not from the Roof ones added above.
		assertEquals(R.drawable.wind_west_north_west, icon(row(sensors, "Wind"), R.id.device_info_image));
		assertEquals(R.drawable.weather_sunny, icon(row(sensors, "Barometer"), R.id.device_info_image));
		// sensors that have not reported yet: a reading shows 0, a direction or forecast no icon
		for (String[] shown : new String[][] {{"Cellar humidity", "0%"}, {"Cellar temperature", "0 \u00b0C"}, {"Cellar brightness", "0 lux"}}) {
			assertEquals(shown[1], ((TextView) row(sensors, shown[0]).findViewById(R.id.value_text)).getText().toString());
		}
		assertNull(((ImageView) row(sensors, "Roof wind").findViewById(R.id.device_info_image)).getDrawable());
		assertNull(((ImageView) row(sensors, "Roof barometer").findViewById(R.id.device_info_image)).getDrawable());
	}

	@Test
	public void camerasShowTheirNameAndAThumbnailFromTheUnit() {
		CameraActivity cameras = cameras();
		ImageView garden = (ImageView) row(cameras, "Garden camera").findViewById(R.id.imageCamera);
		ImageView hall = (ImageView) row(cameras, "Hall camera").findViewById(R.id.imageCamera);
		// Garden gets a thumbnail, while Hall's image view is hidden.
		assertTrue(app.waitFor(() -> garden.getDrawable() != null && hall.getVisibility() == View.GONE, 20000));
		// 160 is the thumbnail's intrinsic width as served by the unit.
		assertEquals(160, garden.getDrawable().getIntrinsicWidth());
		// the list shows the unit's changes from its first showing on
		BackEnd.sendAction(PollLoop.getInstance().GetEngine(), "lu_device", "rename", "device=42&name=Pond+camera&room=5");
		assertTrue(app.waitFor(() -> app.find("text:Pond camera") != null, 20000));
	}

	@Test
	public void cameraTabShowsItsMessageWithoutCameras() {
		// App.start without connect, so the camera list stays empty.
		app = App.start();
		tab(3);
		// The camera list is the second tab of the Security tab host.
		app.activity(SecurityActivity.class).getTabHost().setCurrentTab(1);
		app.step();
		assertEquals(View.VISIBLE, app.activity(CameraActivity.class).findViewById(R.id.devices_messages_container).getVisibility());
	}

	@Test
	public void fullViewPlaysTheCameraStreamInBestFit() {
		cameras();
		app.click("text:Garden camera");
		assertTrue(app.waitFor(() -> app.top() instanceof CameraFullImageActivity
				&& ((ViewGroup) app.top().findViewById(android.R.id.content)).getChildAt(0) instanceof MjpegView, 20000));
		MjpegView video = (MjpegView) ((ViewGroup) app.top().findViewById(android.R.id.content)).getChildAt(0);
		List<Bitmap> frames = new ArrayList<Bitmap>();
		List<Rect> places = new ArrayList<Rect>();
		// Overrides only drawBitmap, so MjpegView's frames and target rectangles are recorded
		// instead of rendered.
		Canvas screen = new Canvas() {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				frames.add(bitmap);
				places.add(dst);
			}
		};
		assertTrue("frames come and are drawn", app.waitFor(() -> {
			video.draw(screen);
			// A set counts distinct Bitmap objects, so a frame drawn twice counts once; three
			// distinct ones show that frames keep arriving.
			return new HashSet<Bitmap>(frames).size() >= 3;
		}, 20000));
		Rect place = places.get(places.size() - 1);
		assertEquals(video.getWidth(), place.width());	// 160x120 fitted to the width, ratio kept
		// For example, a view 480 wide gives 480 * 120 / 160 = 360 high.
		assertEquals(video.getWidth() * 120 / 160, place.height());
		// no address from the relay: the stream comes from the camera's own address
		((CameraFullImageActivity) app.top()).getCameraStreamingUrl("");
		// The test passes only once a new MjpegView has replaced the first one and drawn at least
		// one frame.
		assertTrue(app.waitFor(() -> {
			View shown = ((ViewGroup) app.top().findViewById(android.R.id.content)).getChildAt(0);
			int drawn = frames.size();
			// The old view is skipped so that only the new stream's frames are counted.
			if (shown != video && shown instanceof MjpegView) {
				shown.draw(screen);
			}
			return frames.size() > drawn;
		}, 20000));
	}

	@Test
	public void fullViewFallsBackToFrameByFrameAndSaysWhenImagesStop() {
		cameras();
		app.click("text:Hall camera");
		// Hall camera gets the emulation toast first, then the error text once its images stop
		// coming.
		assertTrue(app.waitFor(() -> "Your camera doesn't support mjpeg mode, running in emulation mode".equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertTrue(app.waitFor(() -> "Unable to download full image.Press \"Back\" to see the list of cameras"
				.equals(((TextView) app.top().findViewById(R.id.text_error)).getText().toString()), 20000));
	}

	@Test
	public void frameByFrameGoesOnWhenTheUserComesBack() {
		// Category 6 puts the device in the camera list.
		addDevices("{id:49,name:'Porch camera',room:4,category:6,user:{states:[]}}");
		cameras();
		app.click("text:Porch camera");	// no video address: frame by frame
		assertTrue(app.waitFor(() -> app.top() instanceof CameraFullImageActivity && frame(app.top()) != null, 20000));
		Activity full = app.top();
		Instrumentation host = ShadowInstrumentation.getInstrumentation();
		// Stops the activity through Instrumentation, as when the user leaves the screen.
		host.callActivityOnStop(full);
		app.run(1000);	// the frame on its way comes, and no other
		Bitmap left = frame(full);
		// Only onRestart is called; frames must resume from that alone.
		host.callActivityOnRestart(full);
		// Compares bitmap identity, since each new frame puts another Bitmap in the image view.
		assertTrue("frames come again", app.waitFor(() -> frame(full) != left, 20000));
	}

	@Test
	public void mjpegInputStreamYieldsEachFrameOfTheStream() throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		int[] widths = {16, 24, 32};
		// Three 8-pixel-high JPEGs of widths 16, 24 and 32, each in a part opened by the "--frame"
		// boundary.
		for (int i = 0; i < widths.length; i++) {
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(widths[i], 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
			// the second part has no Content-Length: its end is the JPEG's end marker
			stream.write(("--frame\r\nContent-Type: image/jpeg\r\n" + (i == 1 ? "" : "Content-Length: " + jpeg.size() + "\r\n") + "\r\n").getBytes());
			jpeg.writeTo(stream);
			// A CRLF closes each image before the next boundary.
			stream.write("\r\n".getBytes());
		}
		MjpegInputStream in = new MjpegInputStream(new ByteArrayInputStream(stream.toByteArray()));
		for (int width : widths) {
			// The widths tell the parts apart, so each part is checked to be read once and in
			// order.
			assertEquals(width, in.readMjpegFrame().getWidth());
		}
		// A fourth read hits the end of the stream and throws.
		assertThrows(IOException.class, in::readMjpegFrame);
	}

	/** Connects and shows the Security tab's cameras. */
	private CameraActivity cameras() {
		connect();
		tab(3);
		app.activity(SecurityActivity.class).getTabHost().setCurrentTab(1);
		app.step();
		return app.activity(CameraActivity.class);
	}

	/** The shown row of the device of this name. */
	private static View row(Activity list, String name) {
		// The text view's parent is taken as the row.
		return (View) ViewTree.findByText(list.getWindow().getDecorView(), name).getParent();
	}

	private static Bitmap frame(Activity full) {
		ImageView image = (ImageView) full.findViewById(R.id.image_full);
		// Null while the image view holds no bitmap.
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}

	private static int icon(View row, int image) {
		// The resource id the shown drawable was created from, as reported by Robolectric's
		// shadow.
		return shadowOf(((ImageView) row.findViewById(image)).getDrawable()).getCreatedFromResId();
	}

	private static boolean armed(Activity list, String name) {
		return ((ToggleButton) row(list, name).findViewById(R.id.buttonSwitch)).isChecked();
	}
}
