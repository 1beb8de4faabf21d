/*
 * Checks narrower rules behind browsing. A drawer pick while the activity is stopped is ignored,
 * and an article shared by two favourite lists survives its removal from one. A whitespace-only
 * search query leaves the last query in place. Picking the shown category twice adds just one back
 * stack entry.
 */
package de.raldeza.fchwls;

import static de.raldeza.fchwls.BrowseJobsTest.pick;
import static de.raldeza.fchwls.BrowseJobsTest.shown;
import static de.raldeza.fchwls.CatalogueJobsTest.notYet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import de.raldeza.fchwls.activity.ArticleActivity;
import de.raldeza.fchwls.data.FavouriteManager;
import de.raldeza.fchwls.fragment.SearchAssetFragment;
import de.raldeza.fchwls.model.FavouriteList;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the browsing jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseRulesTest {

    @Test
    public void aDrawerPickInTheBackgroundIsDroppedAndPicksWorkAgainOnReturn() throws Exception {
        ArticleActivity activity = TestSupport.startInRegion("Europe");
        notYet();
        // After the state is saved and the activity stopped, the pick must change nothing, so the
        // logo stays shown.
        TestSupport.controller.pause().saveInstanceState(new Bundle()).stop();
        pick(activity, "Images");
        assertTrue(shown(activity) instanceof ArticleActivity.LogoFragment);

        // After restart and resume, picks change the shown fragment again.
        TestSupport.controller.restart().resume();
        pick(activity, "Brochures");
        assertEquals("Brochures", shown(activity).getArg());
    }

    @Test
    public void articlesSharedByListsStayUntilNoListHoldsThem() throws Exception {
        TestSupport.freshApp(false);
        Context app = RuntimeEnvironment.getApplication();
        FavouriteManager manager = FavouriteManager.getInstance(app);
        manager.putFavouriteList(new FavouriteList(-1, "A", Arrays.asList("x.pdf", "y.png")));
        manager.putFavouriteList(new FavouriteList(-1, "B", Collections.singletonList("x.pdf")));

        FavouriteList a = manager.getFavouriteList("A");
        // Removing x.pdf from A and persisting A must leave B's copy of it intact.
        a.removeArticle("x.pdf");
        a.persist(app);
        assertEquals(Collections.singletonList("y.png"), manager.getFavouriteList("A").getFavourites());
        assertEquals(Collections.singletonList("x.pdf"), manager.getFavouriteList("B").getFavourites());

        // Deleting B frees its title and leaves A's articles as they were.
        manager.deleteFavouriteList(manager.getFavouriteList("B"));
        assertEquals(Collections.singletonList("A"), manager.getFavouriteListsTitles());
        assertTrue(manager.isFavouriteTitleAvailable("B"));
        assertEquals(Collections.singletonList("y.png"), manager.getFavouriteLists().get(0).getFavourites());
    }

    @Test
    public void aBlankQueryKeepsTheQueryBefore() {
        SearchAssetFragment search = SearchAssetFragment.newInstance("");
        // Example: a query of spaces after bro keeps bro, and team then replaces it.
        search.search("bro");
        search.search("  ");
        assertEquals("bro", search.getArg());
        search.search("team");
        assertEquals("team", search.getArg());

        SearchAssetFragment blank = SearchAssetFragment.newInstance("bro");
        // A fragment made with bro and given an empty string ends with an empty argument, unlike
        // the query of spaces above.
        blank.search("");
        assertEquals("", blank.getArg());
    }

    @Test
    public void pushingTheShownCategoryAgainAddsNoStackEntry() throws Exception {
        ArticleActivity activity = TestSupport.startInRegion("Europe");
        notYet();
        pick(activity, "Images");
        // The second pick of the shown category adds no entry, so one back returns to the logo.
        pick(activity, "Images");

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof ArticleActivity.LogoFragment);
    }
}
