/*
 * Hosts a single fragment in the activity's content area. onCreate gets a Bundle from the
 * overridable arguments(), creates the fragment class stored in it under FRAGMENT_CLASS, and
 * passes that same Bundle to it as its arguments. Subclasses pick a different screen by returning
 * other extras. A back press goes first to the fragment when it implements PlaybackHost.
 */
package com.dortaria.universal;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dortaria.universal.callbacks.PlaybackHost;
import com.dortaria.universal.soundcloud.SoundCloudFragment;
import com.oke.stream.R;

/**
 * The launcher: shows SoundCloudFragment with the arguments and mode of the app's settings.
 */
public class MainActivity extends FragmentActivity {

    /** Keys of the fragment's String[] arguments, its class and its mode. */
    public static final String FRAGMENT_ARGS = "F", FRAGMENT_CLASS = "G", FRAGMENT_MODE = "H";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager has already restored the fragment, so replacing it
        // here would throw away its saved state.
        if (savedInstanceState != null) return;
        Bundle args = arguments();
        // The Bundle holds a Class object. Its name is what Fragment.instantiate needs, and the
        // fragment receives the whole Bundle, with its args and mode.
        Fragment fragment = Fragment.instantiate(this, ((Class<?>) args.getSerializable(FRAGMENT_CLASS)).getName(), args);
        // commitNow attaches the fragment before onCreate returns, so the fragment's views can be
        // found right after the activity is set up.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
    }

    protected Bundle arguments() {
        Bundle args = new Bundle();
        args.putStringArray(FRAGMENT_ARGS, getResources().getStringArray(R.array.soundcloud_args));
        args.putString(FRAGMENT_MODE, getString(R.string.soundcloud_mode));
        args.putSerializable(FRAGMENT_CLASS, SoundCloudFragment.class);
        return args;
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The press is used only when the fragment is a PlaybackHost and collapsePlayer returns
        // true; otherwise the default back handling runs.
        if (!(fragment instanceof PlaybackHost && ((PlaybackHost) fragment).collapsePlayer()))
            super.onBackPressed();
    }
}
