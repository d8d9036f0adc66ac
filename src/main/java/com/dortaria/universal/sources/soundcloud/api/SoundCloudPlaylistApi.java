package com.dortaria.universal.sources.soundcloud.api;

import com.dortaria.universal.sources.soundcloud.api.model.Track;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.List;

/**
 * A page-based feed of named playlists at an address: {"pages": n, "tracks": [...]}, pages from 1.
 * A failed request gives null.
 */
public class SoundCloudPlaylistApi {
    private final String address;
    /**
     * Set by each successful answer and kept through a failure. It is 0 before any answer.
     */
    private int pageCount;

    public SoundCloudPlaylistApi(String address) {
        this.address = address;
    }

    public List<Track> getTracks(String name, int page) {
        try {
            // The name is URL-encoded, so "jazz and blues" is sent as jazz+and+blues.
            JSONObject json = new JSONObject(SoundCloudApi.get(address + "?name=" + URLEncoder.encode(name, "UTF-8") + "&page=" + page));
            pageCount = json.getInt("pages");
            return SoundCloudApi.parse(json.getJSONArray("tracks"));
        } catch (Exception e) {
            return null;
        }
    }

    /** @return the page count of the last answer */
    public int getPageCount() {
        return pageCount;
    }
}
