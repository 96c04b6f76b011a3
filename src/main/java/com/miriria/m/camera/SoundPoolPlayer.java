package com.miriria.m.camera;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.miriria.m.R;

/**
 * Plays the capture sounds. The sounds are loaded from res/raw when the player is first created;
 * SoundPool numbers them from 1 in load order, so sound 1 is the shutter click.
 */
public class SoundPoolPlayer {
    private static SoundPoolPlayer sInstance;

    private final SoundPool mSoundPool;

    private SoundPoolPlayer(Context context) {
        mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        mSoundPool.load(context, R.raw.shutter_click, 1);
    }

    public static synchronized SoundPoolPlayer getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SoundPoolPlayer(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Plays the sound with the given number once at full volume. A sound still loading is not
     * played.
     */
    public void play(int soundId) {
        mSoundPool.play(soundId, 1f, 1f, 0, 0, 1f);
    }
}
