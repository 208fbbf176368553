/*
 * A single-method callback, so a lambda can serve as a message row's listener.
 */
package unnamed;

import android.view.View;

/** A tap on a message row: the tapped view, the row's position and the row's voice icon. */
public interface OnMsgClickListener {
    void onMsgClick(View view, int position, View imageView);
}
