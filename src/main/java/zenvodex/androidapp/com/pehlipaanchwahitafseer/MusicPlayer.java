/*
 * Reads the lecture index from the launching intent, stores it for the floating action button,
 * then builds a local file path and a web address and hands one of them to myPlayService through
 * both startService and bindService. The button label and isPlaying change only when the service
 * reports a state through the buffering broadcast. Progress broadcasts set the seek bar and the
 * two time labels. Play and pause calls go straight to the bound service, so they do nothing until
 * the connection has delivered it. Both receivers are registered only between onResume and
 * onPause, so broadcasts sent while the screen is paused are lost and the labels catch up on the
 * next tick.
 */
package zenvodex.androidapp.com.pehlipaanchwahitafseer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Player screen for one lecture: starts and binds myPlayService, shows its state and progress
 * broadcasts, sends the seek bar's position back and downloads the lecture to internal storage.
 */
public class MusicPlayer extends AppCompatActivity {
    /**
     * PrefsStore key of the last lecture started, which the floating action button resumes.
     */
    static final String LAST_DARS_KEY = "last_dars_number";
    /**
     * Null until onServiceConnected runs and again after a disconnect; every use checks for null
     * first.
     */
    myPlayService playService;
    /**
     * Written only by showPlaying, so it follows the service's reported state rather than the last
     * button tap.
     */
    boolean isPlaying;
    /**
     * Base address plus name plus ".mp3" with spaces left raw; download encodes them itself.
     */
    String webLink;
    File darsFile;
    TextView currentTime, totalTime;
    ProgressBar loadingBar;
    SeekBar seekBar;
    Button playPauseButton, downloadButton;

    /**
     * The cast assumes the binder is the service's LocalBinder, which holds only when the service
     * runs in this process.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            playService = ((myPlayService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playService = null;
        }
    };

    private BroadcastReceiver bufferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // vbuffering codes: 0 idle, 1 loading, 2 stopped, 3 paused, 4 playing.
            int state = intent.getIntExtra("vbuffering", 0);
            // Every state other than 1 hides the bar, including the default 0 when the extra is
            // missing.
            loadingBar.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
            // States 0 and 1 leave the label unchanged; 2 and 3 show Play and only 4 shows Pause.
            if (state >= 2) showPlaying(state == 4);
        }
    };

    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras read as 0, which empties the bar and shows 00:00.
            int counter = intent.getIntExtra("counter", 0);
            int mediaMax = intent.getIntExtra("mediamax", 0);
            // The end of the lecture resets the screen.
            if (intent.getIntExtra("song_ended", 0) == 1) {
                counter = 0;
                mediaMax = 0;
                showPlaying(false);
            }
            // The maximum is set before the progress so that the new position is not clamped to an
            // older, smaller maximum.
            seekBar.setMax(mediaMax);
            seekBar.setProgress(counter);
            currentTime.setText(formatTime(counter));
            totalTime.setText(formatTime(mediaMax));
        }
    };

    /**
     * Values are milliseconds: 125000 gives 2 minutes and 125 % 60 = 5 seconds, so "02:05".
     * Minutes are not wrapped into hours, so 3600000 gives "60:00".
     */
    static String formatTime(int millis) {
        return String.format(Locale.US, "%02d:%02d", millis / 60000, millis / 1000 % 60);
    }

    private void showPlaying(boolean playing) {
        isPlaying = playing;
        playPauseButton.setText(playing ? "Pause" : "Play");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_player);
        PrefsStore prefs = PrefsStore.getInstance(getApplicationContext());

        // From the floating action button the last lecture started is resumed, or the first one
        // when none was; otherwise the tapped row's index is played.
        int isFab = getIntent().getIntExtra("zenvodex.androidapp.com.pehlipaanchwahitafseer.message_key_fab", 0);
        // Math.max turns any negative stored value into 0, which is what sends a first FAB tap to
        // lecture 0.
        int darsNumber = isFab == 1 ? Math.max(prefs.getInt(LAST_DARS_KEY, this), 0)
                : getIntent().getIntExtra("zenvodex.androidapp.com.pehlipaanchwahitafseer.message_key", 0);
        // Saved before anything else so the next FAB tap resumes this lecture.
        prefs.putInt(LAST_DARS_KEY, darsNumber);

        // darsNumber is used as an array index without a bounds check, so a value past the end of
        // dars_names throws.
        String darsName = getResources().getStringArray(R.array.dars_names)[darsNumber];
        // The same path DarsAdapter checks for a downloaded lecture.
        darsFile = new File(getFilesDir(), darsName + ".mp3");
        webLink = getString(R.string.dars_base_url) + darsName + ".mp3";

        ((TextView) findViewById(R.id.playerDarsName)).setText(darsName);
        loadingBar = findViewById(R.id.loadingBar);
        seekBar = findViewById(R.id.playerSeekBar);
        currentTime = findViewById(R.id.currentTime);
        totalTime = findViewById(R.id.totalTime);
        playPauseButton = findViewById(R.id.playPauseButton);
        downloadButton = findViewById(R.id.downloadButton);

        // A downloaded lecture plays from its file; the service encodes the spaces of a web link.
        Intent serviceIntent = new Intent(this, myPlayService.class);
        // File existence is checked once, at creation; a download finished on this screen does not
        // switch the running playback to the file.
        serviceIntent.putExtra("sentAudioLink", darsFile.exists() ? darsFile.getPath() : webLink);
        serviceIntent.putExtra("sentAudioNum", darsNumber);
        serviceIntent.putExtra("isFABYes", isFab);
        // Starting keeps the service alive after unbindService in onDestroy; binding is what
        // delivers the binder for the play and pause calls.
        startService(serviceIntent);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playService == null) return;
                // The label is not flipped here; it changes when the service answers through the
                // buffering broadcast.
                if (isPlaying) playService.pausePlayback();
                else playService.resumePlayback();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sent only when the finger lifts, not on every drag step; the position is in the
                // same milliseconds the progress broadcast uses for the bar's maximum.
                Intent seekIntent = new Intent("zenvodex.androidapp.com.pehlipaanchwahitafseer.sendseekbar");
                seekIntent.putExtra("seekpos", seekBar.getProgress());
                sendBroadcast(seekIntent);
            }
        });

        downloadButton.setVisibility(darsFile.exists() ? View.GONE : View.VISIBLE);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second tap cannot start another copy into the same file while the
                // first runs.
                downloadButton.setEnabled(false);
                // The network copy runs off the main thread, where Android forbids network access.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final boolean downloaded = download();
                        // The views are touched only on the UI thread, so the result is posted
                        // back there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), downloaded ? "Download complete" : "Download failed", Toast.LENGTH_SHORT).show();
                                downloadButton.setEnabled(true);
                                downloadButton.setVisibility(downloaded ? View.GONE : View.VISIBLE);
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Copies the lecture from the server to darsFile; a failed copy leaves no file behind.
     */
    private boolean download() {
        // Only spaces are encoded; any other character in the name goes into the URL unchanged.
        try (InputStream in = new URL(webLink.replace(" ", "%20")).openStream();
             OutputStream out = new FileOutputStream(darsFile)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, and each pass writes just the n bytes it
            // filled.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The streams are closed after this value is computed, so a failing close still lands
            // in the catch and returns false.
            return true;
        } catch (IOException e) {
            // Removes a partial file, so DarsAdapter and the next onCreate do not take a broken
            // copy as downloaded.
            darsFile.delete();
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(bufferReceiver, new IntentFilter("zenvodex.androidapp.com.pehlipaanchwahitafseer.broadcastbuffer"));
        registerReceiver(progressReceiver, new IntentFilter("exercise.com.servieplayermusic.seekprogress"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(bufferReceiver);
        unregisterReceiver(progressReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only unbinds; the started service keeps playing after the screen is gone.
        unbindService(serviceConnection);
    }
}
