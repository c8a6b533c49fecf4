/*
 * Binds the shared list of Song rows to song_item views for the history ListView, reusing
 * convertView when the list hands one back. Artwork goes to ImageLoader.DisplayImage with a
 * placeholder drawable; each adapter creates its own loader and clears that loader's cache right
 * away.
 */
package com.melnetor.m33ec68018;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
        // Position doubles as the id, so ids change whenever the list is refilled.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflate only when no recycled row is given; otherwise the old row's views are
        // overwritten below.
        if (view == null) {
            view = lInflater.inflate(R.layout.song_item, parent, false);
        }

        if (position < getCount()) {

            Song p = getSong(position);

            if (p != null) {
                ((TextView) view.findViewById(R.id.songTitle)).setText(p.title);
                ((TextView) view.findViewById(R.id.songArtist)).setText(p.artist);
                ((TextView) view.findViewById(R.id.songTime)).setText(p.time);
                // The URL is empty for rows fetched outside live mode; the avatar drawable is
                // passed as the placeholder.
                this.imageLoader.DisplayImage(p.imageUrl, view.findViewById(R.id.songImage), R.drawable.avatar);
            }
        }
        return view;
    }

    // текущий объект
    Song getSong(int position) {
        return ((Song) getItem(position));
    }
}
