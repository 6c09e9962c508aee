/*
 * Bundles one audio message's id and duration with the play and pause icons, seek bar, timer text
 * and progress bar that display it, so playback code can pass a single object for each message.
 * resetTvTimer restores the timer text for position 0.
 */
package com.bravilix.ldp_base.objects;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravilix.ldp_base.util.Utilities;

public class MessageAudioPlayer {

    String audioId;
    int audioDuration;
    /**
     * These fields are package-private, so code in the same package can change them without going
     * through the setters.
     */
    ImageView ivPlay, ivPause;
    SeekBar sbAudio;
    TextView tvTimer;
    ProgressBar pbAudio;

    public MessageAudioPlayer(String audioId, ImageView ivPlay, ImageView ivPause, SeekBar sbAudio, TextView tvTimer, ProgressBar pbAudio, int audioDuration) {
        this.audioId = audioId;
        this.ivPlay = ivPlay;
        this.ivPause = ivPause;
        this.sbAudio = sbAudio;
        this.tvTimer = tvTimer;
        this.pbAudio = pbAudio;
        this.audioDuration = audioDuration;
    }

    // Getters and setters

    public String getAudioId() {
        return audioId;
    }

    public void setAudioId(String audioId) {
        this.audioId = audioId;
    }

    public ImageView getIvPlay() {
        return ivPlay;
    }

    public void setIvPlay(ImageView ivPlay) {
        this.ivPlay = ivPlay;
    }

    public ImageView getIvPause() {
        return ivPause;
    }

    public void setIvPause(ImageView ivPause) {
        this.ivPause = ivPause;
    }

    public SeekBar getSbAudio() {
        return sbAudio;
    }

    public void setSbAudio(SeekBar sbAudio) {
        this.sbAudio = sbAudio;
    }

    public TextView getTvTimer() {
        return tvTimer;
    }

    public void setTvTimer(TextView tvTimer) {
        this.tvTimer = tvTimer;
    }

    public ProgressBar getPbAudio() {
        return pbAudio;
    }

    public void setPbAudio(ProgressBar pbAudio) {
        this.pbAudio = pbAudio;
    }

    public int getAudioDuration() {
        return audioDuration;
    }

    public void setAudioDuration(int audioDuration) {
        this.audioDuration = audioDuration;
    }

    /**
     * tvTimer must be set. The stored duration is passed to Utilities.getAudioTimerText with a
     * position of 0, which puts the timer back to its starting text.
     */
    public void resetTvTimer() {
        tvTimer.setText(Utilities.getAudioTimerText(audioDuration, 0));
    }

}
