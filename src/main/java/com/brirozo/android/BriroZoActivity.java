/*
 * Creates one BriroZoView as the activity's whole content and forwards onResume, onPause and
 * onDestroy to the view's resume, pause and close.
 */
package com.brirozo.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher activity. Shows the game's view and runs its loop while the activity is resumed.
 */
public final class BriroZoActivity extends Activity {
    private BriroZoView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new BriroZoView(this);
        setContentView(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        view.resume();
    }

    @Override
    protected void onPause() {
        // The view is paused before super.onPause and closed before super.onDestroy, the reverse
        // of onResume, where super runs first.
        view.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        view.close();
        super.onDestroy();
    }
}
