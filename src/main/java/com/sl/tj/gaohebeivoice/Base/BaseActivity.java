/*
 * Base class that subclasses fill in with a layout id and three setup hooks. It creates the
 * settings store before any hook runs, so the hooks can read it. It also offers one reusable
 * blocking progress dialog, toast and keyboard helpers, and a helper that starts another screen
 * for a result with optional extras. Preferences wraps the private SharedPreferences file named
 * "settings", and AccountHelper reads the same file.
 */
package com.sl.tj.gaohebeivoice.Base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.sl.tj.gaohebeivoice.R;

/**
 * Screens set their layout with getLayoutId, then initView, initData and initListener run in that
 * order. Clicks of views that use the screen as their listener go to onViewClick.
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {
    /** The stored settings: login name and the current session id. */
    public Preferences preferences;
    /**
     * Created on the first showLoading and reused afterwards; it is null until then.
     */
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before setContentView and the init calls, so initView and initData can read
        // settings.
        preferences = new Preferences(this);
        setContentView(getLayoutId());
        initView();
        initData();
        initListener();
    }

    /**
     * Called once, before any view exists; the layout it returns must hold every id the subclass
     * later looks up.
     */
    public abstract int getLayoutId();

    public abstract void initView();

    public abstract void initData();

    public void initListener() {
    }

    @Override
    public void onClick(View v) {
        onViewClick(v);
    }

    public void onViewClick(View v) {
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        return (T) findViewById(id);
    }

    public void showLoading() {
        showLoading("加载中……");
    }

    public void showLoading(String text) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            // Not cancelable, so the back key cannot close it; the screen must call dismissLoading
            // itself.
            loadingDialog.setCancelable(false);
        }
        // Set on every call, so a reused dialog shows the latest text.
        loadingDialog.setMessage(text);
        loadingDialog.show();
    }

    public void showProgress() {
        showLoading();
    }

    public void dismissLoading() {
        // Does nothing when the dialog was never created or is already hidden.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showToast(String text, boolean isLong) {
        Toast.makeText(this, text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public void showKeyboard() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(getCurrentFocus(), 0);
    }

    public void hideKeyboard() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /** The title bar's back control closes the screen. */
    public void initTitleBar() {
        // Needs a view with id title_back in the current layout, so call it after setContentView.
        findViewById(R.id.title_back).setOnClickListener(v -> finish());
    }

    /**
     * activity may be a screen other than this one; the result then goes to that activity's
     * onActivityResult with requestCode.
     */
    public void openActivityForResult(Activity activity, Class<?> cls, Bundle extras, int requestCode) {
        Intent intent = new Intent(activity, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static class Preferences {
        public static final String NAME = "settings";
        private final SharedPreferences sharedPreferences;

        public Preferences(Context context) {
            sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        }

        public int getInt(String key, int defValue) {
            return sharedPreferences.getInt(key, defValue);
        }

        public void putInt(String key, int value) {
            // apply writes to disk in the background, but a getInt right after already returns the
            // new value from memory.
            sharedPreferences.edit().putInt(key, value).apply();
        }

        public String getString(String key, String defValue) {
            return sharedPreferences.getString(key, defValue);
        }
    }
}
