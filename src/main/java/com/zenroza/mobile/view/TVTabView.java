/*
 * An Android view draws one remote-control tab. It scales the tab's background image to the
 * display width, scales the button rectangles to match, and overlays images on pressed and
 * error-marked buttons. setData must come first: it resets the error flags and loads the
 * background from DataCache, or otherwise from BackEnd on an AsyncTask. Resizing rewrites the
 * tab's button coordinates in place and sets the TV's width and height, then rebuilds the bounds
 * and error maps. A touch maps to the button under it: DOWN fires on press, and UP fires only when
 * the finger lifts on that same button.
 */
package com.zenroza.mobile.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.DataCache;
import com.zenroza.mobile.model.Device;
import com.zenroza.mobile.model.Engine;
import com.zenroza.mobile.model.TV;
import com.zenroza.mobile.model.TV.TVButton;
import com.zenroza.mobile.model.TV.TVTab;

import java.util.HashMap;
import java.util.Map;

public class TVTabView extends View {
    /**
     * Holds either a Device or an Engine; loadBitmap treats any value that is not a Device as an
     * Engine.
     */
    private Object device;
    private TV tv;
    private TVTab tab;
    private Bitmap background;

    /**
     * Built only after the background is resized, so it is null until then; onDraw reads it only
     * once background is set.
     */
    private Map<TVButton, Rect> buttonBounds;
    private Paint boundPaint;
    private Bitmap buttonPressed;

    private Paint errorMarkPaint;
    private Bitmap buttonPressedError;
    /**
     * Holds a per-button error flag; isErrorButton and onDraw unbox it to a primitive, so each
     * button of the tab needs an entry.
     */
    private Map<TVButton, Boolean> errorButtons;

    /**
     * Together with downButton, this holds the press between ACTION_DOWN and ACTION_UP so that
     * onDraw can overlay the pressed image.
     */
    private boolean isDown;
    private TVButton downButton;
    private TVButtonEventListener listener;

	private BackgroundLoadingListener backgroundLoadingListener;

    public TVTabView(Context context) {
        super(context);
    }

    public TVTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TVTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * tab must be non-null, because createErrorButtons and loadBitmap both read tab.buttons or
     * tab.background.
     */
    public void setData(Object device, TV tv, TVTab tab) {
        Log.e("Let's set data", "setDta");
        this.device = device;
        this.tv = tv;
        this.tab = tab;
        createErrorButtons();	// a button may be touched and marked while the background still loads
        loadBitmap();
    }
    
    public void setListener(TVButtonEventListener listener){
    	this.listener = listener;
    }

    /**
     * Converts x, y, w, h into edge coordinates; for example, x=10, y=20, w=30, h=40 gives
     * Rect(10, 20, 40, 60).
     */
    private void createButtonBounds() {
        buttonBounds = new HashMap<TVButton, Rect>();
        if (tab != null) {
            for (TVButton button : tab.buttons) {
                Rect rect = new Rect(button.x, button.y, button.x + button.w, button.y + button.h);
                buttonBounds.put(button, rect);
            }
        }
    }

    private void loadPressedBitmap(){        
        buttonPressed = BitmapFactory.decodeResource(getResources(), R.drawable.remote_button_pressed);
    }
    
    private void loadErrorBitmap(){
        buttonPressedError = BitmapFactory.decodeResource(getResources(), R.drawable.remote_button_error);
    }
    
    /**
     * Replaces the map with every flag false; because resizeBitmap calls this again, marks made
     * while the background loads are cleared once it arrives.
     */
    private void createErrorButtons(){
        errorButtons = new HashMap<TV.TVButton, Boolean>();
        for(TVButton button : tab.buttons){
            errorButtons.put(button, false);
        }
    }
    
    /**
     * The invalidate makes onDraw overlay the error image on this button at the next redraw.
     */
    public void markErrorButton(TVButton button){
        errorButtons.put(button, true);
        this.invalidate();
    }
    
    public void unmarkErrorButton(TVButton button){
        errorButtons.put(button, false);
        this.invalidate();
    }
    
    public boolean isErrorButton(TVButton button){
        return errorButtons.get(button);
    }

    /**
     * Picks the remote key from the Device's "remote" setting or from Engine.getRemote, then
     * builds the image path from it and tab.background.
     */
    private void loadBitmap() {
    	String remote = "";
    	if(device instanceof Device){
    		remote = ((Device)device).settings.get("remote");
    	}else{
    		remote = "" + ((Engine)device).getRemote();
    	}
        Log.e("The remote we got is", "" + remote);
        String file = TV.getRemoteImagePath(remote, tab.background);
        Log.e("Get tv background", "" + file);
        byte[] data = DataCache.readTVBackground(getContext(), file);
        // Cached bytes are decoded on the calling thread; missing or empty data falls through to
        // the asynchronous network load.
        if (data != null && data.length != 0) {
            Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
            loadBackground(b);
        } else {
            loadBitmapFromNetwork(remote);
            
        }
    }
    
    
    /**
     * onPreExecute and onPostExecute run on the UI thread, and only doInBackground does the fetch
     * off that thread.
     */
    private void loadBitmapFromNetwork(final String remote){
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>(){

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if(backgroundLoadingListener != null){
					backgroundLoadingListener.onLoadStart();
				}
			}
        	
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap originBitmap = BackEnd.getTVBitmap(getContext(), remote, tab.background);
				return originBitmap;
			}
			
			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// A null bitmap is ignored by loadBackground, which leaves background unset, but
				// onLoadEnd still fires.
				loadBackground(bitmap);
				if(backgroundLoadingListener != null){
					backgroundLoadingListener.onLoadEnd();
				}
			}
        	
        };
        task.execute();
    }
    
    /**
     * requestLayout is needed because onMeasure takes its size from the background bitmap.
     */
    private void loadBackground(Bitmap bitmap){
    	if(bitmap != null){
            background = resizeBitmap(bitmap);
            invalidate();
            requestLayout();
    	}
    }
    
    
    // Scales the bitmap to the display width and rescales the button rectangles to match.
    private Bitmap resizeBitmap(Bitmap originBitmap){
        if(originBitmap == null){
            return originBitmap;
        }

        Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int displayWidth = display.getWidth();
        int newWidth = display.getWidth();
        int newHeight = 0;

        // For example, with a display 1080 wide and a 540x900 image, the scale is 2.0, so
        // newHeight is 1800.
        float widthScale = (float) newWidth / originBitmap.getWidth();
        newHeight = (int) (originBitmap.getHeight() * widthScale);

        Bitmap bitmap = Bitmap.createScaledBitmap(originBitmap, displayWidth, newHeight, false);
        tv.width = bitmap.getWidth();
        tv.height = bitmap.getHeight();

        int originWidth = originBitmap.getWidth();
        int originHeight = originBitmap.getHeight();
        // Each edge is scaled on its own, and the width and height come from the difference of the
        // scaled edges; for example, x=15, w=20 scaled from 540 to 1080 gives x=30, w=40.
        for(TVButton button : tab.buttons){
            int startX = button.x;
            int startY = button.y;
            int endY = startY + button.h;
            int endX = startX + button.w;

            int newStartX = scalePoint(startX, originWidth, newWidth);
            int newEndX = scalePoint(endX, originWidth, newWidth);
            int newStartY = scalePoint(startY, originHeight, newHeight);
            int newEndY = scalePoint(endY, originHeight, newHeight);

            button.x = newStartX;
            button.y = newStartY;
            button.w = newEndX - newStartX;
            button.h = newEndY - newStartY;
        }
        // The bounds must be rebuilt after the coordinates change, because the old rectangles were
        // in the coordinates of the unscaled image.
        createButtonBounds();
        loadPressedBitmap();
        loadErrorBitmap();
        createErrorButtons();
        originBitmap = bitmap;
        
        return originBitmap;

    }

    /**
     * The result truncates toward zero; for example, 7 on a 100 scale mapped to 150 gives 10.5,
     * which becomes 10.
     */
    private int scalePoint(int len, int maxLen, int newMaxLen) {
        float lenScale = (float) len / (float) maxLen;
        int newLen = (int) ((float) newMaxLen * lenScale);
        return newLen;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Once the image is loaded, its exact size wins and the measure spec is ignored; before
        // that, the view takes the sizes the spec offers.
        if (background != null) {
            setMeasuredDimension(background.getWidth(), background.getHeight());
        } else {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws in this order: the background, then the error overlays, then the pressed overlay
        // on top, each stretched over the whole button rectangle.
        if (background != null) {
            Paint paint = new Paint();
            canvas.drawBitmap(background, 0, 0, paint);
            for(TVButton button : tab.buttons){
                if(errorButtons.get(button) == true){
                    try{
                        canvas.drawBitmap(buttonPressedError, null, buttonBounds.get(button), null);
                    }catch(Exception e){
                        
                    }
                }
            }
            
            if(isDown && downButton != null){
            	Rect bound = buttonBounds.get(downButton);
            	try{
                    canvas.drawBitmap(buttonPressed, null, bound, null);
            	}catch(Exception e){
            		
            	}
            }
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event){
    	// Returning false here means the view does not take the gesture, so Android delivers no
    	// later events of it to this view.
    	if(tab.buttons.size() == 0){
    		return false;
    	}
    	
    	// ACTION_DOWN is consumed only when it lands on a button; otherwise false is returned and
    	// no ACTION_UP follows for this gesture.
    	if(event.getAction() == MotionEvent.ACTION_DOWN){
    		isDown = false;
    		downButton = getBoundButton((int) event.getX(), (int) event.getY());
    		if(downButton != null){
    			isDown = true;
    			if(listener != null){
    				TVButtonEvent buttonEvent = new TVButtonEvent();
    				buttonEvent.button = downButton;
    				buttonEvent.tab = tab;
    				buttonEvent.tv = tv;
    				buttonEvent.eventType = TVButtonEvent.DOWN;
    				listener.onButtonEvent(this, buttonEvent);
    			}
    			invalidate();
    			return true;
    		}
    	}else if(event.getAction() == MotionEvent.ACTION_UP){
    		if(!isDown || downButton == null){
    			return false;
    		}
    		
    		// The redraw is queued now but runs after the press state below is cleared, so it
    		// removes the pressed overlay.
    		invalidate();
    		TVButton upButton = getBoundButton((int) event.getX(), (int) event.getY());
    		// UP goes to the listener only when the finger lifts inside the same button it
    		// pressed; lifting elsewhere sends nothing.
    		if(isDown && downButton == upButton){
    			if(listener != null){
    				TVButtonEvent buttonEvent = new TVButtonEvent();
    				buttonEvent.button = downButton;
    				buttonEvent.tab = tab;
    				buttonEvent.tv = tv;
    				buttonEvent.eventType = TVButtonEvent.UP;
    				listener.onButtonEvent(this, buttonEvent);
    			}
    			isDown = false;
    			downButton = null;
    			return true;
    		}
    		isDown = false;	// lifted off the button: no longer pressed
    		downButton = null;
    	}
    	
    	return false;
    }
    
    /**
     * Edges are inclusive, so a touch exactly at x + w still hits the button; where buttons
     * overlap, the first in list order wins.
     */
    private TVButton getBoundButton(int x,  int y){
    	for(TVButton b : tab.buttons){
    		if(b.x <= x && b.y <= y && (b.x + b.w) >= x && (b.y + b.h) >= y){
    			return b;
    		}
    	}
    	return null;
    }
    
    public void setBackgroundLoadingListener(BackgroundLoadingListener backgroundLoadingListener){
    	this.backgroundLoadingListener = backgroundLoadingListener;
    }
    
    /**
     * Called only on the network path; a background found in the cache triggers neither method.
     */
    public interface BackgroundLoadingListener{
    	public void onLoadStart();
    	public void onLoadEnd();
    }
    
    public static interface TVButtonEventListener{
    	public void onButtonEvent(TVTabView view, TVButtonEvent event);
    }
    
    /**
     * eventType holds DOWN or UP, and tv and tab identify where the button lives.
     */
    public static class TVButtonEvent{
    	public TVTab tab;
    	public TVButton button;
    	public TV tv;
    	public int eventType;
    	//when click UP action is sent
    	public static final int UP = 2;
    	//when touch DOWN action is sent
    	public static final int DOWN = 1;
    }
}
