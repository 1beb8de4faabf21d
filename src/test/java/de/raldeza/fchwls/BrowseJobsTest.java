/*
 * Drives ArticleActivity under Robolectric, started in the Europe region, and checks what the user
 * sees. This covers asset rows with titles and thumbnails, the list and grid switch, search and
 * its collapse, the back stack and favourite lists. Helpers find the fragment in the container,
 * wait for its list and click drawer rows by their shown text. The main looper is idled after each
 * click so that fragment transactions run. Most tests answer the download dialog with notYet, so
 * no files are present and icons stay plain.
 */
package de.raldeza.fchwls;

import static de.raldeza.fchwls.CatalogueJobsTest.downloadAll;
import static de.raldeza.fchwls.CatalogueJobsTest.drawerItems;
import static de.raldeza.fchwls.CatalogueJobsTest.notYet;
import static de.raldeza.fchwls.TestSupport.latestDialog;
import static de.raldeza.fchwls.TestSupport.startInRegion;
import static de.raldeza.fchwls.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuItemImpl;

import de.raldeza.fchwls.activity.ArticleActivity;
import de.raldeza.fchwls.data.FavouriteManager;
import de.raldeza.fchwls.fragment.AssetBaseFragment;
import de.raldeza.fchwls.fragment.AssetFragment;
import de.raldeza.fchwls.fragment.FavouriteFragment;
import de.raldeza.fchwls.fragment.SearchAssetFragment;
import de.raldeza.fchwls.util.PrefUtil;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Browsing a category, switching the layout, searching, going back and favourite lists through
 * ArticleActivity with the backend stand-in's catalogue loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

    static AssetBaseFragment shown(ArticleActivity activity) {
        // The cast throws if the container holds something other than an AssetBaseFragment.
        return (AssetBaseFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    static AbsListView shownList(ArticleActivity activity) throws Exception {
        // A fragment just committed may not have created its view yet, so this waits for it.
        waitUntil(() -> shown(activity).getView() != null);
        return (AbsListView) shown(activity).getView().findViewById(R.id.list);
    }

    static void pick(ArticleActivity activity, String item) throws Exception {
        ListView drawer = (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Clicks by text, so the index follows the drawer's current order of categories and then
        // favourite lists.
        shadowOf(drawer).performItemClick(drawerItems(activity).indexOf(item));
        // Idling runs the fragment transaction the click starts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void aCategoryListsItsAssetsWithTitlesIconsAndThumbnails() throws Exception {
        ArticleActivity activity = startInRegion("Europe");
        // Downloading first makes the local files exist, so the adapter can swap the file icons
        // for thumbnails.
        downloadAll(activity);
        pick(activity, "Images");
        AbsListView list = shownList(activity);
        // Thumbnails arrive from a background task after the rows, so this waits for both rows and
        // the second row's bitmap.
        waitUntil(() -> list.getChildCount() == 2
                && ((ImageView) list.getChildAt(1).findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable);

        // Titles are the assets' web text, not their keys.
        assertEquals("Sunset campaign", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Team photo", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        assertTrue(((ImageView) list.getChildAt(0).findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable);

        pick(activity, "Brochures");
        AbsListView brochures = shownList(activity);
        waitUntil(() -> brochures.getChildCount() == 1 && ((ImageView) brochures.getChildAt(0)
                .findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable);
        BitmapDrawable thumb = (BitmapDrawable) ((ImageView) brochures.getChildAt(0).findViewById(R.id.icon)).getDrawable();
        // The thumbnail is scaled to the thumbnail width from the resources.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_width), thumb.getBitmap().getWidth());
    }

    @Test
    public void switchingTheLayoutRebuildsTheListAsAGridAndBack() throws Exception {
        ArticleActivity activity = startInRegion("Europe");
        notYet();
        pick(activity, "Images");
        // The list layout is the starting state, so the first switch must give a grid.
        assertTrue(shownList(activity) instanceof ListView);

        Menu menu = TestSupport.optionsMenu(activity);
        // The first switch goes through a menu click and the second calls onOptionsItemSelected
        // directly; both must rebuild the list.
        shadowOf(activity).clickMenuItem(R.id.action_switch_layout);
        assertTrue(PrefUtil.isArticleLayoutGrid(activity));
        assertTrue(shownList(activity) instanceof GridView);
        activity.onOptionsItemSelected(menu.findItem(R.id.action_switch_layout));
        assertTrue(PrefUtil.isArticleLayoutList(activity));
        assertTrue(shownList(activity) instanceof ListView);
        // Back in list layout, the menu icon offers the grid again.
        assertEquals(R.drawable.ic_grid, shadowOf(menu.findItem(R.id.action_switch_layout).getIcon()).getCreatedFromResId());
    }

    @Test
    public void searchFiltersAllAssetsAndCollapsingReturnsToTheScreenBefore() throws Exception {
        ArticleActivity activity = startInRegion("Europe");
        notYet();
        pick(activity, "Images");
        Menu menu = TestSupport.optionsMenu(activity);
        MenuItem search = menu.findItem(R.id.search);
        // Search is offered while a category is shown.
        assertTrue(search.isVisible());

        // the action bar expands the search view
        ((MenuItemImpl) search).setActionViewExpanded(true);
        ((SearchView) search.getActionView()).setQuery("bro", false);
        // A query replaces the category with a search fragment whose first child is the result
        // count.
        waitUntil(() -> shown(activity) instanceof SearchAssetFragment && shown(activity).getView() != null);
        TextView count = (TextView) ((android.view.ViewGroup) shown(activity).getView()).getChildAt(0);
        // Exactly one asset matches this query; the same text view then shows zero for a query no
        // asset matches.
        waitUntil(() -> count.getText().toString().equals("1 asset found"));
        ((SearchView) search.getActionView()).setQuery("x", false);
        waitUntil(() -> count.getText().toString().equals("0 assets found"));

        search.collapseActionView();
        // Collapsing the search view returns to the category shown before searching.
        waitUntil(() -> shown(activity) instanceof AssetFragment);
        assertEquals("Images", shown(activity).getArg());

        // searching anew shows the new query's results
        ((MenuItemImpl) search).setActionViewExpanded(true);
        ((SearchView) search.getActionView()).setQuery("team", false);
        // A new search after collapsing must show the new query's count in a fresh search
        // fragment.
        waitUntil(() -> shown(activity) instanceof SearchAssetFragment && shown(activity).getView() != null);
        TextView again = (TextView) ((android.view.ViewGroup) shown(activity).getView()).getChildAt(0);
        waitUntil(() -> again.getText().toString().equals("1 asset found"));
    }

    @Test
    public void backWalksTheFragmentStackWithTheDrawerAndThenLeaves() throws Exception {
        ArticleActivity activity = startInRegion("Europe");
        notYet();
        pick(activity, "Brochures");
        pick(activity, "Images");

        // The first back pops to Brochures and moves the stored drawer position to 0, its row.
        activity.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Brochures", shown(activity).getArg());
        assertEquals(0, PrefUtil.getSelectedNavPos(activity));
        activity.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The second back reaches the logo screen without finishing; only the third back finishes
        // the activity.
        assertTrue(shown(activity) instanceof ArticleActivity.LogoFragment);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void favouriteListsAreAddedFilledRenamedAndDeletedAndKept() throws Exception {
        ArticleActivity activity = startInRegion("Europe");
        notYet();
        shadowOf(activity).clickMenuItem(R.id.action_add_favourite);
        AlertDialog add = latestDialog();
        ((EditText) shadowOf(add).getView()).setText("Fair");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new list title is appended to the drawer after the categories.
        assertEquals(Arrays.asList("Brochures", "Images", "Fair"), drawerItems(activity));
        shadowOf(activity).clickMenuItem(R.id.action_add_favourite);
        AlertDialog taken = latestDialog();
        ((EditText) shadowOf(taken).getView()).setText("Fair");
        taken.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A taken title is refused with a toast, and the dialog stays open.
        assertEquals(activity.getString(R.string.name_unavailable_alert), ShadowToast.getTextOfLatestToast());
        assertTrue(taken.isShowing());
        taken.dismiss();

        pick(activity, "Images");
        AbsListView images = shownList(activity);
        // Long-clicking the second Images row and choosing the dialog's first entry puts that
        // asset into the list; the favourite list shows keys, not titles.
        images.getOnItemLongClickListener().onItemLongClick(images, null, 1, 1);
        shadowOf(latestDialog().getListView()).performItemClick(0);
        pick(activity, "Fair");
        assertTrue(shown(activity) instanceof FavouriteFragment);
        AbsListView fair = shownList(activity);
        assertEquals("team.jpg", fair.getAdapter().getItem(0));

        // Long-clicking the favourite and confirming removes it from the stored list and from the
        // shown rows.
        fair.getOnItemLongClickListener().onItemLongClick(fair, null, 0, 0);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(FavouriteManager.getInstance(activity).getFavouriteList("Fair").getFavourites().isEmpty());
        assertEquals(0, shownList(activity).getAdapter().getCount());

        // Renaming updates both the drawer row and the shown fragment's argument.
        shadowOf(activity).clickMenuItem(R.id.action_rename_favourites_list);
        AlertDialog rename = latestDialog();
        ((EditText) shadowOf(rename).getView()).setText("Fair 2026");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Brochures", "Images", "Fair 2026"), drawerItems(activity));
        assertEquals("Fair 2026", shown(activity).getArg());

        TestSupport.forgetFavouriteManager();
        // After forgetFavouriteManager, getInstance must still find the renamed list.
        assertEquals("Fair 2026", FavouriteManager.getInstance(activity).getFavouriteList("Fair 2026").getName());

        // Deleting the shown list removes it from the manager and returns to the logo screen.
        shadowOf(activity).clickMenuItem(R.id.action_delete_favourites_list);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(FavouriteManager.getInstance(activity).getFavouriteList("Fair 2026"));
        assertTrue(shown(activity) instanceof ArticleActivity.LogoFragment);
    }
}
