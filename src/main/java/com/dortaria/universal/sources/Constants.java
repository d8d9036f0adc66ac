/*
 * A shared mode value, passed as the fragment mode for playlist mode.
 */
package com.dortaria.universal.sources;

public class Constants {
    public static final String PLAYLIST_MODE = "playlist_mode";
}
