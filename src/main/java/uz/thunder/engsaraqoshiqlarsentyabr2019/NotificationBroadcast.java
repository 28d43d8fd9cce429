/*
 * Turns taps on the notification buttons into service requests: each of the four actions set by
 * setListeners starts MusicPlayerService with the matching "action" extra for onStartCommand to
 * dispatch.
 */
package uz.thunder.engsaraqoshiqlarsentyabr2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("TAG" , intent.getAction()+"");

        // An action that matches no branch is ignored.
        if(intent.getAction().equals(MusicPlayerService.ACTION_NEXT)){

            Intent i = new Intent(context,MusicPlayerService.class);
            i.putExtra("action","next");
            // startService delivers to onStartCommand of the running service, creating it first if
            // needed, so each tap becomes one request.
            context.startService(i);

        }else if(intent.getAction().equals(MusicPlayerService.ACTION_PREVIOUS)){

            Intent i = new Intent(context,MusicPlayerService.class);
            i.putExtra("action","previous");
            context.startService(i);

        }else if(intent.getAction().equals(MusicPlayerService.ACTION_PLAY)){

            Intent i = new Intent(context,MusicPlayerService.class);
            i.putExtra("action","play");
            context.startService(i);

        }else if(intent.getAction().equals(MusicPlayerService.ACTION_CLOSE)){

            Intent i = new Intent(context,MusicPlayerService.class);
            i.putExtra("action","close");
            context.startService(i);

        }

    }
}
