package cn.cyvetia.util;

import android.media.MediaRecorder;

import cn.cyvetia.config.StoragePaths;

import java.io.File;
import java.io.IOException;

/**
 * Records one voice clip from the microphone as AMR into <files>/voices/voice_<millis>.amr.
 */
public class VoiceRecorder {
    private MediaRecorder recorder = null;
    private String voicePath = null;

    /**
     * Starts recording. Throws IOException when the recorder cannot be prepared (no file, or no
     * record permission); a recorder that then refuses to start throws a RuntimeException.
     */
    public void start() throws IOException {
        File dir = new File(StoragePaths.getFilesDir() + File.separator + "voices");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        voicePath = new File(dir, "voice_" + System.currentTimeMillis() + ".amr").getAbsolutePath();
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(voicePath);
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            recorder.release();
            recorder = null;
            throw e;
        }
    }

    public void stop() {
        if (recorder != null) {
            try {
                recorder.stop();
            } finally {
                recorder.release();
                recorder = null;
            }
        }
    }

    /**
     * The loudest level since the last call, 0 to 32767; 0 when not recording.
     */
    public double getAmplitude() {
        return recorder == null ? 0 : recorder.getMaxAmplitude();
    }

    public String getVoicePath() {
        return voicePath;
    }
}
