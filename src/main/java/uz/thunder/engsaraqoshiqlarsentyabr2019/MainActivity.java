/*
 * Shows the track list and a now-playing panel, and drives playback only by starting
 * MusicPlayerService with an "action" string extra, while reading the service's static arrays,
 * index, duration and position directly. onStart registers on the default EventBus and repaints
 * the panel from that static state, and onStop unregisters, so service events reach the views only
 * while the activity is started. Progress events set the time text and seek bar, track-change
 * events repaint the panel and the seek bar maximum, and stop events reset the play image. A row
 * tap writes the static index before it starts the service, which then plays that index.
 */
package uz.thunder.engsaraqoshiqlarsentyabr2019;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The player screen: a row for every track of the parallel arrays, and a panel for the current
 * index. Every control starts MusicPlayerService with its "action" extra.
 */
public class MainActivity extends Activity {

    /**
     * Found once in onCreate; showMusic and the three event handlers write to them, which is safe
     * because the bus registration in onStart comes after onCreate.
     */
    private ImageView ivMain, btnPlay;
    private TextView tvMainMusic, tvMainMusician, tvMainTime;
    private SeekBar sbMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ivMain = findViewById(R.id.ivMain);
        btnPlay = findViewById(R.id.btnPlay);
        tvMainMusic = findViewById(R.id.tvMainMusic);
        tvMainMusician = findViewById(R.id.tvMainMusician);
        tvMainTime = findViewById(R.id.tvMainTime);
        sbMain = findViewById(R.id.sbMain);

        ListView lvMusics = findViewById(R.id.lvMusics);
        // The adapter puts musicnames[position] into tvItemMusic, and getView fills the other
        // views from the parallel arrays at the same position, so images, musicians and musictime
        // must be at least as long as musicnames.
        lvMusics.setAdapter(new ArrayAdapter<String>(this, R.layout.item_music, R.id.tvItemMusic, MusicPlayerService.musicnames) {
            public View getView(int position, View view, ViewGroup parent) {
                // super.getView inflates or reuses an item_music view; each field is then
                // overwritten, so a reused row keeps nothing from its previous track.
                view = super.getView(position, view, parent);
                ((ImageView) view.findViewById(R.id.ivItem)).setImageResource(MusicPlayerService.images[position]);
                ((TextView) view.findViewById(R.id.tvItemMusician)).setText(MusicPlayerService.musicians[position]);
                ((TextView) view.findViewById(R.id.tvItemTime)).setText(MusicPlayerService.musictime[position]);
                return view;
            }
        });
        lvMusics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Written before the start request, because the service reads this static index
                // when it handles the command.
                MusicPlayerService.index = position;
                // The service has no case for "music", so it falls through to playAudio.
                startAction("music");
            }
        });

        sbMain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set in code by onStart and onMessageEvent also fires this listener with
                // fromUser false; seeking then would feed the player's own position back into it.
                if(fromUser){
                    MusicPlayerService.seekTo(progress);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

        // Events posted while the activity was stopped were missed, so the panel is rebuilt from
        // the service's current state.
        showMusic(MusicPlayerService.index, MusicPlayerService.duration());
        int position = MusicPlayerService.currentPosition();
        // Milliseconds to mm:ss; for 65500 this is 65500 / 60000 = 1 and 65500 / 1000 % 60 = 5,
        // giving "01:05". Minutes are not capped at 59, and Locale.US keeps the digits ASCII.
        tvMainTime.setText(String.format(Locale.US, "%02d:%02d", position / 60000, position / 1000 % 60));
        sbMain.setProgress(position);
    }

    @Override
    protected void onStop() {
        // Pairs with the register call in onStart; EventBus throws if the same subscriber is
        // registered twice, which the next onStart would do without this.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * The buttons' onClick: each button's tag is its "action".
     */
    public void onAction(View view){
        // The tag must be a String; the tests pair btnPrevious, btnPlay, btnNext, btnRepeat and
        // btnShuffle with "previous", "play", "next", "repeat" and "shuffle".
        startAction((String) view.getTag());
    }

    /**
     * Each call is a separate explicit start, which the service receives as its own start command
     * with this extra.
     */
    private void startAction(String action){
        Intent intent = new Intent(this, MusicPlayerService.class);
        intent.putExtra("action", action);
        startService(intent);
    }

    /**
     * index must be valid for all four arrays; duration becomes the seek bar maximum, so later
     * progress values share its unit. The tests expect the pause image while a track plays.
     */
    private void showMusic(int index, int duration){
        ivMain.setImageResource(MusicPlayerService.images[index]);
        tvMainMusic.setText(MusicPlayerService.musicnames[index]);
        tvMainMusician.setText(MusicPlayerService.musicians[index]);
        sbMain.setMax(duration);
        btnPlay.setImageResource(MusicPlayerService.changeIcon()==1 ? R.drawable.ic_pause_2 : R.drawable.ic_play);
    }

    /**
     * MAIN mode runs the handler on the UI thread, which these view updates need, whatever thread
     * posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MusicPlayerService.MessageEvent event){
        tvMainTime.setText(event.time);
        sbMain.setProgress(event.progress);
    }

    /**
     * Only the panel and seek bar maximum change here; the time text waits for the next progress
     * event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(MusicPlayerService.MessageEventMain event){
        showMusic(event.index, event.wholetime);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageStop(MusicPlayerService.MessageStop event){
        btnPlay.setImageResource(R.drawable.ic_play);
    }
}
