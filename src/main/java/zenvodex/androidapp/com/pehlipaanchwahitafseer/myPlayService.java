/*
 * Plays one audio source per start command through a single MediaPlayer and reports playback state
 * to the rest of the app by broadcasts. bufferIntent carries a "vbuffering" code: 0 idle, 1
 * loading, 2 stopped, 3 paused, 4 playing. progressIntent carries position, duration and an end
 * flag once a second. onStartCommand reads the link, the lecture index and a resume flag, posts an
 * ongoing notification and prepares the player asynchronously; onPrepared then starts playback.
 * Playback pauses when a headset is unplugged or a call comes in, and resumes when the call ends.
 * Bound clients reach the instance through LocalBinder.
 */
package zenvodex.androidapp.com.pehlipaanchwahitafseer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.IOException;

public class myPlayService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener {

    private MediaPlayer player = new MediaPlayer();
    private String audioLink;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    private boolean pausedByCall = false;
    private static int notificationId;
    private static int songEndedFlag =0;
    PrefsStore prefs;
    /**
     * duration and currentPosition are refreshed by sendProgress; audioNumber indexes the
     * dars_names string array for the notification text.
     */
    int duration,currentPosition,audioNumber;
    /**
     * Non-zero when the start intent asked to resume from the stored position; read in onPrepared.
     */
    private int isFabStart;
    private int headsetState = 1; // default headset is connected
    private final Handler handler = new Handler();
    /**
     * One-element holder for the position captured by pausePlayback. A value of 0 means
     * resumePlayback starts from wherever the player already is.
     */
    final Integer savedPosition[] = new Integer[1];

    Intent bufferIntent, progressIntent;

    @Override
    public void onCreate() {

        // Both intents are created once and reused, so every send overwrites the extras set on the
        // previous one.
        bufferIntent = new Intent("zenvodex.androidapp.com.pehlipaanchwahitafseer.broadcastbuffer");
        progressIntent = new Intent("exercise.com.servieplayermusic.seekprogress");

        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnPreparedListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnInfoListener(this);
        // Leaves the player in its idle state, ready for setDataSource.
        player.reset();

        // ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver gets the current headset
        // state right after registering.
        registerReceiver(headsetReceiver, new  IntentFilter(Intent.ACTION_HEADSET_PLUG));

        // The store is first obtained from the application context before its static notification
        // id is read.
        PrefsStore.getInstance(getApplicationContext());
        notificationId = PrefsStore.getNotificationId();
        prefs = PrefsStore.getInstance(getApplicationContext());
    }

    private final IBinder binder = new LocalBinder();

    /**
     * Reposts itself every 1000 ms until removed from the handler, so it keeps running while
     * paused even though sendProgress sends nothing then.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            sendProgress();
            handler.postDelayed(this, 1000); // Update every second
        }
    };

    private void sendProgress() {
        if (player.isPlaying()) {

            currentPosition = player.getCurrentPosition();
            duration = player.getDuration();
            progressIntent.putExtra("counter", currentPosition);
            progressIntent.putExtra("mediamax", duration);
            // songEndedFlag is static; each start command sets it back to 0 for the new lecture.
            if (currentPosition == duration) {
                songEndedFlag = 1;
            }
            progressIntent.putExtra("song_ended", songEndedFlag);
            sendBroadcast(progressIntent);
        }
    }


    private BroadcastReceiver seekReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            seekFromIntent(intent);
        }
    };



    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        // Starts false. If the headset is already unplugged at registration, state 0 matches
        // neither branch, headsetState stays 1 and nothing is paused.
        private boolean headsetConnected = false;
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("state")) {
                if (headsetConnected && intent.getIntExtra("state", 0) == 0) {
                    headsetConnected = false;
                    headsetState = 0;
                } else if (!headsetConnected && intent.getIntExtra("state", 0) == 1) {
                    headsetConnected = true;
                    headsetState = 1;
                }
            }
            // While headsetState is 0, every headset intent received calls pausePlayback again,
            // which does nothing unless the player is playing.
            switch (headsetState) {
                case 0:
                    onHeadsetUnplugged();
                    break;
            }
        }
    };

    private void onHeadsetUnplugged() {
        pausePlayback();
    }

    private void showNotification() {
        String songName;
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // On API 26 and higher a notification needs a channel. Creating a channel with an
            // existing id again leaves the existing one in place.
            NotificationChannel notificationChannel = new NotificationChannel("zenvodex.androidapp.com.pehlipaanchwahitafseerchannel_01", "zenvodex.androidapp.com.pehlipaanchwahitafseerchannel", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("zenvodex.androidapp.com.pehlipaanchwahitafseerchannel");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(null,null);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        String[] nameArray = getResources().getStringArray(R.array.dars_names);
        // audioNumber must be a valid index into dars_names, or the array access throws.
        songName = nameArray[audioNumber];
        final NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "zenvodex.androidapp.com.pehlipaanchwahitafseerchannel_01")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Dars In Progress")
                .setContentText(songName);

        // To open app form notification
        Intent resultIntent = new Intent(this, MainActivity.class);
        // The back stack built from MainActivity's declared parents makes Back from the opened
        // activity follow the app's hierarchy.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        notification.setContentIntent(resultPendingIntent);

        // On Lollipop and higher, the play icon replaces the launcher icon set in the builder
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification.setSmallIcon(R.drawable.play);
        } else {
            notification.setSmallIcon(R.mipmap.ic_launcher);
        }

        // An ongoing notification cannot be swiped away; cancelNotification in onDestroy removes
        // it.
        notification.setOngoing(true);

        notificationManager.notify(notificationId, notification.build());

    }

    public void cancelNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(notificationId);
    }

    /**
     * The codes used are 4 playing, 3 paused, 2 stopped, 0 idle and 1 loading, always in the
     * "vbuffering" extra of the shared bufferIntent.
     */
    private void broadcastPlaying() {
        bufferIntent.putExtra("vbuffering", 4);
        sendBroadcast(bufferIntent);
    }

    private void broadcastPaused() {
        bufferIntent.putExtra("vbuffering", 3);
        sendBroadcast(bufferIntent);
    }

    private void broadcastStopped() {
        bufferIntent.putExtra("vbuffering", 2);
        sendBroadcast(bufferIntent);
    }
    private void broadcastIdle() {
        bufferIntent.putExtra("vbuffering", 0);
        sendBroadcast(bufferIntent);
    }
    private void broadcastLoading() {
        bufferIntent.putExtra("vbuffering", 1);
        sendBroadcast(bufferIntent);
    }

    private void scheduleProgressUpdates() {
        // Removing first keeps at most one update loop queued, however often this is called.
        handler.removeCallbacks(progressUpdater);
        handler.postDelayed(progressUpdater, 1000);
    }

    public void seekFromIntent(Intent intent) {
        int pos = intent.getIntExtra("seekpos", 0);
        // Seeks that arrive while the player is not playing are dropped.
        if (player.isPlaying()) {
            handler.removeCallbacks(progressUpdater);
            player.seekTo(pos);
            scheduleProgressUpdates();
        }
    }

    public void pausePlayback() {
        if (player.isPlaying()) {
            player.pause();
            // The position goes both to preferences, so it outlives the service for a later resume
            // start, and to savedPosition for resumePlayback.
            prefs.putInt("last_duration_pos", player.getCurrentPosition());
            savedPosition[0] = player.getCurrentPosition();
            broadcastPaused();
        }
    }

    public void resumePlayback() {
        if (!player.isPlaying()) {
            if (savedPosition[0] != 0) {
                player.seekTo(savedPosition[0]);
            }
            player.start();
        }
        // Sent even when the player was already playing.
        broadcastPlaying();
    }

    public void stopPlayback() {
        if (player.isPlaying()) {
            // The position is saved before stop(), because the player's position is not read after
            // stopping.
            prefs.putInt("last_duration_pos", player.getCurrentPosition());
            player.stop();
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        progressIntent.putExtra("song_ended", 1);
        sendBroadcast(progressIntent);
        // stopSelf ends the service, which leads to onDestroy releasing the player.
        stopPlayback();
        stopSelf();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        broadcastIdle();
        // Only these three errors show a toast. Returning false makes MediaPlayer call
        // onCompletion next.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Toast.makeText(this, "An Error Occurred, Please Try Again!", Toast.LENGTH_SHORT).show();
                break;
        }
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
       broadcastIdle();
        // savedPosition was reset to 0 by onStartCommand, so playback starts at the beginning
        // unless the rewind below applies.
        resumePlayback();
        // Resuming from the saved position rewinds by one minute
        if(isFabStart!=0){
            int thisPos = prefs.getInt("last_duration_pos", getApplicationContext());
            int afterSub = thisPos - 60000;
            // Example: a stored 300000 ms gives 240000, which is sought. A stored 100000 gives
            // 40000, which is not above 60000, so playback stays at the start; any stored position
            // up to 120000 ms plays from the beginning.
            if(afterSub>60000){
            player.seekTo(afterSub);
            }
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // A seek that completes while the player is not playing starts it through resumePlayback.
        if (!player.isPlaying()) {
            resumePlayback();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        registerReceiver(seekReceiver, new IntentFilter("zenvodex.androidapp.com.pehlipaanchwahitafseer.sendseekbar"));

        // Resets the per-lecture state for the new source.
        savedPosition[0] = 0;
        songEndedFlag = 0;
        // The intent must carry extras with "sentAudioLink", or the lookups below fail.
        Bundle extras = intent.getExtras();
        audioLink = extras.getString("sentAudioLink");
        audioNumber = intent.getIntExtra("sentAudioNum", 0);
        isFabStart = intent.getIntExtra("isFABYes",0);

        this.telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A new call listener is registered on each start; the earlier one is stopped first, so
        // onDestroy stops the only one.
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        this.phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                try {
                    // Only playback that a call actually paused is marked, so an idle state after
                    // a call resumes just that playback, not one the user paused.
                    if (state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING) {
                        if (player != null && player.isPlaying()) {
                            pausePlayback();
                            pausedByCall = true;
                        }
                    } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                        if (player != null && pausedByCall) {
                            pausedByCall = false;
                            resumePlayback();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        showNotification();

        // setDataSource is only allowed on an idle player, so the previous source is cleared
        // first.
        player.reset();
        if (!player.isPlaying()) {
            try {
                if (audioLink.contains("http")) {
                    // Only links containing "http" are changed: a name like "Dars 1.mp3" becomes
                    // "Dars%201.mp3". Local paths keep their spaces.
                    audioLink = audioLink.replace(" ","%20");
                }
                player.setDataSource(this, Uri.parse(audioLink));
                broadcastLoading();
                // Preparation runs in the background; onPrepared or onError follows.
                player.prepareAsync();
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                // A source that cannot be opened takes the same path as a player error.
                onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                onCompletion(player);
            }
        }
        scheduleProgressUpdates();
        // The system does not recreate the service after killing it; a new start command is
        // required.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Exceptions during teardown are caught and logged so that they do not propagate out of
        // onDestroy.
        try {
            if (player != null) {
                // Only a playing player is stopped; a paused or stopped one is released as well.
                if (player.isPlaying()) {
                    player.stop();
                    stopSelf();
                }
                player.reset();
                player.release();
            }
            if (phoneStateListener != null) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            unregisterReceiver(headsetReceiver);
            handler.removeCallbacks(progressUpdater);
            broadcastStopped();
            unregisterReceiver(seekReceiver);
            cancelNotification();

        } catch (IllegalArgumentException e) {
            e.fillInStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clients bound in the same process call getService to invoke pausePlayback, resumePlayback
     * and the other public methods directly.
     */
    public class LocalBinder extends Binder {
        public myPlayService getService() {
            return myPlayService.this;
        }
    }

}
