/*
 * A single shared instance whose logout removes the stored login name and session id from the
 * private preferences file named by BaseActivity.Preferences.NAME.
 */
package unnamed;

import android.content.Context;

import com.sl.tj.gaohebeivoice.Base.BaseActivity;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    /** Forgets the stored login and the current session. */
    public void logout(Context context) {
        context.getSharedPreferences(BaseActivity.Preferences.NAME, Context.MODE_PRIVATE).edit()
               .remove("LoginName").remove("session_id").apply();
    }
}
