package com.dortaria.universal;

import android.os.Bundle;

/**
 * Opens the fragment class given under FRAGMENT_CLASS, with the intent's extras as its arguments.
 */
public class HolderActivity extends MainActivity {

    /**
     * The extras must carry FRAGMENT_CLASS, FRAGMENT_ARGS and FRAGMENT_MODE, as arguments() builds
     * them.
     */
    @Override
    protected Bundle arguments() {
        return getIntent().getExtras();
    }
}
