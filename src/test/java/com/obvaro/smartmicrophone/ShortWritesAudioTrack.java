/*
 * Shadows the two AudioTrack natives reached by the loop and the volume slider, keeping the last
 * chunk and the left volume in statics that the tests poll.
 */
package com.obvaro.smartmicrophone;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;

/** Test shadow: Robolectric does not shadow short[] writes or the stereo volume of an AudioTrack. */
@Implements(AudioTrack.class)
public class ShortWritesAudioTrack extends ShadowAudioTrack {

    /**
     * Volatile because the loop thread writes these while the test thread polls them.
     */
    static volatile short[] lastWrite;
    static volatile float volume;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        // Copied because the caller may refill the same buffer; the full size is reported as
        // written.
        lastWrite = Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts);
        return sizeInShorts;
    }

    @Implementation
    protected void native_setVolume(float leftVolume, float rightVolume) {
        volume = leftVolume;
    }
}
