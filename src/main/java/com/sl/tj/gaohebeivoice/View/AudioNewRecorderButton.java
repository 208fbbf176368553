/*
 * Reports a hold-to-talk gesture to one AudioButtonCallbackListener and switches its label between
 * the idle and the recording text. It records nothing itself.
 */
package com.sl.tj.gaohebeivoice.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import unnamed.AudioButtonCallbackListener;

/** Hold to record: a press starts, a release finishes with the seconds held, a cancelled touch stops. */
public class AudioNewRecorderButton extends Button {
    /**
     * Must be set before the first touch, because every case calls it without a null check.
     */
    private AudioButtonCallbackListener listener;
    private long pressedAt;

    public AudioNewRecorderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAudioButtonCallbackListener(AudioButtonCallbackListener listener) {
        this.listener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // uptimeMillis does not jump when the wall clock changes, so the measured hold
                // time stays accurate.
                pressedAt = SystemClock.uptimeMillis();
                setPressed(true);
                setText("松开 结束");
                listener.onRecordStart();
                break;
            case MotionEvent.ACTION_UP:
                release();
                // Example: a release 2,500 ms after the press gives 2.5 seconds; dividing by 1000f
                // keeps the fraction.
                listener.onRecordFinish((SystemClock.uptimeMillis() - pressedAt) / 1000f);
                break;
            case MotionEvent.ACTION_CANCEL:
                release();
                listener.onRecordStop();
                break;
        }
        // Returning true keeps the button receiving the UP and CANCEL that follow the DOWN.
        return true;
    }

    private void release() {
        setPressed(false);
        setText("按住 说话");
    }
}
