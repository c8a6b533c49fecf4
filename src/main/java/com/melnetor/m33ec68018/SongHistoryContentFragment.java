/*
 * Shows the song history as a list and fetches it again from the server every time the fragment
 * resumes. The fetch splits each track's "Artist - Title" string the same way as the now-playing
 * poll, keeps artwork only in live mode and hands the finished rows to the UI thread. The fragment
 * and its adapter share one ArrayList, so the adapter sees new rows as soon as that list is
 * refilled and notified.
 */
package com.melnetor.m33ec68018;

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
    View rootView;
    Activity activity;
    SongHistoryListAdapter songHistoryListAdapter;
    ArrayList<Song> songs = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity is needed later for runOnUiThread; it stays null when the context is not an
        // Activity.
        if (context instanceof Activity){
            this.activity =(Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.song_history, container,  false);
        initListView();
        return rootView;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        // Runs on every resume, so coming back to the page reloads the history.
        getHistory();
        super.onResume();
    }

    private void initListView() {
        // The adapter receives this very list object, which getHistory later refills in place.
        this.songHistoryListAdapter = new SongHistoryListAdapter(rootView.getContext(), this.songs);
        ListView lvMain = rootView.findViewById(R.id.lvMain);
        lvMain.setAdapter(this.songHistoryListAdapter);
    }

    /**
     * The fetch runs on a background thread into a list of its own. songs is the same list the
     * adapter holds, so it is refilled in place rather than replaced, on the UI thread together
     * with the adapter's notification.
     */
    private void getHistory() {
        new Thread() {
            public void run() {
                // A null response leaves the current rows unchanged.
                JSONObject data = APIManager.getDataFromServer("History");
                ConfigSingleton config = ConfigSingleton.getInstance();
                if(data != null) {
                    try {
                        JSONArray tracks = data.getJSONArray("tracks");
                        // songs changes only once all tracks were read, so a failed fetch keeps
                        // the previous rows.
                        final ArrayList<Song> fetched = new ArrayList<>();
                        for (int i = 0; i < tracks.length(); ++i) {
                            JSONObject song = tracks.getJSONObject(i);
                            String title, artist;
                            // Same split as the now-playing poll: "A - B - C" gives artist "A" and
                            // title "B - C".
                            if (!song.getString("title").contains(" - ")) {
                                title = song.getString("title");
                                artist = "";
                            }
                            else {
                                String[] separated = song.getString("title").split(" - ", 2);
                                title = separated[1];
                                artist = separated[0];
                            }
                            // Only live mode keeps the small artwork_url; the big image and the
                            // time stay empty in both branches.
                            if (config.getLive()) {
                                fetched.add(new Song(title, artist, song.getString("artwork_url"), "", ""));
                            }
                            else {
                                fetched.add(new Song(title, artist, "", "", ""));
                            }
                        }
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // UPDATE DISPLAY ELEMENTS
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
