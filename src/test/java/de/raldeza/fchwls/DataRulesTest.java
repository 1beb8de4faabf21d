/*
 * Checks the catalogue rules against JSON files saved into the app's private storage. It covers
 * how JsonParser tells payload, region and user files apart and what it lists. It covers which
 * local files DataManager.init queues for download, how the download dialog and a paused screen
 * treat that queue, and which logins are refused. Data-layer tests save payload.json, call
 * DataManager.init with a Recorder as callbacks and wait for its displayAssets event. Screen tests
 * go through TestSupport.startInRegion. Every test that uses the DataManager singleton first
 * resets it through freshApp or startInRegion.
 */
package de.raldeza.fchwls;

import static de.raldeza.fchwls.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static de.raldeza.fchwls.TestSupport.latestDialog;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.content.Context;

import de.raldeza.fchwls.activity.ArticleActivity;
import de.raldeza.fchwls.data.DataManager;
import de.raldeza.fchwls.data.FileManager;
import de.raldeza.fchwls.json.JsonParser;
import de.raldeza.fchwls.util.PrefUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the catalogue jobs rest on: parsing the backend's files, the missing/outdated
 * decision and the refused logins.
 */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /**
     * Holds three assets in two categories, each with sales region Europe. The two PDFs share the
     * earlier modification date and the image has a later one. Across the assets there are two
     * distinct brands, three languages and two asset types.
     */
    static final String PAYLOAD = "{\"payload\": {\"category\": ["
            + "{\"categoryName\": \"Brochures\", \"assets\": ["
            + asset("a.pdf", "pdf", "Raldeza", "en, de", "2020-01-01 10:00:00") + ","
            + asset("b.pdf", "pdf", "Fino", "en", "2020-01-01 10:00:00") + "]},"
            + "{\"categoryName\": \"Images\", \"assets\": ["
            + asset("c.png", "image", "Fino", "fr", "2030-01-01 10:00:00") + "]}]}}";

    /**
     * Builds one asset object with the given fields. webText repeats the record name, the path
     * ends in the record name, and assetFileSize is always 10, the same length as the local files
     * the queue test writes.
     */
    static String asset(String name, String type, String brands, String language, String date) {
        return "{\"recordName\": \"" + name + "\", \"assetType\": \"" + type + "\", \"brands\": \"" + brands
                + "\", \"language\": \"" + language + "\", \"salesRegions\": \"Europe\", \"webText\": \"" + name
                + "\", \"path\": \"https://localhost/" + name + "\", \"assetFileSize\": 10, \"fileModificationDate\": \""
                + date + "\"}";
    }

    /**
     * Writes the JSON as UTF-8 into a private file and returns the FileManager, which JsonParser
     * needs to read that file back by name.
     */
    static FileManager save(String file, String json) {
        FileManager fileManager = new FileManager(RuntimeEnvironment.getApplication());
        fileManager.saveToPrivateFile(file, new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
        return fileManager;
    }

    @Test
    public void payloadParsesIntoCategoriesAndPossibleValues() {
        JsonParser parser = new JsonParser("p.json", save("p.json", PAYLOAD));
        // Only this parser calls parsePayload before its queries; the region, user and empty-file
        // parsers below are queried straight after construction.
        parser.parsePayload();

        assertTrue(parser.hasPayload());
        // The file has only a payload key, so neither the user check nor the regions check may
        // fire.
        assertFalse(parser.hasUser() || parser.hasRegions());
        assertEquals(Arrays.asList("Brochures", "Images"), parser.getCategoriesList());
        assertEquals(Arrays.asList("a.pdf", "b.pdf"), parser.getAssets("Brochures"));
        assertEquals(3, parser.getAllAssets().size());
        assertEquals(2, parser.getCategorySize("Brochures"));
        // A category that is not in the payload reports size 0 instead of failing.
        assertEquals(0, parser.getCategorySize("Videos"));
        // The possible values are distinct and sorted. "en, de" is split at the comma and trimmed,
        // so three files yield the languages de, en and fr.
        assertArrayEquals(new String[]{"Fino", "Raldeza"}, parser.getPossibleBrands());
        assertArrayEquals(new String[]{"de", "en", "fr"}, parser.getPossibleLanguages());
        // Possible categories come from the assetType fields, not from the category names.
        assertArrayEquals(new String[]{"image", "pdf"}, parser.getPossibleCategories());
    }

    @Test
    public void regionsAndUserFilesAreToldApartFromPayloads() {
        JsonParser regions = new JsonParser("r.json", save("r.json", "{\"regions\": [\"Europe\", \"Asia\"]}"));
        // A regions file keeps the file's order, Europe before Asia, and has no user, so there are
        // no allowed regions.
        assertEquals(Arrays.asList("Europe", "Asia"), regions.getRegions());
        assertNull(regions.getAllowedRegionsFromUser());

        JsonParser user = new JsonParser("u.json", save("u.json", "{\"user\": {\"name\": \"anna\", "
                + "\"regions\": \"Asia, ,Europe\", \"default\": \"Asia\"}, \"payload\": {\"category\": []}}"));
        assertTrue(user.hasUser() && user.hasPayload());
        assertNull(user.getRegions());
        assertEquals(new HashSet<>(Arrays.asList("Asia", "Europe")), user.getAllowedRegionsFromUser());
    }

    @Test
    public void anUnreadableFileEndsTheCheckWithNothingFound() {
        // An empty file builds a parser without throwing, and every check on it reports nothing
        // found.
        JsonParser empty = new JsonParser("e.json", save("e.json", ""));
        assertFalse(empty.hasPayload() || empty.hasRegions() || empty.hasUser());
        assertNull(empty.getRegions());
    }

    @Test
    public void missingAndOutdatedFilesAreQueuedAndCurrentOnesAreNot() throws Exception {
        // Offline, so init can only work from the payload.json saved below.
        TestSupport.freshApp(false);
        Context app = RuntimeEnvironment.getApplication();
        save("payload.json", PAYLOAD);
        // Every saved asset carries sales region Europe, so this region keeps all three of them.
        PrefUtil.setSelectedRegion(app, "Europe");
        // a.pdf is current, b.pdf older than its asset date, c.png missing
        File current = new File(app.getExternalFilesDir("Raldeza/pdf"), "a.pdf");
        File outdated = new File(app.getExternalFilesDir("Raldeza/pdf"), "b.pdf");
        Files.write(current.toPath(), new byte[10]);
        Files.write(outdated.toPath(), new byte[10]);
        // Sets b.pdf's modification time to one second after the epoch, which is earlier than its
        // asset date. a.pdf keeps the time of writing.
        outdated.setLastModified(1000L);
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        // The Recorder notes only displayAssets, which marks the end of init's background check.
        DataManager.getInstance().setCallbacks(new Recorder(events));

        DataManager.getInstance().init();
        waitUntil(() -> events.contains("displayAssets"));

        List<String> queued = new ArrayList<>();
        for (DataManager.DownloadElement element : DataManager.getInstance().getDownloadQueue()) {
            queued.add(new File(element.to).getName());
        }
        // Queue order follows payload order: the outdated b.pdf, then the missing c.png, while the
        // current a.pdf is left out.
        assertEquals(Arrays.asList("b.pdf", "c.png"), queued);

        // an asset date that does not parse leaves the local file as it is
        events.clear();
        // Clears the parsed state so that init reads payload.json again.
        DataManager.getInstance().reset(false);
        save("payload.json", PAYLOAD.replace("2030-01-01 10:00:00", "soon"));
        // Writes c.png locally while its asset date no longer parses, so only the still-old b.pdf
        // stays queued and the queue size is 1.
        Files.write(new File(app.getExternalFilesDir("Raldeza/image"), "c.png").toPath(), new byte[10]);
        DataManager.getInstance().init();
        waitUntil(() -> events.contains("displayAssets"));
        assertEquals(1, DataManager.getInstance().getDownloadQueue().size());
    }

    @Test
    public void downloadDialogWarnsOfLittleSpaceKeepsTheQueueAndWarnsWhenCancelled() throws Exception {
        ArticleActivity activity = TestSupport.startInRegion("Europe");
        CatalogueJobsTest.notYet();
        // For Europe, the backend's catalogue leaves three files to fetch.
        assertEquals(3, DataManager.getInstance().getDownloadQueue().size());

        // Registers 100 blocks with 0 free and 0 available under the assets folder, so the dialog
        // must report 0 B free.
        ShadowStatFs.registerStats(activity.getExternalFilesDir("Raldeza"), 100, 0, 0);
        activity.downloadMissing();
        String message = shadowOf(latestDialog()).getMessage().toString();
        assertTrue(message, message.contains("but only 0 B are free"));

        // Agreeing despite the warning starts the download. Cancelling its progress dialog, tagged
        // "dialog", must then show the abort toast and clear the stored consent.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.download_abort_warning), ShadowToast.getTextOfLatestToast());
        assertFalse(PrefUtil.hasUserAllowedDownload(activity));
    }

    @Test
    public void leavingTheScreenDuringADownloadKeepsTheRestQueuedAndGoesOnOnReturn() throws Exception {
        ArticleActivity activity = TestSupport.startInRegion("Europe");
        // the first file's download waits until the screen is left
        CountDownLatch left = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so this latch task holds the first download
        // back until the screen is stopped. The 20-second wait is a cap, so a failed test cannot
        // hang.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                left.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pauses, saves state and stops the activity while the first download is still held back.
        TestSupport.controller.pause().saveInstanceState(new Bundle()).stop();
        left.countDown();
        // runs once the first file's download has ended
        AtomicBoolean ended = new AtomicBoolean();
        // Queued behind the released download on the same serial executor, so ended turns true
        // only after that download has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> ended.set(true));
        waitUntil(ended::get);
        // One of the three files is done, and the other two must stay queued while the screen is
        // stopped.
        assertEquals(2, DataManager.getInstance().getDownloadQueue().size());

        // Coming back must fetch the rest without asking, until the queue is empty and the
        // progress dialog is gone.
        TestSupport.controller.restart().resume();
        waitUntil(() -> DataManager.getInstance().getDownloadQueue().isEmpty()
                && activity.getFragmentManager().findFragmentByTag("dialog") == null);
        assertTrue(CatalogueJobsTest.localFile(activity, "image", "team.jpg").exists());
    }

    @Test
    public void anAgreedDownloadResumesOnTheNextStart() throws Exception {
        ArticleActivity first = TestSupport.startInRegion("Europe");
        CatalogueJobsTest.notYet();
        // Stores the consent that the next start relies on to skip the download dialog.
        PrefUtil.userAllowedDownload(first);
        first.finish();

        // no dialog asks: the files arrive by themselves
        ArticleActivity next = Robolectric.setupActivity(ArticleActivity.class);
        // With consent stored, the queued files must download on the new activity with no dialog
        // raised.
        waitUntil(() -> DataManager.getInstance().getDownloadQueue().isEmpty()
                && next.getFragmentManager().findFragmentByTag("dialog") == null);
        assertTrue(CatalogueJobsTest.localFile(next, "image", "sunset.png").exists());
    }

    @Test
    public void aLoggedInUserGetsOnlyTheAssetsOfTheirRegions() throws Exception {
        TestSupport.freshApp(false);
        // substring(1) drops PAYLOAD's opening brace, so the user key joins the same top-level
        // object. b.pdf's sales region becomes Asia, the user's only region.
        save("payload.json", "{\"user\": {\"name\": \"anna\", \"regions\": \"Asia\"}, "
                + PAYLOAD.substring(1).replace("\"salesRegions\": \"Europe\", \"webText\": \"b.pdf",
                "\"salesRegions\": \"Asia\", \"webText\": \"b.pdf"));
        // A stored uid makes the payload be read as a logged-in user's.
        PrefUtil.setUid(RuntimeEnvironment.getApplication(), "some-uid");
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        DataManager.getInstance().setCallbacks(new Recorder(events));

        DataManager.getInstance().init();
        waitUntil(() -> events.contains("displayAssets"));

        // Only b.pdf is in Asia, so Images, whose single asset is in Europe, disappears from the
        // category list.
        assertEquals(Collections.singletonList("Brochures"), DataManager.getInstance().getPayload().getCategoriesList());
        assertEquals(Collections.singletonList("b.pdf"), DataManager.getInstance().getPayload().getAssets("Brochures"));

        // SettingsActivity's path: the filters are created anew and the payload filtered again.
        DataManager.getInstance().createFilters(true);
        // Refiltering after new filters must keep the user's region restriction and not bring
        // Images back.
        DataManager.getInstance().getPayload().refilter();
        assertEquals(Collections.singletonList("Brochures"), DataManager.getInstance().getPayload().getCategoriesList());
    }

    @Test
    public void wrongCredentialsAndTheAnonymousAccountAreRefused() throws Exception {
        ArticleActivity activity = TestSupport.startInRegion("Europe");
        // The login helper fills in the dialog and submits it. Wrong credentials must leave the
        // dialog open and the app logged out.
        AlertDialog dialog = CatalogueJobsTest.login(activity, "anna", "wrong");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("your credentials are incorrect, login failed", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(PrefUtil.isLoggedIn(activity));

        ((android.widget.EditText) dialog.findViewById(R.id.login)).setText("guest");
        ((android.widget.EditText) dialog.findViewById(R.id.passw)).setText("guest-pass");
        // Submits the anonymous account's credentials, which must be refused with their own
        // message.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "do not login with the default login!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        assertFalse(PrefUtil.isLoggedIn(activity));
    }

    /**
     * Records displayAssets and ignores every other callback, so a region choice, a download
     * prompt or a login request cannot move the data tests on.
     */
    static class Recorder implements DataManager.DataCallbacks {
        /**
         * The callers pass a synchronized list, because waitUntil reads it while init's work adds
         * to it.
         */
        final List<String> events;

        Recorder(List<String> events) {
            this.events = events;
        }

        public void displayAssets() {
            events.add("displayAssets");
        }

        public void selectRegion(List<String> regions) {
        }

        public void downloadMissing() {
        }

        public void handleLogin(boolean success, String message) {
        }

        public void showLogin() {
        }
    }
}
