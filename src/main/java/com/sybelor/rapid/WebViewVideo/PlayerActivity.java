/*
 * Plays the video whose address comes in the intent's url extra, in a VideoView with standard
 * media controls.
 */
package com.sybelor.rapid.WebViewVideo;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.sybelor.rapid.R;

/**
 * Actividad para ver video a pantalla completa
 */
public class PlayerActivity extends AppCompatActivity {

    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_activity);

        String url = getIntent().getStringExtra("url");

        videoView = findViewById(R.id.videoView);
        // Anchored to the video view so the play, pause and seek controls appear over it; start
        // asks playback to begin as soon as the stream is ready.
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }
}
