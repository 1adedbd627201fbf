// Stand-in for PLDroidPlayer's PLVideoView (not served by any registry): the platform's VideoView, handing
// its MediaPlayer events on to the PLMediaPlayer listeners and showing the buffering indicator view until
// the video starts rendering and while the player buffers (MediaPlayer info 701 to 702). The VideoView always
// keeps the video's aspect ratio.
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

import com.pili.pldroid.player.PLMediaPlayer;

/**
 * A platform VideoView whose MediaPlayer events reach PLDroid-style listeners, each call given a
 * new empty PLMediaPlayer rather than the playing player.
 */
public class PLVideoView extends VideoView {

    private View bufferingIndicator;
    private PLMediaPlayer.OnPreparedListener onPrepared;
    private PLMediaPlayer.OnInfoListener onInfo;
    private PLMediaPlayer.OnBufferingUpdateListener onBufferingUpdate;
    private PLMediaPlayer.OnErrorListener onError;
    private PLMediaPlayer.OnCompletionListener onCompletion;

    public PLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        if (onBufferingUpdate != null) {
                            onBufferingUpdate.onBufferingUpdate(new PLMediaPlayer(), percent);
                        }
                    }
                });
                if (onPrepared != null) {
                    onPrepared.onPrepared(new PLMediaPlayer());
                }
            }
        });
        super.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (bufferingIndicator != null && what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    bufferingIndicator.setVisibility(VISIBLE);
                } else if (bufferingIndicator != null && (what == MediaPlayer.MEDIA_INFO_BUFFERING_END
                        || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)) {
                    bufferingIndicator.setVisibility(GONE);
                }
                return onInfo != null && onInfo.onInfo(new PLMediaPlayer(), what, extra);
            }
        });
        super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The platform's what code goes out as the error code, not one of PLDroid's own
                // codes, and extra is dropped.
                return onError != null && onError.onError(new PLMediaPlayer(), what);
            }
        });
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (onCompletion != null) {
                    onCompletion.onCompletion(new PLMediaPlayer());
                }
            }
        });
    }

    public void setOnPreparedListener(PLMediaPlayer.OnPreparedListener listener) {
        onPrepared = listener;
    }

    public void setOnInfoListener(PLMediaPlayer.OnInfoListener listener) {
        onInfo = listener;
    }

    public void setOnBufferingUpdateListener(PLMediaPlayer.OnBufferingUpdateListener listener) {
        onBufferingUpdate = listener;
    }

    public void setOnErrorListener(PLMediaPlayer.OnErrorListener listener) {
        onError = listener;
    }

    public void setOnCompletionListener(PLMediaPlayer.OnCompletionListener listener) {
        onCompletion = listener;
    }

    public void setBufferingIndicator(View view) {
        bufferingIndicator = view;
    }

    /** The platform VideoView sizes itself to the video's aspect ratio; this only lays it out again. */
    public void setDisplayAspectRatio(int ratio) {
        // The ratio is ignored, unlike PLDroid, where it picks how the video fills the view.
        requestLayout();
    }

    public void seekTo(long msec) {
        super.seekTo((int) msec);
    }
}
