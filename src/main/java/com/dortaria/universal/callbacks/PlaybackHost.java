package com.dortaria.universal.callbacks;

/**
 * MainActivity asks the fragment under android.R.id.content first on back.
 */
public interface PlaybackHost {
    /** @return true when the back press was used to collapse the player */
    boolean collapsePlayer();

    boolean isTitleHidden();
}
