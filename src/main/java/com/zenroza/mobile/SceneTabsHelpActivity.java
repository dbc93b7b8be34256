/*
 * Shows the scenes help layout as the whole content of an activity, and nothing more.
 */
package com.zenroza.mobile;

import android.os.Bundle;

import com.zenroza.android.R;

public class SceneTabsHelpActivity extends BaseActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_scenes);
    }

}
