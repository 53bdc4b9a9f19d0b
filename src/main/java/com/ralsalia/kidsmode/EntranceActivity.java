package com.ralsalia.kidsmode;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.tcl.kidsmode.R;
import com.ralsalia.kidsmode.ui.KidsModeNavigator;

/**
 * First-run screen. Its start button marks the app as launched and goes on to the storage
 * permission, whose screen goes on with the setup chain.
 */
public class EntranceActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrance);
        findViewById(R.id.start).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // A caller that sets cancel_back_press leaves only the buttons to move on.
        if (!getIntent().getBooleanExtra("cancel_back_press", false)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        KidsModeNavigator.markLaunched(this);
        KidsModeNavigator.openPermissionScreen(this);
        finish();
    }
}
