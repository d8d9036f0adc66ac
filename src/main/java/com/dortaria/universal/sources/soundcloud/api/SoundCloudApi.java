/*
 * Builds a URL from the base, the owner path and the client id, offset and limit. It fetches the
 * body and turns each JSON array element into a Track. Any exception on the way gives null. get
 * and parse have package access and are reused by SoundCloudPlaylistApi.
 */
package com.dortaria.universal.sources.soundcloud.api;

import com.dortaria.universal.sources.soundcloud.api.model.Track;

import org.json.JSONArray;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The SoundCloud web API, at the address of the system property "soundcloud.api". A failed request gives null.
 */
public class SoundCloudApi {
    private final String clientId;

    public SoundCloudApi(String clientId) {
        this.clientId = clientId;
    }

    public List<Track> getUserTracks(long userId, int offset, int limit) {
        return getTracks("/users/" + userId, offset, limit);
    }

    public List<Track> getPlaylistTracks(long playlistId, int offset, int limit) {
        return getTracks("/playlists/" + playlistId, offset, limit);
    }

    private List<Track> getTracks(String owner, int offset, int limit) {
        // The property is read on every call, so changing it at runtime redirects later requests.
        String base = System.getProperty("soundcloud.api", "https://api.soundcloud.com");
        try {
            // For user 7, offset 20 and limit 10, the request goes to base +
            // "/users/7/tracks?client_id=…&offset=20&limit=10".
            return parse(new JSONArray(get(base + owner + "/tracks?client_id=" + clientId + "&offset=" + offset + "&limit=" + limit)));
        } catch (Exception e) {
            return null;
        }
    }

    static String get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            // The "\A" delimiter matches only the start of input, so next() returns the whole
            // body; an empty body makes next() throw.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    static List<Track> parse(JSONArray json) {
        List<Track> tracks = new ArrayList<>();
        for (int i = 0; i < json.length(); i++)
            tracks.add(new Track(json.optJSONObject(i)));
        return tracks;
    }
}
