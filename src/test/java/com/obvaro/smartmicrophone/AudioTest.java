/*
 * Drives MainActivity's audio path with a fake microphone source and the ShortWritesAudioTrack
 * shadow. A toggle starts a loop thread that reads the recorder, scales the samples and writes
 * them to the track, while sliders, spinners and the lifecycle change the gain, the equalizer
 * bands, the routing and the recorder in use. Tests wait on the loop by polling the shadow's last
 * written chunk. tearDown stops and joins every loop thread so none runs on into the next test.
 */
package com.obvaro.smartmicrophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.media.audiofx.Equalizer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Passthrough, volume, equalizer, routing, resume and pause. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShortWritesAudioTrack.class)
public class AudioTest {

    /**
     * Kept so tearDown can stop the loop of whatever activity the test started.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() {
        // lastWrite is static and outlives each test; clearing it keeps waitFor from matching a
        // chunk left by an earlier loop, and lets a test assert that nothing was written.
        ShortWritesAudioTrack.lastWrite = null;
    }

    @After
    public void tearDown() throws InterruptedException {
        if (activity != null) {
            // Clearing running lets the loop leave its read-write cycle. Threads are then found by
            // class name rather than through loopThread, because a pause may already have set that
            // field to null.
            activity.running = false;
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("AudioLoopThread")) {
                thread.join(5000);
            }
        }
        // The fake source is static too and must not feed the next test's recorder.
        ShadowAudioRecord.clearSource();
    }

    /** The microphone delivers a steady amplitude on every read. */
    static void feed(short amplitude) {
        // Every read fills exactly the requested span and reports all of it as read, so each chunk
        // the loop writes holds only this value before scaling.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, amplitude);
                return sizeInShorts;
            }
        });
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms for up to five seconds, because the loop thread writes on its own
        // schedule; a timeout fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    static short[] chunk(int value) {
        // The tests expect each track write to be 128 shorts long; Arrays.equals in play and
        // waitFor fails on any other length.
        short[] chunk = new short[128];
        Arrays.fill(chunk, (short) value);
        return chunk;
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Starts the loop and waits until it writes a chunk of the given value. */
    Thread play(int expected) throws InterruptedException {
        activity.playToggle.setChecked(true);
        // setChecked runs the listener at once, so the thread already exists here. It is taken now
        // because a later pause sets the field to null.
        Thread loop = activity.loopThread;
        waitFor(() -> Arrays.equals(chunk(expected), ShortWritesAudioTrack.lastWrite));
        return loop;
    }

    @Test
    public void playToggleLoopsMicrophoneToTrackAndReleasesAllWhenUnchecked() throws Exception {
        feed((short) 1000);
        start();
        Thread loop = play(1000);

        assertEquals(58, activity.levelBar.getProgress());
        // These are held before unchecking, which sets the fields to null, so their released state
        // can still be checked.
        AudioRecord recorder = activity.recorder;
        AudioTrack track = activity.track;
        Equalizer equalizer = activity.equalizer;

        activity.playToggle.setChecked(false);
        loop.join(5000);

        assertFalse(loop.isAlive());
        assertNull(activity.recorder);
        assertNull(activity.track);
        assertNull(activity.equalizer);
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        assertThrows(IllegalStateException.class, equalizer::hasControl); // released
    }

    @Test
    public void noRecorderShowsNoAudioToastAndRunsNoLoop() throws Exception {
        // Every read returns an error, so no usable recorder is found and the loop ends without
        // creating a track.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        start();
        activity.playToggle.setChecked(true);
        Thread loop = activity.loopThread;
        loop.join(5000);
        // Idling the main looper runs the work the loop thread queued there, such as the toast,
        // before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.message_noaudiocard), ShadowToast.getTextOfLatestToast());
        assertNull(ShortWritesAudioTrack.lastWrite);
        assertNull(activity.track);
    }

    @Test
    public void volumeSliderSetsTrackGainAndBoostsSamplesAboveFiftyClippingAt16Bits() throws Exception {
        feed((short) 1000);
        start();
        play(1000);

        // Up to 50 the slider sets only the track gain, as progress/50: 25 gives 0.5.
        activity.volumeBar.setProgress(25);
        assertEquals(0.5f, ShortWritesAudioTrack.volume, 0.001f);

        // Above 50 the track gain stays at 1.0 and each sample is multiplied by 1.1 per step over
        // 50. For 55 that is 1.1^5 = 1.61051; since 1610.51 is expected as 1610, the fraction is
        // dropped.
        activity.volumeBar.setProgress(55);
        assertEquals(1.0f, ShortWritesAudioTrack.volume, 0.001f);
        waitFor(() -> Arrays.equals(chunk(1610), ShortWritesAudioTrack.lastWrite)); // 1000 x 1.1^5

        // 1.1^50 is about 117.4, so 1000 would become about 117391, past Short.MAX_VALUE; the
        // sample is held at 32767 instead of wrapping.
        activity.volumeBar.setProgress(100);
        waitFor(() -> Arrays.equals(chunk(Short.MAX_VALUE), ShortWritesAudioTrack.lastWrite)); // 1000 x 1.1^50 clipped
    }

    @Test
    public void equalizerSlidersSetOneBandEachTwentyMillibelsAStep() throws Exception {
        feed((short) 1000);
        start();
        play(1000);
        // Widens the band range to ±1500 millibels so that none of the levels below is clamped.
        activity.equalizer.setParameter(new int[]{Equalizer.PARAM_LEVEL_RANGE}, new short[]{-1500, 1500});

        // Each band gets (progress − 50) × 20 millibels: 10 gives −800 and 90 gives 800, and eq3,
        // left at its default of 50, gives 0.
        activity.eq1Bar.setProgress(10);
        activity.eq2Bar.setProgress(30);
        activity.eq4Bar.setProgress(70);
        activity.eq5Bar.setProgress(90);

        short[] expected = {-800, -400, 0, 400, 800};
        for (short band = 0; band < 5; band++) {
            assertEquals(expected[band], activity.equalizer.getBandLevel(band));
        }
    }

    @Test
    public void applyEqualizerBlendsSlidersOverThreeBandsAndClampsToTheRange() {
        start();
        // A fresh Equalizer replaces the activity's own, because the sliders act on whatever the
        // field holds. mNumBands is forced to 3, so five sliders have to be spread over three
        // bands.
        activity.equalizer = new Equalizer(0, 1);
        ReflectionHelpers.setField(activity.equalizer, "mNumBands", (short) 3);
        activity.equalizer.setParameter(new int[]{Equalizer.PARAM_LEVEL_RANGE}, new short[]{-500, 500});

        // Band 0 comes to −1000 and band 2 to +1000 before clamping, so both stop at the ±500
        // limits; band 1's blend of 60 becomes (60 − 50) × 20 = 200.
        activity.eq1Bar.setProgress(0);
        activity.eq2Bar.setProgress(20);
        activity.eq3Bar.setProgress(80);
        activity.eq4Bar.setProgress(100);
        activity.eq5Bar.setProgress(100);

        assertEquals(-500, activity.equalizer.getBandLevel((short) 0)); // -1000 clamped
        assertEquals(200, activity.equalizer.getBandLevel((short) 1)); // 1/3 x 20 + 2/3 x 80 = 60
        assertEquals(500, activity.equalizer.getBandLevel((short) 2)); // +1000 clamped
        activity.equalizer.release();
    }

    /**
     * Spinner selection listeners run from the main looper. Idling after each setSelection makes
     * the activity apply the input, then the output, before anything is checked.
     */
    void select(int input, int output) {
        activity.inputSpinner.setSelection(input);
        shadowOf(Looper.getMainLooper()).idle();
        activity.outputSpinner.setSelection(output);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void spinnersRouteEachInputOutputPairAndRestartARunningLoop() throws Exception {
        start();
        AudioManager audioManager = activity.audioManager;
        int n = AudioManager.MODE_NORMAL, c = AudioManager.MODE_IN_COMMUNICATION;
        int voice = AudioSource.VOICE_COMMUNICATION, cam = AudioSource.CAMCORDER;
        int music = AudioManager.STREAM_MUSIC, call = AudioManager.STREAM_VOICE_CALL;
        // input, output, mode, SCO, speakerphone, wired headset (-1: left as it was), source, stream
        int[][] routes = {
                {0, 0, c, 0, 1, 0, voice, music},
                {0, 1, n, 0, 1, 1, voice, music},
                {0, 2, n, 1, -1, -1, cam, call},
                {1, 0, c, 0, 1, 1, voice, AudioManager.STREAM_DTMF},
                {1, 1, n, 0, 0, 1, voice, call},
                {1, 2, c, 1, 0, 1, cam, call},
                {2, 0, n, 1, 1, 0, voice, music},
                {2, 1, n, 1, 0, 0, voice, music},
                {2, 2, c, 1, 0, 0, voice, call},
        };
        // Both volumes drop to 1 before each pair, so the 15 and 7 checked below show that the
        // selection set them again rather than leaving them from the last pair.
        for (int[] route : routes) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);
            select(route[0], route[1]);
            String pair = route[0] + "/" + route[1];
            assertEquals(pair, route[2], audioManager.getMode());
            assertEquals(pair, route[3] == 1, audioManager.isBluetoothScoOn());
            if (route[4] >= 0) {
                assertEquals(pair, route[4] == 1, audioManager.isSpeakerphoneOn());
                assertEquals(pair, route[5] == 1, audioManager.isWiredHeadsetOn());
            }
            assertEquals(pair, route[6], activity.audioSource);
            assertEquals(pair, route[7], activity.streamType);
            assertEquals(pair, 15, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            assertEquals(pair, 7, audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        }

        feed((short) 1000);
        select(0, 1);
        Thread first = play(1000);
        AudioRecord firstRecorder = activity.recorder;
        // With the loop running, a new output restarts it: the old thread ends, its recorder is
        // released, and a new track and recorder follow the new route.
        select(0, 2);

        assertFalse(first.isAlive());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, firstRecorder.getState());
        // The restarted loop builds its track asynchronously, so the test waits until one on the
        // voice call stream is there.
        waitFor(() -> activity.track != null && activity.track.getAudioAttributes().getVolumeControlStream() == AudioManager.STREAM_VOICE_CALL);
        assertEquals(AudioSource.CAMCORDER, activity.recorder.getAudioSource());
        // Output 2 routes through Bluetooth SCO, for which the recorder is opened only at 8000 Hz.
        assertEquals(8000, activity.recorder.getSampleRate());
    }

    @Test
    public void createRecorderFallsBackOverRatesAndMultipliersAndTriesOnly8000ForBluetooth() {
        start();
        // The buffer search at 22050 Hz starts from the larger of the activity's bufferSize and
        // the platform minimum.
        int minimum = Math.max(activity.bufferSize, AudioRecord.getMinBufferSize(22050, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        List<String> tries = new ArrayList<>();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Each attempt is logged as rate x buffer bytes when its first read is made. Only
                // 22050 Hz with four times minimum reads successfully.
                int bytes = ReflectionHelpers.getField(record, "mNativeBufferSizeInBytes");
                tries.add(record.getSampleRate() + "x" + bytes);
                return (record.getSampleRate() == 22050 && bytes == 4 * minimum) ? sizeInShorts : AudioRecord.ERROR_INVALID_OPERATION;
            }
        });

        AudioRecord recorder = activity.createRecorder();

        assertEquals(22050, recorder.getSampleRate());
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, recorder.getRecordingState());
        // There are seven reads in all: three earlier attempts, one at 44100, then 22050 at one,
        // two and four times minimum, where the third succeeds and the search stops.
        assertEquals(7, tries.size());
        assertTrue(tries.get(3), tries.get(3).startsWith("44100x"));
        assertEquals(Arrays.asList(22050 + "x" + minimum, 22050 + "x" + 2 * minimum, 22050 + "x" + 4 * minimum), tries.subList(4, 7));

        tries.clear();
        // Output 2 limits the search to 8000 Hz; all 20 of its attempts fail here, so
        // createRecorder returns null.
        activity.outputMode = 2;
        assertNull(activity.createRecorder());
        assertEquals(20, tries.size());
        for (String attempt : tries) {
            assertTrue(attempt, attempt.startsWith("8000x"));
        }
    }

    @Test
    public void pausePutsBackRoutingAndVolumesThatStoodBeforeResumeAndStopsTheLoop() throws Exception {
        feed((short) 1000);
        // Stops short of resume so that the routing and volumes set below are in place when resume
        // saves them.
        controller = Robolectric.buildActivity(MainActivity.class).create().start();
        activity = controller.get();
        AudioManager audioManager = activity.audioManager;
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setBluetoothScoOn(true);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setWiredHeadsetOn(false);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);

        controller.resume();
        // Resume applies the chosen route over the settings just made, here normal mode with the
        // music stream at 15.
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertEquals(15, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        Thread loop = play(1000);

        controller.pause();
        loop.join(5000);

        assertFalse(loop.isAlive());
        assertNull(activity.loopThread);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertTrue(audioManager.isBluetoothScoOn());
        assertFalse(audioManager.isSpeakerphoneOn());
        assertFalse(audioManager.isWiredHeadsetOn());
        assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }
}
