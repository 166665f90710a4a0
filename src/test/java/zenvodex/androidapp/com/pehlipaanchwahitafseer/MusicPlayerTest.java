/*
 * Drives MainActivity, MusicPlayer and myPlayService together under Robolectric, with
 * ShadowMediaPlayer simulating playback on the looper clock. setUp must run in order: clear
 * PrefsStore, set the media timing, capture each new player's shadow, create the service and
 * register its binder for bindService, and only then launch the list screen. A test taps a row or
 * the FAB, and openStartedPlayer builds the player from the captured intent and forwards the
 * service intent to startCommand by hand. Time then moves only through idle, so every expected
 * clock value comes from the sum of the idle calls.
 */
package zenvodex.androidapp.com.pehlipaanchwahitafseer;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zenvodex.androidapp.com.pehlipaanchwahitafseer.MainActivityTest.idle;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One service instance per test; every player opened in the test binds to it and sends it new
     * start commands.
     */
    private ServiceController<myPlayService> serviceController;
    /**
     * Replaced each time the service creates a new MediaPlayer, so it always points at the latest
     * one.
     */
    private ShadowMediaPlayer media;
    private ActivityController<MainActivity> mainController;
    /**
     * The start intent last forwarded to the service, kept for the tests' assertions.
     */
    private Intent serviceIntent;

    @Before
    public void setUp() throws Exception {
        MainActivityTest.resetPrefsStore();
        // The host's part: every lecture is five minutes long and takes half a second to load,
        // and bindService hands out the service's binder.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300000, 500));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> media = shadow);
        serviceController = Robolectric.buildService(myPlayService.class).create();
        // Any bind to this component receives this binder, so the player's connection gets the
        // real service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, myPlayService.class),
                serviceController.get().onBind(null));
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Opens the player that MainActivity started, and creates the service it started.
     */
    private MusicPlayer openStartedPlayer() {
        Intent started = shadowOf(mainController.get()).getNextStartedActivity();
        assertEquals(MusicPlayer.class.getName(), started.getComponent().getClassName());
        // Robolectric also lists bindService's intent among the started ones.
        shadowOf(app).clearStartedServices();
        MusicPlayer player = Robolectric.buildActivity(MusicPlayer.class, started).setup().get();
        // Taken after the clear, so it is the startService intent from the player's onCreate,
        // which comes before its bindService.
        serviceIntent = shadowOf(app).getNextStartedService();
        // Flags 0 and start id 1; without this call the service would never see the lecture.
        serviceController.withIntent(serviceIntent).startCommand(0, 1);
        return player;
    }

    private MusicPlayer playRow(int position) {
        ListView list = mainController.get().findViewById(R.id.listview_product);
        // getChildAt needs the row to be laid out on screen, which holds for the first rows.
        list.performItemClick(list.getChildAt(position), position, position);
        MusicPlayer player = openStartedPlayer();
        // Covers the 500 ms preparation time, so playback has begun when the player is returned.
        idle(500);
        return player;
    }

    private String text(MusicPlayer player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void rowTapPlaysTheLectureWithANotification() {
        ListView list = mainController.get().findViewById(R.id.listview_product);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("Playing Surah Al Alaq Part 1", ShadowToast.getTextOfLatestToast());
        MusicPlayer player = openStartedPlayer();
        assertEquals("Surah Al Alaq Part 1", text(player, R.id.playerDarsName));
        // The link keeps raw spaces; the data source below shows %20, so the service does the
        // encoding.
        assertEquals("http://localhost:8000/Surah Al Alaq Part 1.mp3", serviceIntent.getStringExtra("sentAudioLink"));
        assertEquals(1, serviceIntent.getIntExtra("sentAudioNum", -1));
        assertEquals(0, serviceIntent.getIntExtra("isFABYes", -1));

        // Right after start the state is loading, so the bar shows; 500 ms later preparation is
        // done and it hides.
        idle(0);
        assertEquals(View.VISIBLE, player.findViewById(R.id.loadingBar).getVisibility());
        idle(500);
        assertEquals(View.GONE, player.findViewById(R.id.loadingBar).getVisibility());
        assertEquals(DataSource.toDataSource(app, Uri.parse("http://localhost:8000/Surah%20Al%20Alaq%20Part%201.mp3")), media.getDataSource());
        assertTrue(media.isReallyPlaying());
        assertEquals("Pause", text(player, R.id.playPauseButton));

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(PrefsStore.getNotificationId());
        assertEquals("Dars In Progress", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Surah Al Alaq Part 1", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void screenFollowsProgressPauseResumeSeekAndTheEnd() {
        MusicPlayer player = playRow(0);
        // 5500 ms of playback after the preparation already idled reads as "00:05" through
        // formatTime.
        idle(5500);
        assertEquals("00:05", text(player, R.id.currentTime));
        assertEquals("05:00", text(player, R.id.totalTime));
        SeekBar seekBar = player.findViewById(R.id.playerSeekBar);
        assertEquals(300000, seekBar.getMax());

        Button playPause = player.findViewById(R.id.playPauseButton);
        playPause.performClick();
        idle(0);
        assertFalse(media.isReallyPlaying());
        assertEquals("Play", playPause.getText().toString());
        playPause.performClick();
        idle(0);
        assertTrue(media.isReallyPlaying());
        assertEquals("Pause", playPause.getText().toString());

        // Seeking to 120000 and then playing 1000 ms gives 121000, shown as "02:01".
        seekBar.setProgress(120000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle(1000);
        assertEquals("02:01", text(player, R.id.currentTime));

        // 121000 plus 181000 is 302000, past the 300000 length, so the end broadcast resets the
        // clock, bar and label.
        idle(181000);
        assertEquals("00:00", text(player, R.id.currentTime));
        assertEquals(0, seekBar.getProgress());
        assertEquals("Play", playPause.getText().toString());
        serviceController.destroy();
        // Destroying the service releases its player, which leaves the shadow in the END state.
        assertEquals(ShadowMediaPlayer.State.END, media.getState());
    }

    @Test
    public void fabResumesTheLastLectureAMinuteBackOnlyPastTwoMinutes() {
        // Nothing stored yet, so the FAB opens lecture 0 with the FAB flag set.
        mainController.get().findViewById(R.id.fab).performClick();
        openStartedPlayer();
        assertEquals(0, serviceIntent.getIntExtra("sentAudioNum", -1));
        assertEquals(1, serviceIntent.getIntExtra("isFABYes", -1));

        PrefsStore prefs = PrefsStore.getInstance(app);
        prefs.putInt(MusicPlayer.LAST_DARS_KEY, 2);
        // 150000 is past two minutes, so playback resumes a minute back from it and reads "01:31"
        // after 2.5 s.
        prefs.putInt("last_duration_pos", 150000);
        mainController.get().findViewById(R.id.fab).performClick();
        MusicPlayer player = openStartedPlayer();
        assertEquals(2, serviceIntent.getIntExtra("sentAudioNum", -1));
        idle(2500);
        assertEquals("01:31", text(player, R.id.currentTime));

        // Exactly 120000 is not past two minutes, so playback starts from 0 and reads "00:01".
        prefs.putInt("last_duration_pos", 120000);
        mainController.get().findViewById(R.id.fab).performClick();
        player = openStartedPlayer();
        idle(2500);
        assertEquals("00:01", text(player, R.id.currentTime));
    }

    @Test
    public void headsetUnplugAndCallsPauseTheCallsEndResumesAndErrorsToast() {
        MusicPlayer player = playRow(0);
        // Plugging a headset in (state 1) leaves playback alone; only the unplug (state 0) pauses
        // it.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle(0);
        assertTrue(media.isReallyPlaying());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle(0);
        assertFalse(media.isReallyPlaying());
        assertEquals("Play", text(player, R.id.playPauseButton));

        // A fresh play so the call test starts from a playing lecture.
        player = playRow(0);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses playback and returning to idle resumes it.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(0);
        assertFalse(media.isReallyPlaying());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(0);
        assertTrue(media.isReallyPlaying());
        assertEquals("Pause", text(player, R.id.playPauseButton));

        // Fires the player's error callback with error code 100 and extra 0.
        media.invokeErrorListener(100, 0);
        assertEquals("An Error Occurred, Please Try Again!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadSavesTheLectureWhichThenPlaysFromTheFile() throws Exception {
        byte[] audio = {1, 2, 3, 4, 5};
        // Port 8000 on localhost is the lecture base address the service intent showed above.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        server.createContext("/", exchange -> {
            // getPath returns the decoded path, so the %20 in the request compares equal to raw
            // spaces; only the Part 1 lecture is served.
            boolean found = exchange.getRequestURI().getPath().equals("/Surah Al Alaq Part 1.mp3");
            // Other paths get 404, and -1 as the length means no response body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? audio.length : -1);
            exchange.getResponseBody().write(found ? audio : new byte[0]);
            exchange.close();
        });
        server.start();
        try {
            MusicPlayer player = playRow(1);
            File file = new File(app.getFilesDir(), "Surah Al Alaq Part 1.mp3");
            assertEquals("Download complete", download(player));
            assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
            assertEquals(View.GONE, player.findViewById(R.id.downloadButton).getVisibility());

            // Restarting the list screen makes it rebuild rows, which now find the file and show
            // the delete button.
            mainController.pause().stop().restart().start().resume();
            idle(0);
            ListView list = mainController.get().findViewById(R.id.listview_product);
            assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.imageButton).getVisibility());
            playRow(1);
            // With the file present, the player sends the file path instead of the web link.
            assertEquals(file.getPath(), serviceIntent.getStringExtra("sentAudioLink"));
            assertEquals(DataSource.toDataSource(app, Uri.parse(file.getPath())), media.getDataSource());

            player = playRow(2);
            // The server answers 404 for Part 2, so the copy fails and leaves no file behind.
            assertEquals("Download failed", download(player));
            assertFalse(new File(app.getFilesDir(), "Surah Al Alaq Part 2.mp3").exists());
            assertEquals(View.VISIBLE, player.findViewById(R.id.downloadButton).getVisibility());
        } finally {
            // Stops the server whatever happens so port 8000 is free for later runs.
            server.stop(0);
        }
    }

    /**
     * Taps download and waits for its toast.
     */
    private String download(MusicPlayer player) throws InterruptedException {
        // Clears old toasts so the loop below waits for the new one.
        ShadowToast.reset();
        player.findViewById(R.id.downloadButton).performClick();
        // Up to 250 passes of 20 ms, five seconds in all; idle(0) in each pass runs the result
        // posted from the download thread.
        for (int i = 0; i < 250 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            idle(0);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void deleteAsksAndYesRemovesTheDownload() throws Exception {
        // Writes a one-byte file under the name of the lecture at row 0.
        File file = new File(app.getFilesDir(), "Introduction.mp3");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        // Restarting makes the list look for files again and show row 0's delete button.
        mainController.pause().stop().restart().start().resume();
        idle(0);
        ListView list = mainController.get().findViewById(R.id.listview_product);
        list.getChildAt(0).findViewById(R.id.imageButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button cancels and the file stays.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(file.exists());

        list.getChildAt(0).findViewById(R.id.imageButton).performClick();
        // The positive button deletes the file, and the row's delete button hides again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(file.exists());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.imageButton).getVisibility());
    }
}
