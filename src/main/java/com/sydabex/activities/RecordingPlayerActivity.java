package com.sydabex.activities;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.sydabex.FragmentActivityBase;
import com.sydabex.R;
import com.sydabex.common.util.ANWDebug;

/**
 * Plays the conference recording that a player link (https://host/player/?q=...,
 * DispatcherActivity.uri) names: the server answers the link with the recording itself, which
 * plays with the media controls over it.
 */
public class RecordingPlayerActivity extends FragmentActivityBase {

    private static final String TAG = "RecordingPlayerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording_player);

        ANWDebug.log(TAG, "Playing " + DispatcherActivity.uri);
        VideoView player = findViewById(R.id.recording_player_video);
        MediaController controls = new MediaController(this);
        controls.setAnchorView(player);
        player.setMediaController(controls);
        player.setOnPreparedListener(mediaPlayer -> player.start());
        player.setVideoURI(Uri.parse(DispatcherActivity.uri));
    }
}
