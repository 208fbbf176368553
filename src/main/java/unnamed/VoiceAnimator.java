/*
 * Switches a voice row between its idle and playing looks. start and stop both go through show,
 * which swaps the voice view's drawable, mirrors it by direction, and hides or restores the icon.
 * The animator holds one row's views at a time, and TtsPlayer drives it through start and stop.
 */
package unnamed;

import android.content.Context;
import android.widget.ImageView;

import com.sl.tj.gaohebeivoice.R;

/**
 * Shows a voice row's playing state while a player plays: the voice view turns to the playing mark,
 * facing the row's side, and the row's icon is hidden.
 */
public class VoiceAnimator {
    public final Context context;
    /** 1: a row on the right (the user's), 2: a row on the left (a reply). */
    public final int direction;
    public ImageView iconView;
    public ImageView animView;

    public VoiceAnimator(Context context, int direction) {
        this.context = context;
        this.direction = direction;
    }

    /** Both setters first end the state shown on the row they replace. */
    public void setIconView(ImageView iconView) {
        stop();
        this.iconView = iconView;
    }

    public void setAnimView(ImageView animView) {
        stop();
        this.animView = animView;
    }

    public void start() {
        show(true);
    }

    public void stop() {
        show(false);
    }

    private void show(boolean playing) {
        if (animView != null) {
            animView.setImageDrawable(context.getDrawable(playing ? R.drawable.voice_playing : R.drawable.voice_idle));
            // direction 1 gives scaleX -1, mirroring the drawable horizontally; any other value
            // leaves it unmirrored.
            animView.setScaleX(direction == 1 ? -1 : 1);
        }
        if (iconView != null) {
            // INVISIBLE rather than GONE keeps the icon's space, so the row's layout does not
            // shift during playback.
            iconView.setVisibility(playing ? ImageView.INVISIBLE : ImageView.VISIBLE);
        }
    }
}
