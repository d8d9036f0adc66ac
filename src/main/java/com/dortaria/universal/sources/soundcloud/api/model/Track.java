/*
 * Reads each field with the opt getters, so a missing key gives 0 or "" instead of an exception.
 * The user name comes from the nested "user" object. Identity depends on the id alone.
 */
package com.dortaria.universal.sources.soundcloud.api.model;

import org.json.JSONObject;

/**
 * A track of the SoundCloud API's track JSON. Two tracks with one id are the same track.
 */
public class Track {
    private final long id;
    private final String title, user, streamUrl, downloadUrl, permalink;

    public Track(JSONObject json) {
        id = json.optLong("id");
        title = json.optString("title");
        JSONObject owner = json.optJSONObject("user");
        // Without a "user" object, the user name is the empty string.
        user = owner == null ? "" : owner.optString("username");
        streamUrl = json.optString("stream_url");
        downloadUrl = json.optString("download_url");
        permalink = json.optString("permalink_url");
    }

    public String getTitle() {
        return title;
    }

    public String getUser() {
        return user;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getPermalink() {
        return permalink;
    }

    @Override
    public boolean equals(Object o) {
        // Only ids are compared, and hashCode agrees with this. Tracks whose JSON has no id all
        // get 0 and count as equal.
        return o instanceof Track && ((Track) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
