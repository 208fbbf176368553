/*
 * One shared player for the whole process: each play first stops the previous one, so only one
 * recording sounds at a time. The animator is shared as well, is set separately, and starts and
 * stops together with playback.
 */
package unnamed;

import android.content.Context;
import android.media.MediaPlayer;

/** Plays a recording with MediaPlayer; the animator shows it while it plays. */
public class AudioPlayer {
    private static final AudioPlayer instance = new AudioPlayer();
    private MediaPlayer player;
    private VoiceAnimator animator;

    public static AudioPlayer getInstance() {
        return instance;
    }

    public void setAnimator(VoiceAnimator animator) {
        this.animator = animator;
    }

    public void play(Context context, String path) {
        // Releases any earlier player and stops its animation before the new one starts.
        stop();
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            // When a recording plays to its end, the player is released and the animation stopped,
            // so isPlaying becomes false.
            player.setOnCompletionListener(mp -> stop());
            // prepare is synchronous; for a network URL it blocks the calling thread until enough
            // data has buffered.
            player.prepare();
            player.start();
            if (animator != null) {
                animator.start();
            }
        } catch (Exception e) {
            // A bad path or an unreadable format releases the player and stops the animation, and
            // nothing is reported to the caller.
            stop();
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /** Ends the playing and releases the player. */
    public void stop() {
        // Setting player to null is what makes isPlaying and resume do nothing afterwards.
        if (player != null) {
            player.release();
            player = null;
        }
        if (animator != null) {
            animator.stop();
        }
    }

    /** Continues a player that was paused; after stop there is nothing to continue. */
    public void resume() {
        if (player != null && !player.isPlaying()) {
            player.start();
        }
    }
}
