/*
 * Typed getters and setters over Android SharedPreferences for app settings and login state. Every
 * accessor goes through getPreferences. With a null file name it uses the default preferences,
 * where keys come from string resources (the region and the three filter sets); otherwise it opens
 * the private file named UI_PREFS or LOGIN_PREFS. Reads fall back to fixed defaults (a null
 * string, false, -1, a null set) when a key is absent. Writes use apply(), which updates the
 * in-memory values at once and saves them to disk in the background.
 */
package de.raldeza.fchwls.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.raldeza.fchwls.R;

import java.util.Set;

public class PrefUtil {
    /**
     * Prefix for file names and keys, here "de.raldeza.fchwls.util.PrefUtil.". Renaming or
     * moving this class changes every name below and leaves stored values unread.
     */
    private static final String ID = PrefUtil.class.getCanonicalName() + ".";

    /**
     * Used both as the name of a preferences file and as the prefix of the keys stored in it, so
     * the article layout key is UI_PREFS + "article_layout" inside the file named UI_PREFS.
     */
    public static final String UI_PREFS = ID + "uiRemember.";
    public static final String PREF_USER_ALLOWED_DOWNLOAD = UI_PREFS + "userAllowedDownload";
    public static final String PREF_SELECTED_NAV_POS = UI_PREFS + "selected_navigation_position";
    public static final String PREF_ARTICLE_LAYOUT = UI_PREFS + "article_layout";
    /**
     * LAYOUT_LIST and LAYOUT_GRID are values stored under PREF_ARTICLE_LAYOUT, not keys of their
     * own.
     */
    public static final String LAYOUT_LIST = PREF_ARTICLE_LAYOUT  + ".list";
    public static final String LAYOUT_GRID = PREF_ARTICLE_LAYOUT  + ".grid";
    public static final String LOGIN_PREFS = ID + "login.";
    public static final String PREF_UID = LOGIN_PREFS + "uid";

    /**
     * Reads from the default preferences under a key defined as a string resource; returns null
     * until setSelectedRegion has run.
     */
    public static String getSelectedRegion(Context ctx) {
        return getString(ctx, null, ctx.getString(R.string.pref_selected_region));
    }

    public static void setSelectedRegion(Context ctx, String region) {
        setString(ctx, null, ctx.getString(R.string.pref_selected_region), region);
    }

    public static boolean isArticleLayoutList(Context ctx) {
        String layout = getArticleLayout(ctx);
        return LAYOUT_LIST.equals(layout);
    }

    public static boolean isArticleLayoutGrid(Context ctx) {
        String layout = getArticleLayout(ctx);
        return LAYOUT_GRID.equals(layout);
    }

    /**
     * Flips between the two layouts. With nothing stored, getArticleLayout reports LAYOUT_LIST, so
     * the first call writes LAYOUT_GRID. A stored value that is neither constant is left
     * unchanged.
     */
    public static void toggleArticleLayout(Context ctx) {
        if (isArticleLayoutList(ctx)) {
            setArticleLayout(ctx, LAYOUT_GRID);
        } else if (isArticleLayoutGrid(ctx)) {
            setArticleLayout(ctx, LAYOUT_LIST);
        }
    }

    /**
     * Returns false both when the user forbade downloads and when neither setter has ever run.
     */
    public static boolean hasUserAllowedDownload(Context ctx){
        return getBoolean(ctx,UI_PREFS,PREF_USER_ALLOWED_DOWNLOAD);
    }
    public static void userAllowedDownload(Context ctx){
        setBoolean(ctx,UI_PREFS ,PREF_USER_ALLOWED_DOWNLOAD,true);
    }
    public static void userForbadeDownload(Context ctx){
        setBoolean(ctx,UI_PREFS ,PREF_USER_ALLOWED_DOWNLOAD,false);
    }

    private static String getArticleLayout(Context ctx) {
        String layout = getString(ctx, UI_PREFS, PREF_ARTICLE_LAYOUT);
        // An absent key counts as the list layout.
        return layout == null ? LAYOUT_LIST : layout;
    }

    private static void setArticleLayout(Context ctx, String layout) {
        setString(ctx, UI_PREFS, PREF_ARTICLE_LAYOUT, layout);
    }

    /**
     * Returns -1 when no position has been stored.
     */
    public static int getSelectedNavPos(Context ctx) {
        return getInt(ctx, UI_PREFS, PREF_SELECTED_NAV_POS);
    }

    public static void setSelectedNavPos(Context ctx, int position) {
        setInt(ctx, UI_PREFS, PREF_SELECTED_NAV_POS, position);
    }

    public static String getUid(Context ctx) {
        return  getString(ctx, LOGIN_PREFS, PREF_UID);
    }

    /**
     * True for any stored uid. setUid(ctx, null) logs the user out, because putString with a null
     * value removes the key, so getUid returns null again.
     */
    public static boolean isLoggedIn(Context ctx) {
        return getUid(ctx) != null;
    }

    public static void setUid(Context ctx, String uid) {
        setString(ctx, LOGIN_PREFS, PREF_UID, uid);
    }

    /**
     * Returns null, not an empty set, when nothing was stored. Android does not allow changes to a
     * set returned by getStringSet, so callers should copy it before editing.
     */
    public static Set<String> getFilterBrands(Context ctx) {
        return getStringSet(ctx, null, ctx.getString(R.string.pref_filter_brands));
    }

    public static void setFilterBrands(Context ctx, Set<String> filterEntries) {
        setStringSet(ctx, null, ctx.getString(R.string.pref_filter_brands), filterEntries);
    }

    public static Set<String> getFilterLanguages(Context ctx) {
        return getStringSet(ctx, null, ctx.getString(R.string.pref_filter_languages));
    }

    public static void setFilterLanguages(Context ctx, Set<String> filterEntries) {
        setStringSet(ctx, null, ctx.getString(R.string.pref_filter_languages), filterEntries);
    }

    public static Set<String> getFilterAssetTypes(Context ctx) {
        return getStringSet(ctx, null, ctx.getString(R.string.pref_filter_asset_types));
    }

    public static void setFilterAssetTypes(Context ctx, Set<String> filterEntries) {
        setStringSet(ctx, null, ctx.getString(R.string.pref_filter_asset_types), filterEntries);
    }

    private static String getString(Context ctx, String prefs, String prefId) {
        return getPreferences(ctx, prefs).getString(prefId, null);
    }

    private static void setString(Context ctx, String prefs, String prefId, String prefValue) {
        getPreferences(ctx, prefs).edit().putString(prefId, prefValue).apply();
    }

    private static boolean getBoolean(Context ctx, String prefs, String prefId) {
        return getPreferences(ctx, prefs).getBoolean(prefId, false);
    }

    private static void setBoolean(Context ctx, String prefs, String prefId, boolean prefValue) {
        getPreferences(ctx, prefs).edit().putBoolean(prefId, prefValue).apply();
    }

    private static int getInt(Context ctx, String prefs, String prefId) {
        return getPreferences(ctx, prefs).getInt(prefId, -1);
    }

    private static void setInt(Context ctx, String prefs, String prefId, int prefValue) {
        getPreferences(ctx, prefs).edit().putInt(prefId, prefValue).apply();
    }

    private static Set<String> getStringSet(Context ctx, String prefs, String prefId) {
        return getPreferences(ctx, prefs).getStringSet(prefId, null);
    }

    private static void setStringSet(Context ctx, String prefs, String prefId, Set<String> prefValue) {
        getPreferences(ctx, prefs).edit().putStringSet(prefId, prefValue).apply();
    }

    /**
     * A null name selects the default preferences file; any other name opens a private preferences
     * file of that name.
     */
    private static SharedPreferences getPreferences(Context ctx, String prefs) {
        return prefs == null ? PreferenceManager.getDefaultSharedPreferences(ctx) : ctx.getSharedPreferences(prefs, Context.MODE_PRIVATE);
    }

}
