/*
 * Reads the login name from the same "settings" file that BaseActivity.Preferences wraps, so any
 * Context can use it, not only a screen.
 */
package unnamed;

import android.content.Context;

import com.sl.tj.gaohebeivoice.Base.BaseActivity;

public class AccountHelper {
    /** The signed-in account's login name, empty when nobody is signed in. */
    public static String getAccount(Context context) {
        return new BaseActivity.Preferences(context).getString("LoginName", "");
    }
}
