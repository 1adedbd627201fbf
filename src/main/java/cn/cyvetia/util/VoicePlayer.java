/*
 * Plays voice clips through one MediaPlayer at a time. play releases any current player, builds a
 * new one, prepares it asynchronously and starts it once prepared. Completion, a playback error
 * and a failed setup all end in stop, which releases the player and tells the listener that tag
 * stopped. play reports the start only after setup succeeds, so a clip whose source is rejected
 * produces no start event.
 */
package cn.cyvetia.util;

import android.media.MediaPlayer;

/**
 * Plays one voice message at a time, from a local path or a URL. The listener hears, with the
 * message's tag, when playing starts and when it ends, fails or is stopped.
 */
public class VoicePlayer {
    /**
     * Non-null from play until stop; isPlaying reads only this, so it is already true while the
     * clip is still preparing.
     */
    private MediaPlayer player = null;
    private String tag = null;
    private PlayListener listener = null;

    public interface PlayListener {
        void onStateChanged(String tag, boolean playing);
    }

    public void setPlayListener(PlayListener listener) {
        this.listener = listener;
    }

    public boolean isPlaying() {
        return player != null;
    }

    public void play(String tag, String pathOrUrl) {
        // Runs before tag is replaced, so a clip that is cut off is reported stopped under its own
        // tag.
        stop();
        this.tag = tag;
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stop();
                // Returning true marks the error as handled, so the completion listener is not
                // called as well.
                return true;
            }
        });
        try {
            player.setDataSource(pathOrUrl);
            player.prepareAsync();
        } catch (Exception e) {
            stop();
            return;
        }
        if (listener != null) {
            listener.onStateChanged(tag, true);
        }
    }

    public void stop() {
        if (player != null) {
            player.release();
            // Cleared here so that a second stop, for example after completion, reports nothing
            // more.
            player = null;
            if (listener != null) {
                listener.onStateChanged(tag, false);
            }
        }
    }
}
