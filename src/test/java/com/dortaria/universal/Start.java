/*
 * Starts the stub server, points the API base property at it, launches MainActivity and waits for
 * the list to fill. It then prints each visible row's first text with line breaks replaced by
 * spaces.
 */
package com.dortaria.universal;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oke.stream.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import soundcloud.ApiServer;

/** The start: runs the app in its host, Robolectric, against the stub server, and prints what its list shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        HttpServer server = ApiServer.start();
        // The property has to be set before the activity starts its first request.
        System.setProperty("soundcloud.api", "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort());
        RecyclerView library = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.recyclerview);
        // Loads finish off the main thread, so the loop sleeps and then idles the main looper so
        // that posted results are applied. It gives up after 500 rounds of 10 ms.
        for (int i = 0; i < 500 && library.getAdapter().getItemCount() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = 0; i < library.getChildCount(); i++)
            System.out.println(((TextView) ((ViewGroup) library.getChildAt(i)).getChildAt(0)).getText().toString().replace('\n', ' '));
        // Stops the server with no delay.
        server.stop(0);
    }
}
