/*
 * Tests the history list against the local station server, whose state outlasts each test. Each
 * setup puts three tracks on air, so the two before the last top the history: Song P, then Song N,
 * with anything older below. Rows fill from other threads, so checks either wait with
 * Station.await, which also runs the main looper, or sleep in real time to hold the looper still.
 */
package com.melnetor.ha7a4fe3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SongHistoryTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startStation() throws Exception {
        Station.start();
        Station.onAir("Artist M - Song N");
        Station.onAir("Artist O - Song P");
        Station.onAir("Artist Q - Song R");
        ConfigSingleton.resetInstance();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * The click's work is run on the looper, then the wait lasts until the adapter holds at least
     * the two tracks that setup put in history.
     */
    private ListAdapter openHistory() throws Exception {
        activity.findViewById(R.id.historyButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = activity.findViewById(R.id.lvMain);
        Station.await(() -> list.getAdapter().getCount() > 1);
        return list.getAdapter();
    }

    /**
     * Reads the centre pixel of the view's bitmap; the view must hold a BitmapDrawable.
     */
    private static int colour(ImageView image) {
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void historyListsTracksNewestFirstWithArtwork() throws Exception {
        ListAdapter adapter = openHistory();
        View row = adapter.getView(0, null, null);
        assertEquals("Song P", ((TextView) row.findViewById(R.id.songTitle)).getText().toString());
        assertEquals("Artist O", ((TextView) row.findViewById(R.id.songArtist)).getText().toString());
        assertEquals("Song N", ((Song) adapter.getItem(1)).title);

        JSONArray tracks = APIManager.getDataFromServer("History").getJSONArray("tracks");
        // The colour the first history track's artwork should decode to, fetched straight from the
        // URL the server gives for it.
        final int artwork = Station.colour(tracks.getJSONObject(0).getString("artwork_url"));
        final ImageView image = row.findViewById(R.id.songImage);
        Station.await(() -> colour(image) == artwork);
        assertEquals(artwork, colour(image));

        // A resume fetches the list again; the rows change on the UI thread only.
        Station.onAir("Artist S - Song T");
        controller.pause().resume();
        // Real time only, with the main looper held, so the refetch can finish on its own thread
        // while its result isn't shown yet.
        Thread.sleep(1000);
        assertEquals("Song P", ((Song) adapter.getItem(0)).title);
        // Putting Song T on air moved Song R to the top of the history.
        Station.await(() -> "Song R".equals(((Song) adapter.getItem(0)).title));
        assertEquals("Song R", ((Song) adapter.getItem(0)).title);
    }

    @Test
    public void placeholderWhenNotLiveOrImageFails() throws Exception {
        ImageView placeholder = new ImageView(activity);
        placeholder.setImageResource(R.drawable.avatar);
        // With the private live flag off, rows get the placeholder instead of loaded artwork.
        ReflectionHelpers.setField(ConfigSingleton.getInstance(), "live", false);
        ImageView notLive = openHistory().getView(0, null, null).findViewById(R.id.songImage);
        ImageView failed = new ImageView(activity);
        new ImageLoader().DisplayImage("http://localhost:1/art.png", failed, R.drawable.avatar);
        // Real time for the loader's own thread to fail; the idle then runs what it posted to the
        // main thread.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(colour(placeholder), colour(notLive));
        assertEquals(colour(placeholder), colour(failed));
    }
}
