package com.example.sample.legacy;

import android.view.View;

/** Lies in the package that the sample's configuration excludes: it stays as compiled. */
public class LegacyClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        // GONE hides the view and gives up its layout space.
        view.setVisibility(View.GONE);
    }
}
