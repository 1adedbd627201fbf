// Stand-in for PLDroidPlayer's PLMediaPlayer (not served by any registry): the platform's
// android.media.MediaPlayer that a PLVideoView plays with, and the listener interfaces the app implements.
package com.pili.pldroid.player;

import android.media.MediaPlayer;

public class PLMediaPlayer {

    public interface OnPreparedListener {
        void onPrepared(PLMediaPlayer player);
    }

    public interface OnInfoListener {
        boolean onInfo(PLMediaPlayer player, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(PLMediaPlayer player, int percent);
    }

    public interface OnErrorListener {
        boolean onError(PLMediaPlayer player, int errorCode);
    }

    public interface OnCompletionListener {
        void onCompletion(PLMediaPlayer player);
    }

    private final MediaPlayer mediaPlayer;

    public PLMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }
}
