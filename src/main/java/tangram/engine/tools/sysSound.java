/*
 * initSound registers each sound under a numeric id. It uses a file under systools.tt_tfPath when
 * one exists, otherwise an app asset of the same name. play and stop look the id up among the
 * music players first, then among the effects. release frees both kinds and empties every map, so
 * sounds must be registered again before use.
 */
package tangram.engine.tools;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.File;
import java.util.HashMap;

/** The engine's sounds: type 0 short effects in a SoundPool, other types music through MediaPlayer. */
public class sysSound {
    private final Activity activity;
    private SoundPool pool;
    /**
     * Maps a sound id to the sample id that pool.load returned.
     */
    private final HashMap<Integer, Integer> effects = new HashMap<Integer, Integer>();
    /**
     * Maps a sound id to the stream of its latest pool.play, so stop can end it; playing the id
     * again replaces the entry.
     */
    private final HashMap<Integer, Integer> streams = new HashMap<Integer, Integer>();
    /**
     * Each music id owns one prepared MediaPlayer.
     */
    private final HashMap<Integer, MediaPlayer> players = new HashMap<Integer, MediaPlayer>();

    public sysSound(Activity activity) {
        this.activity = activity;
    }

    public void initSound(String name, byte type, short id) {
        try {
            File file = new File(systools.tt_tfPath + name);
            if (type == 0) {
                if (pool == null) {
                    // The pool is built on the first effect and shared by all later ones; up to 8
                    // effects can sound at once.
                    pool = new SoundPool.Builder().setMaxStreams(8).setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME).build()).build();
                }
                // (int) id boxes the key as an Integer, matching the int ids that play and stop
                // pass; a Short key would never be found.
                effects.put((int) id, file.exists() ? pool.load(file.getPath(), 1) : pool.load(activity.getAssets().openFd(name), 1));
            } else {
                MediaPlayer player = new MediaPlayer();
                if (file.exists()) {
                    player.setDataSource(file.getPath());
                } else {
                    AssetFileDescriptor fd = activity.getAssets().openFd(name);
                    // An asset's descriptor points into the packaged file, so the offset and
                    // length pick out just this asset.
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                // prepare is synchronous, so initSound waits until the music is ready. On any
                // exception the stack trace is printed and the id stays unregistered.
                player.prepare();
                players.put((int) id, player);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void play(int id, int loop) {
        MediaPlayer player = players.get(id);
        if (player != null) {
            // For music, a nonzero loop repeats the track.
            player.setLooping(loop != 0);
            player.start();
        } else if (effects.containsKey(id)) {
            // For an effect, loop -1 repeats it until it is stopped and 0 plays it once, at full
            // volume, priority 1 and normal rate.
            streams.put(id, pool.play(effects.get(id), 1f, 1f, 1, loop != 0 ? -1 : 0, 1f));
        }
    }

    public void stop(int id) {
        MediaPlayer player = players.get(id);
        if (player != null && player.isPlaying()) {
            // pause plus seekTo(0) keeps the player prepared, so a later play starts it from the
            // beginning without preparing it again.
            player.pause();
            player.seekTo(0);
        } else if (streams.containsKey(id)) {
            // remove both returns the stream and forgets it, so a second stop on the same id does
            // nothing.
            pool.stop(streams.remove(id));
        }
    }

    public void release() {
        for (MediaPlayer player : players.values()) {
            player.release();
        }
        players.clear();
        if (pool != null) {
            pool.release();
            // The pool is set to null so a later type 0 initSound builds a fresh pool.
            pool = null;
        }
        effects.clear();
        streams.clear();
    }
}
