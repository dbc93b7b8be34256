/*
 * Help tab whose creation only runs the base activity's setup and sets no layout of its own.
 */
package com.zenroza.mobile;

import android.os.Bundle;

public class HomeTabsHelpActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

}
