// Stand-in for the codec part of the native audio decoder (XmAudioDecoder of the native SDK): the stand-in camera sends
// 16-bit little-endian mono PCM at 8 kHz, which is played as it comes through an AudioTrack.
package com.nordaren.core.view.decoderView;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.nordaren.core.model.XmSysDataDef;

public class XmAudioDecoder implements AudioDecoder {
    private static final int SAMPLE_RATE = 8000;

    private AudioTrack track;
    private boolean decoding;
    private boolean paused;
    private volatile boolean audioEnabled = true;

    @Override
    public synchronized boolean initDecode() {
        if (track == null) {
            int minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 3200) * 2, AudioTrack.MODE_STREAM);
        }
        return track.getState() == AudioTrack.STATE_INITIALIZED;
    }

    @Override
    public synchronized boolean startDecode() {
        if (track == null) {
            return false;
        }
        if (!decoding || paused) {
            track.play();
        }
        decoding = true;
        paused = false;
        return true;
    }

    @Override
    public synchronized boolean pauseDecode(boolean pause) {
        if (track == null) {
            return false;
        }
        if (pause && decoding && !paused) {
            track.pause();
        } else if (!pause && decoding && paused) {
            track.play();
        }
        paused = pause;
        return true;
    }

    @Override
    public synchronized boolean stopDecode() {
        if (track == null) {
            return false;
        }
        if (decoding) {
            track.stop();
            track.flush();
        }
        decoding = false;
        return true;
    }

    @Override
    public synchronized boolean unitDecode() {
        if (track != null) {
            track.release();
            track = null;
        }
        decoding = false;
        return true;
    }

    /**
     * Packets are consumed while sound is off or paused; they are only not played.
     */
    @Override
    public synchronized boolean decode(XmSysDataDef.XmPlayStreamInfo streamInfo) {
        if (track == null || !decoding || streamInfo.buff == null) {
            return false;
        }
        if (!audioEnabled || paused) {
            return true;
        }
        int size = streamInfo.buffersize > 0 ? Math.min(streamInfo.buffersize, streamInfo.buff.length) : streamInfo.buff.length;
        return track.write(streamInfo.buff, 0, size & ~1) >= 0;
    }

    @Override
    public synchronized boolean isAudioDecoding() {
        return decoding && !paused && audioEnabled;
    }

    @Override
    public void setAudioEnable(boolean enable) {
        audioEnabled = enable;
    }

    @Override
    public synchronized boolean isReady() {
        return track != null;
    }
}
