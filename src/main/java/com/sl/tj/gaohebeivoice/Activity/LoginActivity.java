/*
 * Fills the whole screen with one centered line of text telling the user the login has ended; it
 * takes no input and returns no result.
 */
package com.sl.tj.gaohebeivoice.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the sign-in screen, which this project does not rebuild: it only says that the
 * login has ended. An expired answer opens it.
 */
public class LoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The TextView built in code is the entire layout, so no layout resource is needed.
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("登录已失效，请重新登录（登录页为替身，此处不提供登录）");
        setContentView(text);
    }
}
