/*
 * Moves by changing its translation, so its layout position never changes and the offset adds up
 * over several drags.
 */
package com.sl.tj.gaohebeivoice.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/** A floating button that follows the finger when dragged; a tap without a drag still clicks. */
public class DragFloatActionButton extends TextView {
    private float downX;
    private float downY;
    /**
     * Reset on each DOWN; once true it stays true until the next DOWN, so the final release does
     * not count as a click.
     */
    private boolean dragging;

    public DragFloatActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the view moves under the finger;
                // view-local coordinates would shift with every translation.
                downX = event.getRawX();
                downY = event.getRawY();
                dragging = false;
                setPressed(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // The touch slop keeps small jitters from counting as a drag. The first move past
                // it shifts the button by the whole distance, slop included.
                if (dragging || Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragging = true;
                    setTranslationX(getTranslationX() + dx);
                    setTranslationY(getTranslationY() + dy);
                    // The reference point moves along with the button, so dx and dy are per-event
                    // deltas added to the translation.
                    downX = event.getRawX();
                    downY = event.getRawY();
                }
                break;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                if (!dragging) {
                    // performClick runs the OnClickListener, so a tap still works even though this
                    // method consumes the touch.
                    performClick();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;
        }
        return true;
    }
}
