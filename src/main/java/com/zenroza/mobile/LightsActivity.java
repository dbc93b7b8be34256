/*
 * Hosts three device category screens as tabs with image indicators. onCreate builds the tab host
 * once. Each tab starts its own activity for lights, climate, or shades and windows, and uses an
 * inflated image layout as its indicator. Every resume sets PollLoop.updateTriggersAndSchedules to
 * true.
 */
package com.zenroza.mobile;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenroza.android.R;
import com.zenroza.mobile.backend.PollLoop;

public class LightsActivity extends TabActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        changeDeviceTabs();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Set on each resume of the tab host, not only the first.
        PollLoop.updateTriggersAndSchedules = true;
    }

    /**
     * Tabs take indexes in the order they are added, so the lights tab is index 0 and shown first.
     * The tags lightTab1 to lightTab3 name them in the tab host.
     */
    public void changeDeviceTabs() {
        setContentView(R.layout.lights);
        TabHost tabHost = this.getTabHost();
        getResources();

        tabHost.addTab(tabHost
                .newTabSpec("lightTab1")
                .setIndicator(createADVANCEDTabIndicator(R.drawable.devices))
                .setContent(
                        new Intent(this, LightsTabLightActivity.class)));

        tabHost.addTab(tabHost
                .newTabSpec("lightTab2")
                .setIndicator(createADVANCEDTabIndicator(R.drawable.climate))
                .setContent(
                        new Intent(this, LightsTabClimateActivity.class)));

        tabHost.addTab(tabHost
                .newTabSpec("lightTab3")
                .setIndicator(createADVANCEDTabIndicator(R.drawable.shades_and_windows))
                .setContent(
                        new Intent(this, LightsTabWindowsActivity.class)));
    }



    /**
     * This function inflates the view with label
     * @param labelId string resource of the label, 0 for none
     * @return the indicator view
     */
    private View createTabIndicator(int labelId) {
        View indicator = getLayoutInflater().inflate(
                R.layout.toptab_indicator, null);

        if (labelId != 0) {
            TextView tv = (TextView) indicator.findViewById(R.id.textTopTab);
            tv.setText(labelId);
        }

        return indicator;
    }


    /**
     * This function inflates the image indicator layout with the provided image
     * @param imageId drawable resource of the image, 0 for none
     * @return the indicator view
     */
    private View createADVANCEDTabIndicator(int imageId) {
        // Inflated without a parent, since the tab host attaches the indicator itself.
        View indicator = getLayoutInflater().inflate(
                R.layout.toptab_image_indicator, null);

        // An id of 0 keeps the layout's own image. bringToFront moves the image above its siblings
        // in the indicator layout.
        if (imageId != 0) {
            ImageView tabImageView = (ImageView) indicator.findViewById(R.id.iconTopTab);
            tabImageView.setImageResource(imageId);
            tabImageView.bringToFront();
        }

        return indicator;
    }

}
