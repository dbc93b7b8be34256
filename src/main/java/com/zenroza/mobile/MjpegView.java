package com.zenroza.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.io.IOException;

/**
 * Shows the frames of an MJPEG stream as they come, until its activity stops.
 */
public class MjpegView extends View {

	public static final int SIZE_STANDARD = 1;
	public static final int SIZE_BEST_FIT = 4;

	private int displayMode = SIZE_STANDARD;
	private volatile Bitmap frame;
	private volatile boolean playing;

	public MjpegView(Context context) {
		super(context);
	}

	public void setDisplayMode(int mode) {
		displayMode = mode;
	}

	/**
	 * Reads the source's frames on a thread of its own and draws each.
	 */
	public void setSource(final MjpegInputStream source) {
		playing = true;
		new Thread(new Runnable() {
			public void run() {
				try {
					while (playing) {
						frame = source.readMjpegFrame();
						postInvalidate();
					}
				} catch (IOException e) {
					TLog.e("MJPEG stream ended: " + e);
				} finally {
					try {
						source.close();
					} catch (IOException e) {
					}
				}
			}
		}).start();
	}

	/**
	 * Stops reading when the window is hidden: the activity stopped, or the view left it.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility != VISIBLE) {
			playing = false;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap = frame;
		if (bitmap == null) {
			return;
		}
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		if (displayMode == SIZE_BEST_FIT) {
			float scale = Math.min((float) getWidth() / width, (float) getHeight() / height);
			width = (int) (width * scale);
			height = (int) (height * scale);
		}
		int left = (getWidth() - width) / 2, top = (getHeight() - height) / 2;
		canvas.drawBitmap(bitmap, null, new Rect(left, top, left + width, top + height), null);
	}
}
