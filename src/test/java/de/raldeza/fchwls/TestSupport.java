package de.raldeza.fchwls;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;

import com.android.internal.view.menu.MenuBuilder;

import de.raldeza.fchwls.activity.ArticleActivity;
import de.raldeza.fchwls.data.DataManager;
import de.raldeza.fchwls.data.FavouriteManager;

import java.io.File;
import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import backend.Backend;

/**
 * Plays the host's part for the tests: the network, the backend stand-in, the main looper.
 */
public final class TestSupport {

    /**
     * The controller of the activity that startInRegion started, to move it through its lifecycle.
     */
    public static ActivityController<ArticleActivity> controller;

    private TestSupport() {
    }

    /**
     * The app's singletons outlive a test; each test starts them anew.
     */
    public static void freshApp(boolean connected) throws Exception {
        forgetFavouriteManager();
        DataManager.getInstance().reset(false);
        DataManager.getInstance().setCallbacks(null);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
        // the host's disk: 1 GB free where the app keeps its assets
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir("Raldeza"),
                1000000, 250000, 250000);
        if (connected) {
            try {
                Backend.start(new File("stubs/backend"), Backend.PORT);
            } catch (BindException alreadyRunning) {
                // started by an earlier test
            }
        }
    }

    /**
     * As after a restart of the process: the next getInstance opens FavouriteList.db anew.
     */
    public static void forgetFavouriteManager() throws Exception {
        java.lang.reflect.Field favourites = FavouriteManager.class.getDeclaredField("sThisInstance");
        favourites.setAccessible(true);
        favourites.set(null, null);
    }

    /**
     * Runs the main looper until the condition holds, while the app's background tasks work.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // also lets the views lay out, which waits for the next frame
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    /**
     * The options menu as the action bar would build it, from ArticleActivity's own menus.
     */
    public static Menu optionsMenu(ArticleActivity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Starts ArticleActivity online, picks the region in the region dialog and waits for the
     * payload to be parsed.
     */
    public static ArticleActivity startInRegion(String region) throws Exception {
        freshApp(true);
        controller = Robolectric.buildActivity(ArticleActivity.class).setup();
        ArticleActivity activity = controller.get();
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
        AlertDialog dialog = latestDialog();
        int index = -1;
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (region.equals(dialog.getListView().getItemAtPosition(i))) {
                index = i;
            }
        }
        shadowOf(dialog.getListView()).performItemClick(index);
        waitUntil(() -> DataManager.getInstance().getPayload() != null
                && latestDialog() != dialog && latestDialog().isShowing());
        return activity;
    }
}
