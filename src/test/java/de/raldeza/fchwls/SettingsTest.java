/*
 * Drives SettingsActivity from ArticleActivity's settings menu item and hands its result back. It
 * then checks the drawer and DataManager's payload after brand filter and region changes, the
 * settings a logged-in user sees, and the filter rules on a saved payload. openSettings builds
 * SettingsActivity from the very intent ArticleActivity started for a result, so the settings
 * screen gets the same extras. leave delivers that screen's result code to ArticleActivity as its
 * closing would, and the tests then wait for the drawer or payload to catch up.
 */
package de.raldeza.fchwls;

import static de.raldeza.fchwls.CatalogueJobsTest.drawerItems;
import static de.raldeza.fchwls.CatalogueJobsTest.login;
import static de.raldeza.fchwls.CatalogueJobsTest.notYet;
import static de.raldeza.fchwls.TestSupport.latestDialog;
import static de.raldeza.fchwls.TestSupport.startInRegion;
import static de.raldeza.fchwls.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.widget.ListView;

import de.raldeza.fchwls.activity.ArticleActivity;
import de.raldeza.fchwls.activity.SettingsActivity;
import de.raldeza.fchwls.data.DataManager;
import de.raldeza.fchwls.json.JsonParser;
import de.raldeza.fchwls.util.PrefUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The region and filter settings through SettingsActivity and ArticleActivity, and the filter rules
 * under them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static SettingsActivity openSettings(ArticleActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // setup takes the activity through create, start and resume, so its preferences exist
        // before the test reads them.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    static void leave(ArticleActivity activity, SettingsActivity settings) {
        // Passes no result data; only the result code set by SettingsActivity is handed over.
        shadowOf(activity).receiveResult(new Intent(activity, SettingsActivity.class),
                shadowOf(settings).getResultCode(), null);
    }

    @Test
    public void filtersAndRegionChosenInTheSettingsShowWhenTheUserReturns() throws Exception {
        ArticleActivity activity = startInRegion("Europe");
        notYet();
        SettingsActivity settings = openSettings(activity);
        MultiSelectListPreference brands = (MultiSelectListPreference)
                settings.findPreference(activity.getString(R.string.pref_filter_brands));
        // The brand entries are the payload's distinct brands in sorted order.
        assertArrayEquals(new String[]{"Fino", "Raldeza"}, brands.getEntries());

        brands.setValues(Collections.singleton("Fino"));
        // Changing a filter alone sets RESULT_OK on the settings screen.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        leave(activity, settings);
        // With one brand chosen, only the Images category keeps any asset in Europe, and that
        // asset is sunset.png.
        waitUntil(() -> drawerItems(activity).equals(Collections.singletonList("Images")));
        assertEquals(Collections.singletonList("sunset.png"), DataManager.getInstance().getPayload().getAssets("Images"));

        settings = openSettings(activity);
        ((MultiSelectListPreference) settings.findPreference(activity.getString(R.string.pref_filter_brands)))
                .setValues(Collections.<String>emptySet());
        // An empty brand set filters nothing, so both categories come back.
        leave(activity, settings);
        waitUntil(() -> drawerItems(activity).equals(Arrays.asList("Brochures", "Images")));

        settings = openSettings(activity);
        ListPreference region = (ListPreference) settings.findPreference(activity.getString(R.string.pref_selected_region));
        region.performClick(settings.getPreferenceScreen());
        // Waits until the region list has laid out its three entries, because item clicks need the
        // rows.
        waitUntil(() -> latestDialog().getListView().getChildCount() == 3);
        // The row index is looked up from the preference's entries rather than assumed.
        shadowOf(latestDialog().getListView()).performItemClick(Arrays.asList(region.getEntries()).indexOf("Asia"));
        shadowOf(Looper.getMainLooper()).idle();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming a new region drops the parsed payload at once, before the user has left the
        // settings.
        assertNull(DataManager.getInstance().getPayload());
        leave(activity, settings);
        // Waits for the reload and for handbook.pdf, an asset that appears only once the Asia
        // catalogue is in.
        waitUntil(() -> DataManager.getInstance().getPayload() != null
                && DataManager.getInstance().getPayload().getAsset("handbook.pdf") != null);
        assertEquals("Asia", PrefUtil.getSelectedRegion(activity));
        assertEquals(Arrays.asList("Brochures", "Images"), drawerItems(activity));
    }

    @Test
    public void dismissingTheRegionListWithNoRegionStoredChangesNothing() throws Exception {
        ArticleActivity activity = startInRegion("Europe");
        notYet();
        // Clears the stored region before the list is opened.
        PrefUtil.setSelectedRegion(activity, null);
        SettingsActivity settings = openSettings(activity);
        ListPreference region = (ListPreference) settings.findPreference(activity.getString(R.string.pref_selected_region));
        region.performClick(settings.getPreferenceScreen());
        AlertDialog list = latestDialog();
        list.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling opens no further dialog, and the region stays unset.
        assertEquals(list, latestDialog());
        assertNull(PrefUtil.getSelectedRegion(activity));
    }

    @Test
    public void aLoggedInUserSeesTheirAllowedRegions() throws Exception {
        ArticleActivity activity = startInRegion("Europe");
        AlertDialog dialog = login(activity, "anna", "secret");
        // Waits for the login, the closed dialog and a payload with a user before opening
        // settings.
        waitUntil(() -> PrefUtil.isLoggedIn(activity) && !dialog.isShowing()
                && DataManager.getInstance().getPayload().hasUser());
        SettingsActivity settings = openSettings(activity);
        // A logged-in user gets no region picker.
        assertNull(settings.findPreference(activity.getString(R.string.pref_selected_region)));

        Preference regions = settings.findPreference(activity.getString(R.string.pref_user_regions));
        regions.performClick(settings.getPreferenceScreen());
        ListView list = (ListView) latestDialog().findViewById(android.R.id.list);
        // Compared as sets, so the order of the user's two regions does not matter.
        assertEquals(new HashSet<>(Arrays.asList("Asia", "Europe")),
                new HashSet<>(Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1))));
    }

    @Test
    public void aFilterDropsEmptyCategoriesAndAnUnsetFilterNarrowsNothing() throws Exception {
        // Offline: the filters apply to the saved PAYLOAD only.
        TestSupport.freshApp(false);
        DataRulesTest.save("payload.json", DataRulesTest.PAYLOAD);
        PrefUtil.setSelectedRegion(RuntimeEnvironment.getApplication(), "Europe");
        PrefUtil.setFilterLanguages(RuntimeEnvironment.getApplication(), Collections.singleton("fr"));
        DataManager.getInstance().init();
        waitUntil(() -> DataManager.getInstance().getPayload() != null
                && !DataManager.getInstance().getPayload().getAllAssets().isEmpty());
        JsonParser payload = DataManager.getInstance().getPayload();
        // Only c.png is in French, so the Brochures category, left empty, is dropped.
        assertEquals(Collections.singletonList("Images"), payload.getCategoriesList());

        PrefUtil.setFilterLanguages(RuntimeEnvironment.getApplication(), null);
        // createFilters(true) must re-read the cleared preference before refilter, or the old
        // language filter would stay.
        DataManager.getInstance().createFilters(true);
        payload.refilter();
        // Refiltering the same parser with no language filter restores both categories and all
        // three assets.
        assertEquals(Arrays.asList("Brochures", "Images"), payload.getCategoriesList());
        assertEquals(3, payload.getAllAssets().size());
    }
}
