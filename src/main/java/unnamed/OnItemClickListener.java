/*
 * A single-method callback, so a lambda can serve as the listener.
 */
package unnamed;

import android.view.View;

/** A tap on a list row: the view it reports, the row's position and the tapped target. */
public interface OnItemClickListener {
    void onItemClick(View view, int position, View target);
}
