/*
 * Builds the preference screen from XML, then fills the brand, language and asset-type choices
 * from the payload in memory. Depending on login, it keeps either the region picker or the
 * read-only list of the user's regions. While the activity is resumed it listens to the default
 * shared preferences. Each change rebuilds DataManager's filters, reapplies them to the payload
 * and sets RESULT_OK.
 */
package de.raldeza.fchwls.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import de.raldeza.fchwls.R;
import de.raldeza.fchwls.data.DataManager;
import de.raldeza.fchwls.json.JsonParser;
import de.raldeza.fchwls.util.PrefUtil;
import de.raldeza.fchwls.view.ReadOnlyListPreference;

import java.util.Set;

/**
 * The region (for users who are not logged in), the filters for brands, languages and asset types,
 * and the logged-in user's allowed regions. Any change gives RESULT_OK, so ArticleActivity shows
 * the catalogue anew when the user returns.
 */
public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final DataManager mDataManager = DataManager.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        JsonParser payload = mDataManager.getPayload();
        // Without a payload the three filter lists are left as the XML declares them.
        if (payload != null) {
            setChoices(R.string.pref_filter_brands, payload.getPossibleBrands());
            setChoices(R.string.pref_filter_languages, payload.getPossibleLanguages());
            setChoices(R.string.pref_filter_asset_types, payload.getPossibleCategories());
        }

        ReadOnlyListPreference userRegions = (ReadOnlyListPreference) findPreference(getString(R.string.pref_user_regions));
        // A logged-in user's regions come from the payload, so the region picker is removed;
        // otherwise the user-region list is removed instead.
        if (PrefUtil.isLoggedIn(this)) {
            getPreferenceScreen().removePreference(findPreference(getString(R.string.pref_selected_region)));
            Set<String> regions = payload == null ? null : payload.getAllowedRegionsFromUser();
            // With no payload, or no allowed regions in it, no entries are set on the list here.
            if (regions != null) {
                userRegions.setEntries(regions);
            }
        } else {
            getPreferenceScreen().removePreference(userRegions);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is held only between onResume and onPause, so a paused screen triggers no
        // refiltering.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The filters apply to the payload in memory at once; a new region is loaded on return.
        mDataManager.createFilters(true);
        if (mDataManager.getPayload() != null) {
            mDataManager.getPayload().refilter();
        }
        setResult(RESULT_OK);
    }

    /**
     * The same strings serve as labels and stored values, so the saved set holds the names
     * themselves.
     */
    private void setChoices(int keyRes, String[] values) {
        MultiSelectListPreference preference = (MultiSelectListPreference) findPreference(getString(keyRes));
        preference.setEntries(values);
        preference.setEntryValues(values);
    }
}
