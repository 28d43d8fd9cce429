/*
 * Plays a fixed list of bundled audio tracks in a started Android service, and mirrors its state
 * in an ongoing notification and on EventBus. Five parallel static arrays hold each track's raw
 * resource, image, title, artist and length text, and the static index picks the same entry in
 * each. The MediaPlayer, notification builder and manager are also static, so the static helpers
 * and other classes read them without binding. onStartCommand routes each request by its "action"
 * extra to play/pause, next, previous, repeat, shuffle or close, and the notification buttons
 * reach it through NotificationBroadcast. playAudio starts each new track by replacing the player,
 * restarting the 100 ms position updater and rebuilding the notification, while onCompletion
 * advances by itself and only refreshes the notification.
 */
package uz.thunder.engsaraqoshiqlarsentyabr2019;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class MusicPlayerService extends Service implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    /**
     * Raw audio resources in play order; index selects this entry and the same position in images,
     * musicnames, musicians and musictime, which all hold 31 entries, so an edit to one array
     * needs the same edit in every other.
     */
    public static int[] musics={R.raw.music36 , R.raw.music35 , R.raw.music34 , R.raw.music30 ,
            R.raw.music31 , R.raw.music33 , R.raw.music16 , R.raw.music17 , R.raw.music18 ,
            R.raw.music19 , R.raw.music20 , R.raw.music0 , R.raw.music1 , R.raw.music2 , R.raw.music3 ,
            R.raw.music21 , R.raw.music22 , R.raw.music23 , R.raw.music24 , R.raw.music25 ,
            R.raw.music26 , R.raw.music4 , R.raw.music5 , R.raw.music6 , R.raw.music7 , R.raw.music9 ,
            R.raw.music10 , R.raw.music11 , R.raw.music13, R.raw.music14 , R.raw.music15};

    public static int[] images={
            R.drawable.shahzoda ,R.drawable.shoxruhxon , R.drawable.sevara ,R.drawable.lola ,
            R.drawable.jahongir ,R.drawable.nilufar , R.drawable.zohirshoh ,R.drawable.nilufar ,
            R.drawable.images0 , R.drawable.rashid,R.drawable.nilufar, R.drawable.sanjay ,
            R.drawable.shoxruhxon , R.drawable.shoxrux, R.drawable.shahzoda ,R.drawable.jasur ,
            R.drawable.shahlo ,R.drawable.shoxruhxon , R.drawable.shoxrux,R.drawable.munisa  ,
            R.drawable.munisa ,R.drawable.benom ,
            R.drawable.viamarokand , R.drawable.rayhon ,R.drawable.jahongir , R.drawable.botir,
            R.drawable.benom  , R.drawable.shahzoda,R.drawable.chakanamas,R.drawable.qoshnilar,  R.drawable.shohjahon
    };

    public static String[] musicnames={"Balki" ,"Begonam" , "Meni sev" ,"Sevgingni menga ayt" ,
            "Jingalamo" ,"Mayda mayda" , "Dilozorim" ,"Kel ikkimiz" , "Yana yomg'ir" ,"Gapir gapir",
            "Odamlar", "Karvon","Yurak","Bexabar", "Bilaman", "Xo'rlandi yurak" ,"Qani",
            "Yana yana" ,"Notanish qotil" ,"Aybim sevganim" , "Yomg'ir" ,"Yoningdaman" , "Tanimadingmi"
    ,"Ayt nega", "Qaddi baland","Jim Turing" ,"So'ngi bor" ,"Men o'sha"  , "Chakanamas",
            "Qo'shnilar" ,"Gulim"
    };

    public static String[] musicians={"Shaxzoda" ,"Shohruhxon" , "Sevara Nazarxon" ,"Lola" ,
            "Jahongir Otajonov" ,"Shahzoda & Nilufar Usmonova" , "Zohirshoh Jo'rayev" ,"Nilufar Usmonova" ,
            "Shahzoda" ,"Rashid Holiqov", "Nilufar Usmonova", "San Jay", "Shoxruhxon"  , "Shoxrux & Timur Rakhmanov",
            "Shahzoda" , "Jasur Umirov" , "Shahlo Ahmedova" , "Shohruhxon" , "Shoxrux" , "Munisa Rizayeva"
    , "Munisa Rizayeva" , "Benom guruhi" , "Bojalar & Via Marokand", "Rayhon", "Jahongir Otajonov", "Botir Qodirov",
            "Benom Guruhi", "Shahzoda", "Munisa Rizayeva & Ulug'bek Rahmatullayev", "Via Marokand & Ziyoda", "Shohjahon Jo'rayev"
    };

    /**
     * Fixed mm:ss text for each track; the durations posted on EventBus come from the player
     * instead.
     */
    public static String[] musictime={"03:53" , "03:52" , "04:16" , "03:30" , "03:18" ,
"02:59" , "03:49" , "04:53" , "03:30" , "03:49" ,"03:48",
    "04:34", "03:53", "04:23" ,"03:53" ,"03:32" ,"03:55" ,"03:13",
    "03:27", "03:22", "03:00","04:09","03:12", "03:50", "03:03",
    "04:00", "03:46", "03:34", "03:48" ,"03:00" ,"03:26"
    };

    /**
     * Current track position, static so setContent and other classes see one value; every change
     * made in this class keeps it within 0 to musics.length - 1 before it is used.
     */
    public static int index=0;

    private double position = 0;
    private double finalTime = 0;
    /**
     * The single active player, replaced by playAudio and onCompletion and set to null by
     * stopAudio; null means nothing is loaded, and the static helpers then return 0 or do nothing.
     */
    public static MediaPlayer mediaPlayer = null;
        /**
         * Bound to the thread that creates the service, so UpdateSongTime runs on that thread.
         */
        private Handler myHandler = new Handler();
        /**
         * Runs every 100 ms and posts the position as mm:ss plus milliseconds. For example, 125000
         * ms gives 2 minutes and 125 - 120 = 5 seconds, so "02:05". It reschedules itself until
         * stopAudio removes it.
         */
        private Runnable UpdateSongTime = new Runnable() {
            public void run() {
                // With no player the tick posts nothing but still reschedules, so the loop
                // continues until removeCallbacks removes it.
                if(mediaPlayer!=null) {
                    try {
                        position = currentPosition();
                        long minutes = TimeUnit.MILLISECONDS.toMinutes((long) position);
                        long seconds = TimeUnit.MILLISECONDS.toSeconds((long) position)
                                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) position));
                        String time = ""+((minutes<10) ? "0" + minutes : minutes + "") + ":" + ((seconds<10) ? "0" + seconds : seconds + "");
                        EventBus.getDefault().post(new MessageEvent(time, (int) position));
                    } catch (Exception e) {

                    }
                }
                myHandler.postDelayed(this, 100);
            }
        };


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service is driven only through startService and
        // its public static members.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // NotificationBroadcast sends the values next, previous, play and close in this extra.
        String action = intent.getStringExtra("action");

        switch (action) {
            case "play" : processPlayRequest(); break;
            case "next" : processNextRequest(); break;
            case "previous" : processPrevRequest(); break;
            case "repeat" : processRepeatRequest(); break;
            case "shuffle" : processShuffleRequest(); break;
            case "close" : stopAudio(); break;
            // Any other action starts the track at index from the beginning.
            default : playAudio(); break;
        }

        // START_REDELIVER_INTENT asks the system to restart the service with the last Intent if
        // its process is killed.
        return START_REDELIVER_INTENT;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Stops playback and the service when the app's task is removed from recents.
        stopAudio();
        stopSelf();
    }

    /**
     * Toggles play and pause. With no player it starts the current track through playAudio, which
     * builds the notification; otherwise it flips the state, updates the play button image and
     * reposts notification 9 using the nc and nm left by an earlier createNotification.
     */
    public void processPlayRequest(){

        if(mediaPlayer==null){
            playAudio();
        }else {

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.start();
            }

            if(mediaPlayer!=null) {
                if (mediaPlayer.isPlaying()) {
                    nc.getBigContentView().setImageViewResource(R.id.ivNotificationPlay, R.drawable.ic_pause_2);
                } else {
                    nc.getBigContentView().setImageViewResource(R.id.ivNotificationPlay, R.drawable.ic_play);
                }
            }

            nm.notify(9,nc.build());
        }

        // Posted on both paths, so listeners get the current index and duration after every
        // toggle.
        EventBus.getDefault().post(new MessageEventMain(index, mediaPlayer.getDuration()));

    }

    /**
     * Example: 1 becomes 2 and is bumped to 3; 30 becomes 31 and wraps to 0.
     */
    public void processNextRequest(){

        index+=1;
        // tracks at positions 2 and 10 are skipped
        if(index==2||index==10){
            index+=1;
        }
        if(index >= musics.length){
            index = 0;
        }
        playAudio();
    }

    /**
     * Mirrors processNextRequest: 3 becomes 2 and drops to 1, 11 drops to 9, and 0 becomes -1 and
     * wraps to the last track, 30.
     */
    public void processPrevRequest(){
        index-=1;
        if(index==2||index==10){
            index-=1;
        }
        if(index < 0){
            index = musics.length - 1;
        }
        playAudio();
    }

    /**
     * Builds a new builder and manager into the static nc and nm, then posts notification 9. The
     * content intent reopens MainActivity in a cleared task, and setOngoing keeps the notification
     * from being swiped away.
     */
    public static void createNotification(final Context context){
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout_notification);

        // nc and nm must be assigned before setContent, which reads and notifies through both.
        nc = new NotificationCompat.Builder(context,"notify_001");
        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        nc.setContentIntent(pendingIntent);

        nc.setOngoing(true);
        nc.setOnlyAlertOnce(true);
        nc.setSmallIcon(R.drawable.ic_headphones);

        nc.setAutoCancel(false);

        nc.setCustomBigContentView(views);

        nc.setContentTitle("Music Player");
        nc.setContentText("Control Audio");

        setContent();

        // Notification channels exist only from Android O; on older versions the builder works
        // without one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("jasurumirovqoshiqlari", "Jasur Umirov", NotificationManager.IMPORTANCE_MAX);
            nm.createNotificationChannel(channel);
            nc.setChannelId("jasurumirovqoshiqlari");
        }

        Log.d("qoshiq" , "in createnotification");

        setListeners(views, context);

        // Reuses id 9, so this replaces any notification posted earlier under the same id.
        nm.notify(9,nc.build());
    }

    /**
     * Copies the track at index into the big view and shows pause while playing and play
     * otherwise; with no player the button image is left unchanged. Needs nc and nm from
     * createNotification.
     */
    public static void setContent(){

        nc.getBigContentView().setTextViewText(R.id.tvNotificationMusician, musicians[index]);
        nc.getBigContentView().setTextViewText(R.id.tvNotificationMusic, musicnames[index]);
        nc.getBigContentView().setImageViewResource(R.id.ivNotification, images[index]);

        if(mediaPlayer!=null) {
            if (mediaPlayer.isPlaying()) {
                nc.getBigContentView().setImageViewResource(R.id.ivNotificationPlay, R.drawable.ic_pause_2);
            } else {
                nc.getBigContentView().setImageViewResource(R.id.ivNotificationPlay, R.drawable.ic_play);
            }
        }

        nm.notify(9,nc.build());
    }

    /**
     * All four PendingIntents use request code 0 and stay distinct because their Intent actions
     * differ. NotificationBroadcast handles exactly these four actions and turns them back into
     * service requests.
     */
    public static void setListeners(RemoteViews view, Context context){
        Intent previous = new Intent(ACTION_PREVIOUS);
        Intent next = new Intent(ACTION_NEXT);
        Intent play = new Intent(ACTION_PLAY);
        Intent close = new Intent(ACTION_CLOSE);

        PendingIntent pPrevious = PendingIntent.getBroadcast(context, 0, previous, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.ivNotificationPrev, pPrevious);

        PendingIntent pNext = PendingIntent.getBroadcast(context, 0, next, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.ivNotificationNext, pNext);

        PendingIntent pPlay = PendingIntent.getBroadcast(context, 0, play, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.ivNotificationPlay, pPlay);

        PendingIntent pClose = PendingIntent.getBroadcast(context, 0, close, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.ivNotificationClose, pClose);

        Log.d("qoshiq" , "in setListeners");
    }

    public static final String ACTION_NEXT = "uz.thunder.engsaraqoshiqlarsentyabr2019.NEXT";
    public static final String ACTION_PREVIOUS = "uz.thunder.engsaraqoshiqlarsentyabr2019.PREVIOUS";
    public static final String ACTION_PAUSE = "uz.thunder.engsaraqoshiqlarsentyabr2019.PAUSE";
    public static final String ACTION_PLAY = "uz.thunder.engsaraqoshiqlarsentyabr2019.PLAY";
    public static final String ACTION_CLOSE = "uz.thunder.engsaraqoshiqlarsentyabr2019.CLOSE";

    public static NotificationCompat.Builder nc;
    public static NotificationManager nm;

    /**
     * Starts the track at index from the beginning, releasing any previous player first so only
     * one player holds audio resources.
     */
    public void playAudio(){

        if(mediaPlayer!=null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }

        // MediaPlayer.create returns an already prepared player, so start can follow at once.
        mediaPlayer = MediaPlayer.create(getApplicationContext(),musics[index]);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.start();

        // Removing before posting keeps a single updater loop; each loop reschedules itself, so a
        // second post would double the event rate.
        myHandler.removeCallbacks(UpdateSongTime);
        myHandler.postDelayed(UpdateSongTime, 100);

        EventBus.getDefault().post(new MessageEventMain(index, mediaPlayer.getDuration()));
        // Rebuilds the whole notification for the new track, including its channel and button
        // intents.
        createNotification(getApplicationContext());
    }

    /**
     * Restarts the current track from 0 without recreating the player; does nothing if no player
     * is loaded.
     */
    public void processRepeatRequest(){

        if(mediaPlayer!=null){
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
        }
    }

    /**
     * Picks a random track in 0 to musics.length - 1; a draw of 2 or 10 moves to 3 or 11, which
     * stays in range.
     */
    public void processShuffleRequest(){
        index = new Random().nextInt(musics.length);
        if(index==2||index==10){
            index++;
        }
        playAudio();
    }

    /**
     * Returns 1 while playing and 0 when paused or when no player exists.
     */
    public static int changeIcon(){
        if(mediaPlayer != null){
            if(mediaPlayer.isPlaying())
                return 1;
            else
                return 0;
        }
        return 0;
    }

    /**
     * Milliseconds of the loaded track, or 0 with no player; currentPosition below follows the
     * same rule.
     */
    public static int duration(){
        if(mediaPlayer != null){
            return mediaPlayer.getDuration();
        }else{
            return 0;
        }
    }

    public static int currentPosition(){
        if(mediaPlayer != null){
            return mediaPlayer.getCurrentPosition();
        }else{
            return 0;
        }
    }

    /**
     * Seeks to time in milliseconds; the call is ignored when no player is loaded.
     */
    public static void seekTo(int time){
        if(mediaPlayer != null){
            mediaPlayer.seekTo(time);
        }
    }

    /**
     * Acts only when a player exists: it releases it, clears the static reference so the helpers
     * report 0, stops the updater loop, posts MessageStop and removes every notification posted by
     * this app.
     */
    public void stopAudio(){
        if(mediaPlayer != null){
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            myHandler.removeCallbacks(UpdateSongTime);

            EventBus.getDefault().post(new MessageStop());
            nm.cancelAll();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        index+=1;
        if(index==2||index==10){
            index+=1;
        }
        if(index >= musics.length){
            index = 0;
        }

        if(mediaPlayer != null){
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }

        mediaPlayer = MediaPlayer.create(getApplicationContext(), musics[index]);
        // The new player needs this listener again, so the following track also advances.
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.start();

        setContent();

        EventBus.getDefault().post(new MessageEventMain(index,mediaPlayer.getDuration()));
    }

    /**
     * time is the mm:ss text, and progress is the position in milliseconds.
     */
    public static class MessageEvent{
        public String time = "";
        public int progress = 0;
        public MessageEvent(String time, int progress){
            this.time = time;
            this.progress = progress;
        }
    }

    /**
     * index is the track's position, and wholetime is its duration in milliseconds.
     */
    public static class MessageEventMain{
        public int index = 0;
        public int wholetime = 0;
        public MessageEventMain(int index, int time){
            this.index = index;
            wholetime = time;
        }
    }

    /**
     * Posted by stopAudio; it carries no data and only signals that playback has ended.
     */
    public static class MessageStop{
    }
}
