/*
 * Shows a list of Song objects in a list view, one song_item row per song with its title, artist,
 * time and picture; rows handed back for reuse are refilled rather than inflated again.
 */
package com.melnetor.ha7a4fe3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {	
	Context ctx;
	LayoutInflater lInflater;
	ArrayList<Song> objects;
	public ImageLoader imageLoader;	
	
	SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
		ctx = context;
		objects = songs;
		lInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader();
		// Each new adapter gets its own image loader and clears that loader's cache first.
		imageLoader.clearCache();	
	}

	// кол-во элементов
	@Override
	public int getCount() {
		return objects.size();
	}

	// элемент по позиции
	@Override
	public Object getItem(int position) {
		return objects.get(position);
	}

	// id по позиции
	@Override
	public long getItemId(int position) {
		// The id is simply the row index, so it follows the song's place in the list.
		return position;
	}	

	// пункт списка
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Passing false inflates with the parent's layout params without attaching, since the
			// list view adds the row itself.
			view = lInflater.inflate(R.layout.song_item, parent, false);
		}
		
		// For a position past the end, or a null song, the row is returned unfilled, so a reused
		// row keeps its old text.
		if(position<getCount()){
		Song song = getSong(position);
		if(song!=null){
		((TextView) view.findViewById(R.id.songTitle)).setText(song.title);
		((TextView) view.findViewById(R.id.songArtist)).setText(song.artist);
		((TextView) view.findViewById(R.id.songTime)).setText(song.time);
		imageLoader.DisplayImage(song.imageUrl, ((ImageView) view.findViewById(R.id.songImage)), R.drawable.avatar);
										
		}}

		return view;
	}

	
	// предмет по позиции
	Song getSong(int position) {
		return ((Song) getItem(position));
	}	
	
}
