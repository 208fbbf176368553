/*
 * Stores itself in CommonUtils.appContext in onCreate, before any Activity is created.
 */
package unnamed;

import android.app.Application;

public class VoiceApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CommonUtils.appContext = this;
    }
}
