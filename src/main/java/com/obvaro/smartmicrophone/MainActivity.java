/*
 * Runs a live microphone-to-output pass-through with a volume slider, five equalizer sliders and
 * an input level meter, and keeps these settings in the default shared preferences between
 * sessions. The play toggle, route changes and onPause start or stop an AudioLoopThread through
 * the shared running flag. That thread builds its recorder with createRecorder, then an AudioTrack
 * and an Equalizer on the track's session, and copies chunks from recorder to track.
 * applyAudioRoute sets the route and the source and stream that the next thread reads, so it stops
 * and joins the current thread first. onResume saves the device audio state, and onPause restores
 * it.
 */
package com.obvaro.smartmicrophone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdView;

import s2.a_2;

public class MainActivity extends Activity {

    /**
     * recorder, track and equalizer are built and released by the loop thread, while the UI
     * listeners reach track and equalizer through these fields. Each one is null when no session
     * is running.
     */
    AudioRecord recorder;
    AudioTrack track;
    Equalizer equalizer;
    AudioLoopThread loopThread;
    /**
     * Clearing this makes the loop thread leave its while loop. The thread checks it once per
     * chunk and never checks its interrupt flag.
     */
    boolean running = false;
    int sampleRate = 44100;
    /**
     * createRecorder raises this to at least AudioTrack's minimum buffer for the chosen rate. It
     * is then reused as the AudioTrack buffer size and as the length of the recorder's test read.
     * Nothing lowers it again.
     */
    int bufferSize = 128;
    int recorderBufferSize;
    /**
     * createRecorder tries these rates in this order, and the first entry is sampleRate.
     */
    int[] sampleRates = {sampleRate, 22050, 16000, 11025, 8000};
    int spare = 0;
    boolean eightBit = false;
    /**
     * The number of samples copied per loop pass. It is also the length of the loop's buffer and
     * the divisor used by the level meter.
     */
    int chunkSize = 128;
    /**
     * There are six slots for five sliders. applyEqualizer blends slot n with slot n+1, so the
     * sixth slot, which no slider writes, stays at 50 and keeps that read in bounds.
     */
    int[] eqBandLevels = new int[6]; // 50 = neutral
    int inputMode = 0; // 0=Built-in, 1=Earbuds (wired), 2=Bluetooth
    int outputMode = 0; // 0=Speaker, 1=Earbuds (wired), 2=Bluetooth
    AudioManager audioManager;
    ToggleButton playToggle;
    ProgressBar levelBar;
    Spinner inputSpinner;
    Spinner outputSpinner;
    SeekBar volumeBar;
    SeekBar eq1Bar;
    SeekBar eq2Bar;
    SeekBar eq3Bar;
    SeekBar eq4Bar;
    SeekBar eq5Bar;
    App app;
    AdView adView;
    SharedPreferences prefs;
    /**
     * Device audio state captured in onResume and written back in onPause.
     */
    boolean savedBluetoothSco = false;
    boolean savedSpeakerphone = false;
    boolean savedWiredHeadset = false;
    int savedAudioMode = AudioManager.MODE_NORMAL;
    int savedMusicVolume;
    int savedCallVolume;
    /**
     * Chosen by applyAudioRoute and read by the next AudioLoopThread when it builds its recorder
     * and track.
     */
    int audioSource = AudioSource.MIC;
    int streamType = AudioManager.STREAM_MUSIC;
    /**
     * Track volume in percent, derived from the volume slider in its listener.
     */
    int volumePercent = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The App instance carries ratePrompt, which is read when the options menu is built.
        app = (App) getApplication();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Every band starts at neutral before the saved slider values are restored below.
        for (int i = 0; i < eqBandLevels.length; i++) {
            eqBandLevels[i] = 50;
        }

        playToggle = findViewById(R.id.playToggle);
        playToggle.getBackground().setAlpha(getResources().getInteger(R.integer.alpha));

        // Checking the toggle starts a new loop thread. Unchecking only signals and interrupts the
        // thread without waiting, and the thread releases its recorder, track and equalizer itself
        // as it ends.
        playToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    running = true;

                    loopThread = new AudioLoopThread();
                    loopThread.start();
                } else {
                    if (loopThread != null) {
                        running = false;

                        // The interrupt alone does not end the loop; clearing running above is
                        // what stops it.
                        loopThread.interrupt();
                        loopThread = null;
                    }
                }
            }
        });

        levelBar = findViewById(R.id.levelBar);

        // Both spinners share one adapter built from the input list, so input and output use the
        // same position numbers.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.input_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        inputSpinner = findViewById(R.id.inputSpinner);
        inputSpinner.setAdapter(adapter);

        // Each selection stores the mode and reroutes audio, which also restarts the loop if the
        // toggle is on.
        inputSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                inputMode = position;

                applyAudioRoute();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        outputSpinner = findViewById(R.id.outputSpinner);
        outputSpinner.setAdapter(adapter);

        outputSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                outputMode = position;

                applyAudioRoute();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        volumeBar = findViewById(R.id.volumeBar);

        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 to 50 maps to track volume 0 to 100%; for example, progress 30 gives
                // 60%. Above 50 the track stays at 100% and the loop thread amplifies the samples
                // instead.
                volumePercent = volumeBar.getProgress() * 2;

                if (volumePercent > 100) {
                    volumePercent = 100;
                }

                if (track != null) {
                    track.setStereoVolume((float) volumePercent / 100, (float) volumePercent / 100); // 0.0 min, 1.0 max
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        eq1Bar = findViewById(R.id.eq1Bar);

        eq1Bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The slider value is stored as is, with 50 as neutral. applyEqualizer does
                // nothing until a loop thread has created the equalizer, and the thread applies
                // the stored levels once it has.
                eqBandLevels[0] = eq1Bar.getProgress();

                applyEqualizer();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        eq2Bar = findViewById(R.id.eq2Bar);

        eq2Bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                eqBandLevels[1] = eq2Bar.getProgress();

                applyEqualizer();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        eq3Bar = findViewById(R.id.eq3Bar);

        eq3Bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                eqBandLevels[2] = eq3Bar.getProgress();

                applyEqualizer();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        eq4Bar = findViewById(R.id.eq4Bar);

        eq4Bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                eqBandLevels[3] = eq4Bar.getProgress();

                applyEqualizer();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        eq5Bar = findViewById(R.id.eq5Bar);

        eq5Bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                eqBandLevels[4] = eq5Bar.getProgress();

                applyEqualizer();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Missing preferences fall back to built-in input, output position 1, volume 50 (full
        // track volume with no amplification) and neutral bands. Any exception leaves the widgets
        // at their layout defaults.
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            inputSpinner.setSelection(prefs.getInt("input", 0));
            outputSpinner.setSelection(prefs.getInt("output", 1));
            volumeBar.setProgress(prefs.getInt("volume", 50));
            eq1Bar.setProgress(prefs.getInt("eq1", 50));
            eq2Bar.setProgress(prefs.getInt("eq2", 50));
            eq3Bar.setProgress(prefs.getInt("eq3", 50));
            eq4Bar.setProgress(prefs.getInt("eq4", 50));
            eq5Bar.setProgress(prefs.getInt("eq5", 50));
        } catch (Exception ex) {
        }

        adView = findViewById(R.id.banner);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource depends on whether App found the "rated" preference at launch.
        if (app.ratePrompt) {
            getMenuInflater().inflate(R.menu.main_rate, menu);
        } else {
            getMenuInflater().inflate(R.menu.main, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.rateApp:
                showRateDialog();
                break;
            case R.id.viewPrivacy:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-maker.example/privacy"));
                startActivity(browserIntent);
                break;
        }

        // Handled items still fall through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        a_2.d(this);

        // The current device state is saved before applyAudioRoute changes it, so onPause can put
        // back what was there before this activity took over. Saving after rerouting would capture
        // the app's own route instead.
        savedAudioMode = audioManager.getMode();
        savedBluetoothSco = audioManager.isBluetoothScoOn();
        savedSpeakerphone = audioManager.isSpeakerphoneOn();
        savedWiredHeadset = audioManager.isWiredHeadsetOn();
        savedMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        savedCallVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

        applyAudioRoute();

        // The first resume in the process initializes ads, and the banner is loaded from that
        // callback. Later resumes only request a new ad.
        if (!App.consentGiven) {
            App.initAds(this, adView);
        } else {
            App.loadAd(adView);
        }
    }

    @Override
    public void onDestroy() {
        adView.destroy();

        // Settings are read back from the widgets themselves. Any exception here, such as a null
        // prefs, is ignored so that destruction still completes.
        try {
            SharedPreferences.Editor editor = prefs.edit();

            editor.putInt("input", inputSpinner.getSelectedItemPosition());
            editor.putInt("output", outputSpinner.getSelectedItemPosition());
            editor.putInt("volume", volumeBar.getProgress());
            editor.putInt("eq1", eq1Bar.getProgress());
            editor.putInt("eq2", eq2Bar.getProgress());
            editor.putInt("eq3", eq3Bar.getProgress());
            editor.putInt("eq4", eq4Bar.getProgress());
            editor.putInt("eq5", eq5Bar.getProgress());

            editor.commit();
        } catch (Exception ex) {
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // This is the same stop as unchecking the toggle, with no join. The toggle stays checked,
        // so applyAudioRoute in onResume starts a fresh loop.
        if (loopThread != null) {
            running = false;

            loopThread.interrupt();
            loopThread = null;
        }

        // Restores the route, mode and stream volumes saved in onResume, undoing applyAudioRoute's
        // changes and its maximized volumes.
        audioManager.setBluetoothScoOn(savedBluetoothSco);
        audioManager.stopBluetoothSco();
        audioManager.setSpeakerphoneOn(savedSpeakerphone);
        audioManager.setWiredHeadsetOn(savedWiredHeadset);
        audioManager.setMode(savedAudioMode);

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume, 0);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedCallVolume, 0);
    }

    /**
     * Sets the device route for the current inputMode and outputMode and picks the recorder source
     * and playback stream for the next loop thread. It then restarts the loop if the toggle is on.
     * It is called on every spinner selection and on each resume.
     */
    public void applyAudioRoute() {
        // set maximum media and call volume
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        // Every reroute maximizes both streams, and onPause puts back the levels saved in
        // onResume.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);

        if (loopThread != null) {
            running = false;

            loopThread.interrupt();

            // The old loop must end here: it would see running set again below and go on beside
            // the new one, holding its recorder and track.
            try {
                loopThread.join();
            } catch (InterruptedException ex) {
            }

            loopThread = null;
        }

        // In every input branch, Bluetooth output (mode 2) starts SCO and uses the voice-call
        // stream. When the input is not Bluetooth, it also records from the camcorder source.
        if (inputMode == 2) { // bluetooth input
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setWiredHeadsetOn(false);
            audioSource = AudioSource.VOICE_COMMUNICATION; //** API level 11

            // Speaker and wired output keep normal mode on the music stream and differ only in
            // speakerphone. Bluetooth output switches to communication mode.
            if (outputMode == 0) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(true);
                streamType = AudioManager.STREAM_MUSIC;
            } else if (outputMode == 1) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(false);
                streamType = AudioManager.STREAM_MUSIC;
            } else if (outputMode == 2) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                streamType = AudioManager.STREAM_VOICE_CALL;
            }
        } else if (inputMode == 1) { // external microphone input
            // Wired input always turns the wired headset flag on, and the output choice decides
            // SCO, speakerphone, mode and stream.
            if (outputMode == 0) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                audioManager.setSpeakerphoneOn(true);
                audioManager.setWiredHeadsetOn(true);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioSource = AudioSource.VOICE_COMMUNICATION; //** API level 11
                streamType = AudioManager.STREAM_DTMF;
            } else if (outputMode == 1) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                audioManager.setSpeakerphoneOn(false);
                audioManager.setWiredHeadsetOn(true);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioSource = AudioSource.VOICE_COMMUNICATION; //** API level 11
                streamType = AudioManager.STREAM_VOICE_CALL;
            } else if (outputMode == 2) {
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
                audioManager.setSpeakerphoneOn(false);
                audioManager.setWiredHeadsetOn(true);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioSource = AudioSource.CAMCORDER;
                streamType = AudioManager.STREAM_VOICE_CALL;
            }
        } else { // built-in microphone input
            // Built-in input to speaker or wired output uses the music stream. The two differ in
            // mode: communication for the speaker, normal for wired.
            if (outputMode == 0) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                audioManager.setSpeakerphoneOn(true);
                audioManager.setWiredHeadsetOn(false);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioSource = AudioSource.VOICE_COMMUNICATION; //** API level 11
                streamType = AudioManager.STREAM_MUSIC;
            } else if (outputMode == 1) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                audioManager.setWiredHeadsetOn(true);
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioSource = AudioSource.VOICE_COMMUNICATION; //** API level 11
                streamType = AudioManager.STREAM_MUSIC;
            } else if (outputMode == 2) {
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioSource = AudioSource.CAMCORDER;
                streamType = AudioManager.STREAM_VOICE_CALL;
            }
        }

        // The route takes effect only in a new loop thread, since audioSource and streamType are
        // read when the thread builds its recorder and track.
        if (playToggle.isChecked()) {
            running = true;

            loopThread = new AudioLoopThread();
            loopThread.start();
        }
    }

    /**
     * Returns a stopped recorder that has passed a test read, or null. For each rate, from highest
     * to lowest, it tries buffers of 1, 2, 4 and 8 times the adjusted minimum, and the first
     * recorder whose test read succeeds is returned.
     */
    public AudioRecord createRecorder() {
        AudioRecord newRecorder = null;

        for (int rate : sampleRates) { // 44.1kHz, 22050Hz, 16kHz, 11025Hz, 8kHz
            // This overrides the loop variable on each pass, so all five passes use 8000 Hz when
            // either side is Bluetooth.
            if ((inputMode == 2) || (outputMode == 2)) {
                rate = 8000; // 8kHz for Bluetooth input or output
            }

            // Raises bufferSize to AudioTrack's minimum for this rate. Because it is a field, a
            // larger value from an earlier rate or an earlier call is kept.
            if (bufferSize < AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT)) {
                bufferSize = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            }

            short[] buffer = new short[bufferSize];

            // Only 16-bit PCM and mono input are tried, so eightBit always ends up false.
            for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT}) {
                if (audioFormat == AudioFormat.ENCODING_PCM_8BIT) {
                    eightBit = true;
                } else {
                    eightBit = false;
                }

                for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO}) {
                    for (int bufferMultiplier : new int[]{1, 2, 4, 8}) {
                        try {
                            recorderBufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);

                            // A rejected rate returns ERROR_BAD_VALUE and is skipped below. Any
                            // other result below bufferSize is raised to it.
                            if ((recorderBufferSize != AudioRecord.ERROR_BAD_VALUE) && (recorderBufferSize < bufferSize)) {
                                recorderBufferSize = bufferSize;
                            }

                            if (recorderBufferSize == AudioRecord.ERROR_BAD_VALUE) { // invalid sample rate
                                continue;
                            }

                            if (recorderBufferSize < bufferSize) {
                                continue;
                            }

                            // The recorder from the previous failed attempt is released before a
                            // new one is built.
                            if (newRecorder != null) {
                                try {
                                    newRecorder.release();
                                    recorder.release();
                                } catch (Exception ex) {
                                }
                            }

                            // The buffer size is in bytes and grows with the multiplier; an
                            // adjusted minimum of 4000 gives 4000, 8000, 16000 and 32000 over the
                            // four passes.
                            newRecorder = new AudioRecord(audioSource, rate, channelConfig, audioFormat, recorderBufferSize * bufferMultiplier);

                            try {
                                // A short record-and-read checks that the device accepts this
                                // setup. An error code or exception moves on to the next
                                // multiplier. A recorder that passes is returned stopped, and the
                                // loop thread starts it again.
                                newRecorder.startRecording();

                                int samplesRead = newRecorder.read(buffer, 0, bufferSize);
                                newRecorder.stop();

                                if ((samplesRead == AudioRecord.ERROR_BAD_VALUE) || (samplesRead == AudioRecord.ERROR_INVALID_OPERATION)) {
                                    continue;
                                }
                            } catch (Exception ex) {
                                continue;
                            }

                            return newRecorder;
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }

        // The last failed attempt is released too.
        if (newRecorder != null) {
            newRecorder.release();
        }

        return null;
    }

    /**
     * Maps the five slider levels onto however many bands the device equalizer has, by linear
     * blending. Band i sits at position i/n*5 on the slider scale. For example, with 4 bands, band
     * 1 sits at 1.25 and takes 0.75 of the second slider plus 0.25 of the third, so 40 and 80 give
     * 50. It does nothing while no loop thread has built the equalizer.
     */
    public void applyEqualizer() {
        if (equalizer != null) {
            // spread the five slider levels over the Equalizer bands
            for (int i = 0; i < equalizer.getNumberOfBands(); i++) {
                float rawIndex = ((float) i / equalizer.getNumberOfBands()) * 5;
                float blend = rawIndex % 1;
                int bandLevel = (int) (((1 - blend) * eqBandLevels[(int) rawIndex]) + (blend * eqBandLevels[(int) rawIndex + 1]));

                // offset from neutral, 20 millibels per step
                bandLevel = (bandLevel - 50) * 20;

                // Progress 0 gives (0 - 50) × 20 = -1000 mB and progress 100 gives +1000 mB. The
                // device's reported range then clamps either end.
                if (bandLevel < equalizer.getBandLevelRange()[0]) { // limit to min. value
                    bandLevel = equalizer.getBandLevelRange()[0];
                }

                if (bandLevel > equalizer.getBandLevelRange()[1]) { // limit to max. value
                    bandLevel = equalizer.getBandLevelRange()[1];
                }

                equalizer.setBandLevel((short) i, (short) bandLevel);
            }
        }
    }

    /**
     * A two-step rating dialog. Yes leads to a second dialog that, on Yes, stores "rated" and
     * opens the store listing. No leads to a dialog that offers an email feedback chooser, and
     * Later just closes. Only the store path writes the preference, so otherwise App turns
     * ratePrompt on again at the next launch.
     */
    public void showRateDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.message_prompt).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();

                final AlertDialog.Builder builder2 = new AlertDialog.Builder(MainActivity.this);
                builder2.setMessage(R.string.message_rated).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("rated", true);
                        editor.commit();

                        // The store app's URI is tried first, and if no activity handles it the
                        // web listing is opened instead.
                        Uri uri = Uri.parse("market://details?id=" + getBaseContext().getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getBaseContext().getPackageName())));
                        }
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });

                final AlertDialog rateDialog = builder2.create();
                rateDialog.show();
            }
        }).setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();

                final AlertDialog.Builder builder2 = new AlertDialog.Builder(MainActivity.this);
                builder2.setMessage(R.string.message_bad).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();

                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:feedback@app-maker.example"));
                        intent.putExtra(Intent.EXTRA_SUBJECT, "My feedback: " + getBaseContext().getPackageName());

                        try {
                            startActivity(Intent.createChooser(intent, "Send email using..."));
                        } catch (Exception ex) {

                        }
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });

                final AlertDialog rateDialog = builder2.create();
                rateDialog.show();
            }
        });

        final AlertDialog rateDialog = builder.create();
        rateDialog.show();
    }

    /**
     * One pass-through session from setup to release. A new instance is made for each start, and
     * it ends once running is cleared or setup fails.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private class AudioLoopThread extends Thread {

        @Override
        public void run() {
            super.run();
            // Urgent audio priority lets the read-write loop be scheduled ahead of normal threads.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            // createRecorder may return null. The getSampleRate call below then throws inside the
            // try and ends in the toast path.
            recorder = createRecorder();
            short[] buffer = new short[chunkSize];

            try {
                // The track runs at the recorder's actual rate, with the bufferSize that
                // createRecorder left behind, so input and output share one rate.
                track = new AudioTrack(streamType, recorder.getSampleRate(), AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

                track.setPlaybackRate(recorder.getSampleRate());
                track.setStereoVolume((float) volumePercent / 100, (float) volumePercent / 100); // 0.0 min, 1.0 max

                // EQUALIZER
                equalizer = new Equalizer(0, track.getAudioSessionId()); // priority, audio session

                // The equalizer is tied to this track's session, so each new track gets its own.
                // It exists only from here until the cleanup below.
                equalizer.setEnabled(true);

                recorder.startRecording();
                track.play();

                // The levels are applied once the equalizer exists, so slider values set before
                // the session started take effect now.
                applyEqualizer();
            } catch (Exception ex) {
                // No loop on a half-built session; the end below releases what was made.
                running = false;

                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getBaseContext(), getString(R.string.message_noaudiocard), Toast.LENGTH_LONG).show();
                    }
                });
            }

            // PASSTHROUGH LOOP (microphone > equalizer > speaker)
            while (running && (recorder != null) && (track != null)) {
                recorder.read(buffer, 0, chunkSize); // read signal

                // level sums absolute sample values before amplification, so the meter shows input
                // loudness, not output loudness.
                long level = 0;
                for (int i = 0; i < chunkSize; i++) {
                    level = level + Math.abs(buffer[i]);

                    // amplify volume
                    if (volumeBar.getProgress() > 50) {
                        // Each step above 50 multiplies samples by 1.1, so progress 60 gives about
                        // ×2.59. Products beyond the 16-bit range are clipped to it.
                        buffer[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, buffer[i] * Math.pow(1.1, (volumeBar.getProgress() - 50))));
                    }
                }

                // The average absolute amplitude is divided by 20 and put on a log base 1.07
                // scale. An average of 1000 gives log(50)/log(1.07) ≈ 57.8, shown as 58. A silent
                // chunk gives log(0), negative infinity, which Math.round turns into
                // Long.MIN_VALUE and the int cast turns into 0.
                levelBar.setProgress((int) Math.round((Math.log(((double) level / 20) / chunkSize) / Math.log(1.07)))); // display rough average input level

                try {
                    track.write(buffer, 0, chunkSize); // playback signal
                } catch (Exception ex) {
                    // playback error, non-fatal
                }
            }

            // Cleanup runs whether the loop ended or setup failed. It nulls each field so the UI
            // listeners and the next thread see no released objects, and applyAudioRoute's join
            // waits for it to finish.
            if (recorder != null) { // still set, we are out of loop
                try {
                    recorder.stop();
                    recorder.release();
                    recorder = null;
                } catch (Exception ex) {
                }
            }

            if (track != null) { // still set, we are out of loop
                try {
                    track.stop();
                    track.release();
                    track = null;
                } catch (Exception ex) {
                }
            }

            if (equalizer != null) {
                try {
                    equalizer.setEnabled(false);
                    equalizer.release();
                    equalizer = null;
                } catch (Exception ex) {
                }
            }
        }
    }
}
