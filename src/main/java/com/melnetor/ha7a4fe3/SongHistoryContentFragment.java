/*
 * Lists recently played tracks. Each onResume starts a background thread that fetches History,
 * splits each track title into artist and title on " - " the same way the player service does, and
 * builds Song rows, with thumbnail URLs only when the stream is live. The rows then replace the
 * list on the UI thread through the Activity kept from onAttach.
 */
package com.melnetor.ha7a4fe3;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {

	View view;
	ArrayList<Song> songs = new ArrayList<>();

	Activity activity;
	SongHistoryListAdapter songHistoryListAdapter;

	@Override
	public void onAttach(Context c){
		super.onAttach(c);
		// The Activity is kept because the fetch thread needs runOnUiThread to touch the list; it
		// stays null if the context is not an Activity.
		if(c instanceof Activity){
			activity = (Activity) c;
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view =  inflater.inflate(R.layout.song_history, container, false);
		initListView();
		return view;
	}

	@Override
	public void onResume() {
		Log.d("RESUMING","RESUMING");
		// Refetches on every resume, so returning to the screen refreshes the list.
		getHistory();
		super.onResume();
	}

	private void initListView() {
		songHistoryListAdapter = new SongHistoryListAdapter(view.getContext(), songs);
		((ListView) view.findViewById(R.id.lvMain)).setAdapter(songHistoryListAdapter);
	}

	private void getHistory() {
		new Thread() {
			@Override
			public void run() {
				JSONObject history = APIManager.getDataFromServer("History");
				ConfigSingleton configSingleton = ConfigSingleton.getInstance();
				if(history != null) {
					try {
						JSONArray historyList = history.getJSONArray("tracks");
						// songs is the adapter's backing list. The rows are gathered here, then
						// songs is refilled and the adapter notified on the UI thread.
						final ArrayList<Song> fetched = new ArrayList<>();
						String songTitle;
						String artistName;
						for(int i = 0; i < historyList.length(); i++){
							JSONObject track = historyList.getJSONObject(i);
							// "Artist - Song" gives artist Artist and title Song; a title without
							// " - " is kept whole with no artist.
							if (!track.getString("title").contains(" - ")){
								artistName = "";
								songTitle = track.getString("title");
							} else {
								String[] artistSong = track.getString("title").split(" - ");
								if(artistSong.length != 0){
									if(artistSong.length == 1){
										artistName = "";
										songTitle = artistSong[0];
									} else {
										artistName = artistSong[0];
										songTitle = artistSong[1];
									}
								} else {
									artistName = "";
									songTitle = "";
								}
							}

							// Only the small artwork_url is read; bigImageUrl and time are left
							// empty.
							if(configSingleton.getLive())
							{
								fetched.add(new Song(songTitle,artistName,track.getString("artwork_url"),"",""));
							} else
							{
								fetched.add(new Song(songTitle,artistName,"","",""));
							}

						}
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								songs.clear();
								songs.addAll(fetched);
								songHistoryListAdapter.notifyDataSetChanged();
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
}
