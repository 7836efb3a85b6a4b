/*
 * Runs a looping alarm sound while the cooling fan state is 2 or coolant temperature is above
 * ectAlarmTrigger, and pauses it otherwise. SoundPool and its sample map are static and created
 * lazily on first play. soundStream and playingNow record the active stream across calls. As a
 * result, repeated UpdateSoundAlarms calls resume one stream rather than starting new ones.
 */
package solralio.toyobd1;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * Main application Activity Class
 */
public class MainActivity extends AbstractActivity {

    public static final int S1=R.raw.sa;
    public static Context ctx;
    protected int flagInvertion=0;
    protected int ectAlarmTrigger=100;

    MainActivity(){
        super();
    }

    public static Context getLastSetContext(){
        return ctx;
    }

    protected static SoundPool soundPool;
    protected static HashMap soundPoolMap;
    protected int soundStream = 0;
    protected Boolean playingNow = false;
    protected int fanState=0;

    public void initSounds(Context context) {
        // Up to two streams play at once on the music stream. The map links the raw resource id to
        // the sample id that load returns.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 100);
        soundPoolMap = new HashMap(3);
        soundPoolMap.put(S1, soundPool.load(context, S1, 1));
    }

    protected int playSound(Context context, int soundID) {
        // playingNow stops each update from re-triggering a sound that is already playing.
        if (!playingNow) {
            if (soundPool == null || soundPoolMap == null) {
                initSounds(context);
            }
            float volume = 1;// whatever in the range = 0.0 to 1.0
            // play sound with same right and left volume, with a priority of 1,
            // looping indefinitely, and a playback rate of 1f
            if (soundStream != 0) {
                soundPool.resume(soundStream);
            } else {
                // Loop -1 repeats the sound until it is paused or stopped. SoundPool.play returns
                // 0 on failure, for example when the sample has not finished loading. In that case
                // playingNow stays false and the next call tries again.
                soundStream = soundPool.play((Integer) soundPoolMap.get(soundID), volume, volume, 1, -1, 1f);
            }
            if (soundStream != 0) {
                playingNow = true;
            }
        }
        return soundStream;

    }

    protected void stopSound(int streamID) {
        if (soundPool != null) {
            soundPool.stop(streamID);
            playingNow = false;
        }
    }

    protected void pauseSound(int streamID) {
        if (soundPool != null) {
            soundPool.pause(streamID);
            playingNow = false;
        }
    }

    protected void UpdateSoundAlarms(LogEntryInt data) {
        // sound alarm for coolant temp
        Boolean invClt = (flagInvertion & engineConfig.invCoolant) == engineConfig.invCoolant;
        if (fanState == 2 || data.get_decoded_ect(LogEntryInt.CELSIUS, invClt) > ectAlarmTrigger) {
            // Uses the static ctx, which must be non-null when the sound pool is first created.
            soundStream = playSound(ctx, S1);
        } else {
            pauseSound(soundStream);
        }
    }
}
