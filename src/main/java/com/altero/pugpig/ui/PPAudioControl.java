/*
 * Builds a vertical list with one row for each page of the data source that has an audio link, and
 * plays that link through a single MediaPlayer. Tapping a row stops whatever is playing and starts
 * that row's track. Tapping the row that is playing only stops it. player and playing are shared
 * by all rows, so one track plays at a time.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;

import java.io.IOException;
import java.net.URL;

/**
 * The sound player of the reader: lists the pages that link an audio track and plays the one
 * tapped (a second tap stops it).
 */
public class PPAudioControl extends LinearLayout {

    public static final String kAudioRel = "http://schema.pugpig.com/audio";

    private DocumentDataSource dataSource;
    private MediaPlayer player;
    private URL playing;

    public PPAudioControl(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setDataSource(DocumentDataSource dataSource) {
        this.dataSource = dataSource;
        refreshTracklist();
    }

    public void refreshTracklist() {
        removeAllViews();
        // Only an extended data source gives page links and titles; any other source, or null,
        // leaves the list empty.
        if (!(dataSource instanceof DocumentExtendedDataSource)) {
            return;
        }
        DocumentExtendedDataSource ds = (DocumentExtendedDataSource) dataSource;
        // Pages without an audio link get no row.
        for (int page = 0; page < ds.numberOfPages(); page++) {
            final URL track = ds.linkForPageNumber(page, kAudioRel);
            if (track != null) {
                TextView item = new TextView(getContext());
                item.setPadding(16, 16, 16, 16);
                item.setText(ds.titleForPageNumber(page));
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        play(track);
                    }
                });
                addView(item);
            }
        }
    }

    private void play(URL track) {
        // This is compared before stop clears playing. Tapping the playing row makes same true, so
        // the track stops and is not restarted.
        boolean same = track.equals(playing);
        stop();
        if (same) {
            return;
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(track.toString());
            // Preparation runs in the background, and playback starts from the prepared listener
            // rather than here.
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // playing is set only once setup succeeds. On an IOException, stop releases the player
            // and clears both fields.
            playing = track;
        } catch (IOException e) {
            stop();
        }
    }

    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        playing = null;
    }
}
