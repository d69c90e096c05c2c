// Stand-in for the DoJa phone runtime: the melody player. It keeps what it was given and plays nothing.
package com.nttdocomo.ui;

public final class AudioPresenter {
    private static volatile MediaSound lastPlayed;
    private static volatile int lastVolume = 100;

    private MediaSound sound;
    private int volume = 100;

    private AudioPresenter() {}

    public static AudioPresenter getAudioPresenter() {
        return new AudioPresenter();
    }

    /** Attribute 4 is the volume. */
    public void setAttribute(int attribute, int value) {
        if (attribute == 4) volume = value;
    }

    public void setSound(MediaSound sound) {
        this.sound = sound;
    }

    public void play() {
        // Only records the melody and volume; DoJa's presenter plays the melody aloud.
        lastPlayed = sound;
        lastVolume = volume;
    }

    public void stop() {}

    /** The melody that any presenter was last told to play. */
    public static MediaSound getLastPlayed() {
        return lastPlayed;
    }

    /** The volume it was to be played at. */
    public static int getLastVolume() {
        return lastVolume;
    }
}
