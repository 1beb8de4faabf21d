/*
 * Runs the catalogue flows of ArticleActivity under Robolectric. It covers loading a region's
 * catalogue, the download dialog and the download, opening a file through a viewer intent, login
 * and logout, and the about page fetched by WorkerService. Helpers read the drawer rows, build
 * local file paths, answer the download dialog either way and fill in the login dialog. Waits poll
 * until work that completes asynchronously has settled.
 */
package de.raldeza.fchwls;

import static de.raldeza.fchwls.TestSupport.latestDialog;
import static de.raldeza.fchwls.TestSupport.startInRegion;
import static de.raldeza.fchwls.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.raldeza.fchwls.activity.ArticleActivity;
import de.raldeza.fchwls.activity.InfoActivity;
import de.raldeza.fchwls.data.DataManager;
import de.raldeza.fchwls.service.WorkerService;
import de.raldeza.fchwls.util.PrefUtil;
import de.raldeza.fchwls.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Choosing a region, downloading, opening an asset, logging in and out and the about page through
 * ArticleActivity with the backend stand-in running.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueJobsTest {

    static List<String> drawerItems(ArticleActivity activity) {
        ListView drawer = (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        List<String> items = new ArrayList<>();
        // Reads rows from the adapter, not from child views, so rows not laid out are included.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            items.add((String) drawer.getAdapter().getItem(i));
        }
        return items;
    }

    static File localFile(ArticleActivity activity, String type, String name) {
        // Local files sit in the app's external files folder under Raldeza/ plus the asset type,
        // then the file name.
        return new File(activity.getExternalFilesDir("Raldeza/" + type), name);
    }

    /** Answers the download dialog with "Download" and waits for the files. */
    static void downloadAll(ArticleActivity activity) throws Exception {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Done only once the download queue is empty and no fragment tagged dialog remains.
        waitUntil(() -> DataManager.getInstance().getDownloadQueue().isEmpty()
                && activity.getFragmentManager().findFragmentByTag("dialog") == null);
    }

    /** Answers a showing download dialog with "No, not yet". */
    static void notYet() throws Exception {
        // Answers only a dialog that is still showing, so the call does nothing when no download
        // dialog is up.
        if (latestDialog().isShowing()) {
            latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            waitUntil(() -> !latestDialog().isShowing());
        }
    }

    static AlertDialog login(ArticleActivity activity, String name, String password) throws Exception {
        // Any showing download dialog is answered before the menu is used.
        notYet();
        shadowOf(activity).clickMenuItem(R.id.action_login);
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.login)).setText(name);
        ((EditText) dialog.findViewById(R.id.passw)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void choosingARegionLoadsItsCatalogueIntoTheDrawer() throws Exception {
        ArticleActivity activity = startInRegion("Europe");

        assertEquals("Europe", PrefUtil.getSelectedRegion(activity));
        // Choosing a region saves both the region list and the region's payload as files.
        assertTrue(new File(activity.getFilesDir(), "regions.json").exists());
        assertTrue(new File(activity.getFilesDir(), "payload.json").exists());
        assertEquals(Arrays.asList("Brochures", "Images"), drawerItems(activity));
        // handbook.pdf is not in the region's public catalogue; the login test expects it in the
        // user's catalogue.
        assertNull(DataManager.getInstance().getPayload().getAsset("handbook.pdf"));
    }

    @Test
    public void downloadDialogCountsTheMissingFilesAndDownloadStoresThem() throws Exception {
        ArticleActivity activity = startInRegion("Europe");
        String message = shadowOf(latestDialog()).getMessage().toString();
        // The expected text sums the sizes of the three backend files and formats them with
        // StringUtil.humanReadableByteCount.
        long bytes = new File("stubs/backend/data/files/brochure_2026.pdf").length()
                + new File("stubs/backend/data/files/sunset.png").length()
                + new File("stubs/backend/data/files/team.jpg").length();
        assertTrue(message, message.startsWith("3 files with " + StringUtil.humanReadableByteCount(bytes, true) + " are"));

        downloadAll(activity);

        assertTrue(localFile(activity, "pdf", "brochure_2026.pdf").exists());
        // The downloaded image lands in the image folder with the backend file's byte count.
        assertEquals(new File("stubs/backend/data/files/team.jpg").length(),
                localFile(activity, "image", "team.jpg").length());
    }

    @Test
    public void tappingADownloadedAssetOpensItInAViewer() throws Exception {
        ArticleActivity activity = startInRegion("Europe");
        downloadAll(activity);
        File pdf = localFile(activity, "pdf", "brochure_2026.pdf");
        // A PDF viewer for the file scheme is registered so the ACTION_VIEW intent has a target.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("org.viewer", "org.viewer.PdfActivity"));
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("application/pdf");
        filter.addDataScheme("file");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(
                new ComponentName("org.viewer", "org.viewer.PdfActivity"), filter);

        ListView drawer = (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Position 0 is Brochures, whose first row is the downloaded PDF.
        shadowOf(drawer).performItemClick(0);
        waitUntil(() -> activity.getFragmentManager().findFragmentById(R.id.container).getView() != null);
        ListView assets = (ListView) activity.getFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.list);
        shadowOf(assets).performItemClick(0);

        // The started intent carries the local file URI and the PDF MIME type.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(pdf), intent.getData());
        assertEquals("application/pdf", intent.getType());
    }

    @Test
    public void aUserOfTheBackendLogsInAndGetsTheirCatalogue() throws Exception {
        ArticleActivity activity = startInRegion("Europe");
        // The logout test logs in with the same name in lower case, so both spellings must log in.
        AlertDialog dialog = login(activity, "Anna", "secret");
        // Waits until the login dialog is closed and the new payload holds handbook.pdf, which
        // only the user's catalogue has.
        waitUntil(() -> PrefUtil.isLoggedIn(activity) && !dialog.isShowing()
                && DataManager.getInstance().getPayload() != null
                && DataManager.getInstance().getPayload().getAsset("handbook.pdf") != null);

        assertEquals(Arrays.asList("Brochures", "Images"), drawerItems(activity));
        Menu menu = TestSupport.optionsMenu(activity);
        // Once the user is logged in, the menu offers logout instead of login.
        assertTrue(menu.findItem(R.id.action_logout).isVisible());
        assertFalse(menu.findItem(R.id.action_login).isVisible());
    }

    @Test
    public void loggingOutClearsTheUserAndReloadsTheCatalogueForEveryoneOfTheRegion() throws Exception {
        ArticleActivity activity = startInRegion("Europe");
        downloadAll(activity);
        AlertDialog login = login(activity, "anna", "secret");
        // After login a download dialog shows again, which notYet answers.
        waitUntil(() -> PrefUtil.isLoggedIn(activity) && !login.isShowing() && latestDialog().isShowing());
        notYet();

        shadowOf(activity).clickMenuItem(R.id.action_logout);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !drawerItems(activity).isEmpty() && DataManager.getInstance().getPayload() != null
                && DataManager.getInstance().getPayload().getAsset("handbook.pdf") == null);

        assertFalse(PrefUtil.isLoggedIn(activity));
        // Logout deletes the downloaded files but keeps the region, whose catalogue for all users
        // is reloaded without handbook.pdf.
        assertFalse(localFile(activity, "pdf", "brochure_2026.pdf").exists());
        assertEquals("Europe", PrefUtil.getSelectedRegion(activity));
        assertEquals(Arrays.asList("Brochures", "Images"), drawerItems(activity));
    }

    @Test
    public void theAboutPageThatWorkerServiceFetchedShowsInInfoActivity() throws Exception {
        TestSupport.freshApp(true);
        ArticleActivity activity = Robolectric.setupActivity(ArticleActivity.class);
        // The activity's service request is taken and handled in place by the test, synchronously.
        Intent request = shadowOf(activity).getNextStartedService();
        Robolectric.buildIntentService(WorkerService.class, request).handleIntent();

        // The about menu item starts InfoActivity, which is then built with that same intent.
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Intent about = shadowOf(activity).getNextStartedActivity();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, about).setup().get();
        // InfoActivity's content is a ScrollView whose only child is the text view.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) scroll.getChildAt(0)).getText().toString().contains("About Raldeza"));
    }
}
