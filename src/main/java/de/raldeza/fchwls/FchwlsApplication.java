package de.raldeza.fchwls;

import android.app.Application;

import de.raldeza.fchwls.bitmap.ThumbManager;
import de.raldeza.fchwls.data.DataManager;

/**
 * Joins the singletons to the application context before any activity runs.
 */
public class FchwlsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DataManager.getInstance().setContext(this);
        ThumbManager.getInstance().setContext(this);
    }
}
