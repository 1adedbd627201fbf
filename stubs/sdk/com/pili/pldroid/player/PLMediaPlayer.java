// Stand-in for PLDroidPlayer's PLMediaPlayer (not served by any registry): the player a PLVideoView hands to the
// listener interfaces the app implements (PLVideoView plays with the platform's android.media.MediaPlayer).
package com.pili.pldroid.player;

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
}
