/*
 * Shows a downloaded asset catalogue in a single container beside a navigation drawer, and holds
 * the favourite-list, search, login and download dialogs around it. Drawer selections, search
 * queries and settings results push AssetBaseFragment entries onto mFragmentStack. Back presses
 * and collapsing search pop the stack and re-sync the drawer highlight. DataManager reports
 * through the DataCallbacks methods, registered in onCreate and removed in onDestroy. Dialogs
 * share the mCurrentDialog field, and a new one is usually built only when that field is not
 * showing. mStateSaved blocks fragment pushes between onSaveInstanceState and the next onStart.
 */
package de.raldeza.fchwls.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import de.raldeza.fchwls.R;
import de.raldeza.fchwls.bitmap.ThumbManager;
import de.raldeza.fchwls.data.DataManager;
import de.raldeza.fchwls.data.FavouriteManager;
import de.raldeza.fchwls.data.FileManager;
import de.raldeza.fchwls.fragment.AssetBaseFragment;
import de.raldeza.fchwls.fragment.AssetFragment;
import de.raldeza.fchwls.fragment.DownloadDialogFragment;
import de.raldeza.fchwls.fragment.FavouriteFragment;
import de.raldeza.fchwls.fragment.NavigationDrawerFragment;
import de.raldeza.fchwls.fragment.SearchAssetFragment;
import de.raldeza.fchwls.json.JsonParser;
import de.raldeza.fchwls.model.FavouriteList;
import de.raldeza.fchwls.service.WorkerService;
import de.raldeza.fchwls.util.PrefUtil;
import de.raldeza.fchwls.util.StringUtil;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import timber.log.Timber;

public class ArticleActivity extends FragmentActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        AssetBaseFragment.OnArticleClickListener, AssetFragment.OnAssetLongClickListener,
        FavouriteFragment.OnFavouriteLongClickListener, DataManager.DataCallbacks {

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Used to store the last screen title.
     */
    private CharSequence mTitle;

    /**
     * Shared DataManager instance. Results such as region choice, missing downloads, payload
     * display and login outcome come back to this activity only after setCallbacks(this) in
     * onCreate.
     */
    private final DataManager mDataManager = DataManager.getInstance();
    /**
     * Obtained with this activity as argument while the field initializers run, which is before
     * onCreate.
     */
    private final FavouriteManager mFavouriteManager = FavouriteManager.getInstance(this);
    /**
     * The one dialog slot used by the region, download, add, rename, delete, login and logout
     * dialogs. Most show methods return without building a dialog while this one is showing, so
     * requests made then are dropped, not queued. The two long-click dialogs bypass this field.
     */
    private AlertDialog mCurrentDialog = null;
    /**
     * Kept so that downloadMissing can tell, through isAdded, whether the progress dialog is
     * already on screen and not show a second one.
     */
    private DownloadDialogFragment mDownloadFragment = null;
    /**
     * Created lazily on the first query that passes the check in onQueryTextChange, then reused
     * for every later search.
     */
    private SearchAssetFragment mSearchFragment = null;
    /**
     * Assigned only in initSearch when a payload exists. Until then it stays null, and
     * onNavigationDrawerItemSelected skips collapsing.
     */
    private MenuItem mSearchMenuItem;
    // Fragments
    private Stack<AssetBaseFragment> mFragmentStack = new Stack<>();
    /**
     * Set in onSaveInstanceState and cleared on a fresh onCreate and in onStart. pushFragment reads
     * it.
     */
    private boolean mStateSaved = false;
    private static final String STATE_SEARCH = "state_search";
    private CharSequence mOldQuery = null;

    /**
     * Exposes mStateSaved so callers can tell whether pushFragment would currently ignore a push.
     */
    public boolean isStateSaved() {
        return mStateSaved;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        // Looked up in the framework fragment manager (getFragmentManager), the same one every
        // transaction in this class uses, not the support manager of FragmentActivity.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The title is cleared and read back, so mTitle holds the empty title that
        // onCreateOptionsMenu later re-applies to the action bar.
        setTitle("");
        mTitle = getTitle();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                findViewById(R.id.drawer_layout));
        // Callbacks are registered before init runs, so anything init reports reaches this
        // instance.
        mDataManager.setCallbacks(this);
        // Runs on every creation, including recreation after a configuration change, unlike the
        // block below.
        WorkerService.downloadAbout(this);
        // Only a fresh start runs this setup. After recreation the container fragment is restored
        // by the framework, but mFragmentStack starts empty in the new instance.
        if (savedInstanceState == null) {
            if(getActionBar() != null) {
                getActionBar().setIcon(R.drawable.logo);
            }
            // The logo is pushed first as the base entry, so later drawer selections sit above it
            // and back can return to it.
            pushFragment(LogoFragment.newInstance(), true);
            ThumbManager.getInstance().setActivity(this);
            mDataManager.init();
            // A queue left over from an earlier run restarts without asking, but only if the user
            // accepted a download before, as recorded by showDownloadDialog.
            if (!mDataManager.getDownloadQueue().isEmpty() && PrefUtil.hasUserAllowedDownload(this)) {
                Timber.d("restart download");
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Any fragment already tagged "dialog" is removed in its own committed transaction
                // before the new one is shown under the same tag, so two progress dialogs do not
                // stack.
                Fragment prev = fm.findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.commit();
                mDownloadFragment = DownloadDialogFragment.newInstance();
                mDownloadFragment.show(fm, "dialog");
            }
            mStateSaved = false;
            Timber.d("started");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Once started again the state is no longer saved, so fragments may be pushed again.
        mStateSaved = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog window is closed so it does not outlive the paused activity. The reference
        // stays, and because isShowing is then false the next show method may build a new dialog.
        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
            mCurrentDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Callbacks are cleared before teardown so DataManager stops calling into a destroyed
        // activity.
        mDataManager.setCallbacks(null);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Timber.d("on save instance state");
        // From here until onStart, pushFragment ignores requests, because committing a fragment
        // transaction after state is saved throws IllegalStateException.
        mStateSaved = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings changed the region or the filters: the catalogue is shown anew.
        if (resultCode == RESULT_OK) {
            // Any RESULT_OK triggers this reset, whatever the request code. Clearing both the
            // stack and the drawer selection makes the new logo the only entry before init reloads
            // the data.
            mFragmentStack.clear();
            mNavigationDrawerFragment.clearSelection();
            pushFragment(LogoFragment.newInstance(), true);
            mDataManager.init();
        }
    }

    @Override
    public void onBackPressed() {
        Timber.d("on back pressed with stack: %s", mFragmentStack);
        // The top fragment is asked first. If its onBackPressed returns false and at least two
        // entries exist, the stack is popped. If the stack is empty or the fragment returns true,
        // the press goes to the framework in the else branch.
        if (!mFragmentStack.empty() && !mFragmentStack.lastElement().onBackPressed()) {
            // With only the base entry left, back leaves the activity instead of popping.
            if(mFragmentStack.size() <= 1) {
                Timber.d("leaving");
                super.onBackPressed();
            } else {
                Fragment fragment = getShownFragment();
                Timber.d("traverse stack, shown fragment: %s", fragment);
                // This branch only logs. popFragment treats a search fragment like any other
                // entry.
                if(fragment instanceof SearchAssetFragment) {
                    Timber.d("pop search Fragment");
                }
                popFragment();
            }
        } else {
            Timber.d("leaving");
            super.onBackPressed();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search item is inflated even while the drawer is open. initSearch hides it when no
        // payload is loaded yet.
        boolean result = true;
        // take over search action
        getMenuInflater().inflate(R.menu.search, menu);
        initSearch(menu.findItem(R.id.search));
        // The global items, and the favourite items below them, are added only while the drawer is
        // closed.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // inflate global menu
            getMenuInflater().inflate(R.menu.global, menu);
            MenuItem switchItem = menu.findItem(R.id.action_switch_layout);
            updateSwitchLayoutMenu(switchItem);
            MenuItem login = menu.findItem(R.id.action_login);
            MenuItem logout = menu.findItem(R.id.action_logout);
            // Only the logged-in case flips visibility. Otherwise the login and logout visibility
            // comes from the menu resource.
            if (PrefUtil.isLoggedIn(this)) {
                login.setVisible(false);
                logout.setVisible(true);
            }
            // Add, rename and delete of favourite lists are offered only while a favourite list is
            // the drawer selection, and those handlers act on that selection.
            if (mNavigationDrawerFragment.isFavouriteSelected()) {
                // inflate favourite menu
                getMenuInflater().inflate(R.menu.favourite, menu);
            }
            // mTitle is assigned only in onCreate, so this keeps re-applying the title captured
            // there each time the menu is rebuilt.
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(mTitle);
            }
        } else {
            // With the drawer open, the superclass result is returned, and only the search item
            // added above stays in the menu.
            result = super.onCreateOptionsMenu(menu);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            // Request code 0. onActivityResult reacts to RESULT_OK without checking the code.
            startActivityForResult(new Intent(this, SettingsActivity.class), 0);
        } else if (id == R.id.action_about) {
            startActivity(new Intent(this, InfoActivity.class));
        } else if (id == R.id.action_add_favourite) {
            Timber.d("add new favourites list");
            showAddDialog();

        } else if (id == R.id.action_rename_favourites_list) {
            Timber.d("rename favourites list");
            showRenameDialog();
        } else if (id == R.id.action_delete_favourites_list) {
            Timber.d("delete favourites list");
            showDeleteDialog();
        } else if (id == R.id.action_switch_layout) {
            Timber.d("switch layout");
            toggleLayout();
            // The icon is refreshed after the toggle so it shows the layout the next tap would
            // switch to.
            updateSwitchLayoutMenu(item);
        } else {
            // Login and logout sit in the else branch, so after their dialog opens the superclass
            // result is still returned, unlike the other items, which return true.
            if(id == R.id.action_login) {
                Timber.d("login");
                showLoginDialog();
            }
            if(id == R.id.action_logout) {
                Timber.d("logout");
                showLogoutDialog();
            }
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onNavigationDrawerItemSelected() {
        // Collapsing comes first, then exactly one push in the order category, favourite list,
        // otherwise logo.
        if(!isFinishing() && mNavigationDrawerFragment != null) {
            // Collapsing the search view calls onMenuItemActionCollapse, which pops the fragment
            // stack. That must happen before the new selection is pushed, or the new fragment
            // would be the one popped. A collapsed search view has nothing to pop.
            if (mSearchMenuItem != null && mSearchMenuItem.isActionViewExpanded()) {
                MenuItemCompat.collapseActionView(mSearchMenuItem);
            }
            if (mNavigationDrawerFragment.isCategorySelected()) {
                Timber.v("show assets of category: %s", mNavigationDrawerFragment.getSelectedCategory());
                pushFragment(AssetFragment.newInstance(mNavigationDrawerFragment.getSelectedCategory()), true);
            } else if (mNavigationDrawerFragment.isFavouriteSelected()) {
                Timber.v("show assets of favourite list: %s", mNavigationDrawerFragment.getSelectedFavouritesList());
                pushFragment(FavouriteFragment.newInstance(mNavigationDrawerFragment.getSelectedFavouritesList()), true);
            } else {
                pushFragment(LogoFragment.newInstance(), true);
            }
        }
    }

    /**
     * Shows a fragment in the container and, when add is true (every call here passes true),
     * records it on mFragmentStack. Nothing happens while finishing, after state is saved, or when
     * equalsFragment matches the current top. For example, with stack [Logo, A], selecting A again
     * changes nothing, while selecting B gives [Logo, A, B] with B shown.
     */
    private void pushFragment(AssetBaseFragment fragment, boolean add) {
        Timber.d("push fragment: %s", fragment);
        if (!isFinishing() && !mStateSaved) {
            if (mFragmentStack.empty() || !fragment.equalsFragment(mFragmentStack.peek())) {
                if (add) {
                    mFragmentStack.push(fragment);
                }
                FragmentManager manager = getFragmentManager();
                // replace is committed without addToBackStack. Back navigation is driven by
                // mFragmentStack, not by the fragment manager's back stack.
                manager.beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                        .replace(R.id.container, fragment).commit();
            }
        }
    }

    /**
     * Needs at least two entries. If the shown fragment equals the top, the top is popped and the
     * entry below is shown. Otherwise the stack is left as it is and the top is shown again. For
     * example, stack [Logo, A, S] with S shown gives [Logo, A] with A shown.
     */
    private void popFragment() {
        if (mFragmentStack.size() >= 2) {
            AssetBaseFragment shownFragment = getShownFragment();
            AssetBaseFragment toShow = mFragmentStack.elementAt(mFragmentStack.size() - 2);
            AssetBaseFragment tos = mFragmentStack.peek();
            if(shownFragment.equalsFragment(tos)) {
                mFragmentStack.pop();
            } else {
                toShow = tos;
            }
            Timber.d("shown: %s popped: %s prev: %s", shownFragment, tos, toShow);
            // The drawer highlight is matched to the revealed fragment. A LogoFragment's null type
            // matches neither check, so the drawer is left unchanged.
            if(AssetFragment.TYPE.equals(toShow.getType())) {
                mNavigationDrawerFragment.selectCategory(toShow.getArg());
            }
            if(FavouriteFragment.TYPE.equals(toShow.getType())) {
                mNavigationDrawerFragment.selectFavouriteList(toShow.getArg());
            }
            FragmentManager manager = getFragmentManager();
            manager.beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                    .replace(R.id.container, toShow).commit();
        }
    }

    @Override
    public void onArticleClick(String article) {
        boolean isIntentSafe = false;
        Timber.d("clicked on %1$s", article);
        // The clicked key is looked up in the payload's asset map. A missing key ends in the
        // asset_unavailable toast.
        Map<String, Map> allAssetsMap = mDataManager.getPayload().getAllAssetsMap();
        Map asset = allAssetsMap.get(article);
        if (asset != null) {
            // assetType and recordName together give the local path. The file exists there only
            // once the asset has been downloaded.
            String category = asset.get("assetType").toString();
            String recordName = asset.get("recordName").toString();
            File file = new File(StringUtil.getLocalPath(this, category, recordName));
            if (file.exists()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.fromFile(file);
                // The MIME type is derived from the record name, so a viewer app can be chosen by
                // content type.
                String mimeType = StringUtil.fileToMimeType(recordName);
                Timber.d("%s MIME: %s", article, mimeType);
                intent.setDataAndType(uri, mimeType);
                PackageManager packageManager = getPackageManager();
                // The intent is resolved first because startActivity would throw
                // ActivityNotFoundException when no installed app handles this type.
                List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
                isIntentSafe = activities.size() > 0;
                if (isIntentSafe) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "No App for this Asset available", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.please_download), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.asset_unavailable), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void selectRegion(final List<String> regions) {
        // Only one dialog at a time. If any mCurrentDialog is showing, this region request is
        // dropped.
        if (mCurrentDialog == null || !mCurrentDialog.isShowing()) {
            Timber.d("need to select a region");
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is an index into regions, because the item array below is built from
                    // that list in the same order.
                    String region = regions.get(which);
                    PrefUtil.setSelectedRegion(ArticleActivity.this, region);
                    // init runs again with the chosen region stored in preferences.
                    mDataManager.init();
                    dialog.dismiss();
                }
            };
            // Checked item -1 preselects nothing, and setCancelable(false) means the dialog can
            // only be left by picking a region.
            mCurrentDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.select_region))
                    .setSingleChoiceItems(regions.toArray(new String[regions.size()]), -1, clickListener)
                    .setCancelable(false).create();
            if (!isFinishing()) {
                mCurrentDialog.show();
            }
        }
    }

    @Override
    public void downloadMissing() {
        Timber.v("download missing");
        // Shown only when something is queued and the progress dialog is not already attached.
        // showDownloadDialog then applies the mCurrentDialog check as well.
        if(!isFinishing() && !mDataManager.getDownloadQueue().isEmpty() && (
                mDownloadFragment == null || !mDownloadFragment.isAdded())) {
            showDownloadDialog();
        }
    }

    @Override
    public void displayAssets() {
        Timber.v("display Assets");
        if(!isFinishing() && mDataManager.getPayload() != null) {
            // Invalidating rebuilds the menu, so initSearch runs again and can now show the search
            // item for the loaded payload.
            invalidateOptionsMenu();
            JsonParser parser = mDataManager.getPayload();
            mNavigationDrawerFragment.addCategories(parser.getCategoriesList());
        }
    }

    @Override
    public void handleLogin(boolean success, String reason) {
        if (success) {
            Toast.makeText(this, getString(R.string.login_successful), Toast.LENGTH_SHORT).show();
            // On success, the drawer categories are emptied, the stack is reset to a lone logo,
            // and the login dialog is closed. That dialog stays open after OK because its button
            // listener is replaced.
            mNavigationDrawerFragment.addCategories(Collections.<String>emptyList());
            mFragmentStack.clear();
            pushFragment(LogoFragment.newInstance(), true);
            mCurrentDialog.dismiss();
            invalidateOptionsMenu();
        } else {
            // On failure, the reason is toasted and the login dialog stays open for another try.
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showLogin() {
        // DataManager-requested logins go through the same open-dialog check as the menu action.
        showLoginDialog();
    }

    @Override
    public void onAssetLongClick(final String asset) {
        // Only lists that do not yet contain the asset are offered. If every list has it, the
        // dialog opens with no items.
        final List<FavouriteList> lists = mFavouriteManager.getFavouriteLists();
        final List<String> items = new LinkedList<>();
        Timber.v(lists.toString());
        for (FavouriteList list : lists) {
            if (!list.hasArticle(asset)) {
                items.add(list.getName());
            }
        }
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String list = items.get(which);
                // items holds names only, so the chosen list is found again in lists through
                // indexOf with a FavouriteList built from that name.
                FavouriteList favList = lists.get(lists.indexOf(new FavouriteList(list)));
                favList.addArticle(asset);
                favList.persist(ArticleActivity.this);
                // false refreshes the drawer without re-pushing a fragment, because the shown
                // content is unchanged.
                reload(false);
                dialog.dismiss();
            }
        };
        new AlertDialog.Builder(this).setTitle(getString(R.string.add_to_favourite_list))
                .setSingleChoiceItems(items.toArray(new String[items.size()]), -1, clickListener).create().show();
    }

    @Override
    public void onFavouriteLongClick(final String favouriteArticle, final String favouriteListTitle) {
        Timber.v("long clicked on %s in list %s", favouriteArticle, favouriteListTitle);
        // This dialog is not stored in mCurrentDialog, so it skips the single-dialog check and
        // onPause does not dismiss it.
        final FavouriteList favouriteList = mFavouriteManager.getFavouriteList(favouriteListTitle);
        DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After removal the list's fragment is popped, so reload(true), which runs the
                // drawer selection handler again, shows the list anew.
                favouriteList.removeArticle(favouriteArticle);
                // The change is persisted before the pop and reload, so the list shown again
                // already lacks the article.
                favouriteList.persist(ArticleActivity.this);
                mFragmentStack.pop();
                reload(true);
            }
        };
        new AlertDialog.Builder(this).setTitle(getString(R.string.delete_from_list)).setMessage(
                String.format(getString(R.string.delete_from_list_confirmation), favouriteArticle,
                        favouriteListTitle)).setPositiveButton(getString(R.string.yes), positiveClick)
                .setNegativeButton(R.string.no, null).create().show();
    }

    /**
     * Sets the switch icon to the layout the user would switch to. In list layout it shows the
     * grid icon, otherwise the list icon. Each icon comes from a theme attribute, with ic_list or
     * ic_grid as the fallback when the theme leaves it unset.
     */
    private void updateSwitchLayoutMenu(MenuItem switchItem) {
        int[] listAttrs = { R.attr.customListIcon };
        TypedArray listTa = obtainStyledAttributes(listAttrs);
        int listIconRes = listTa.getResourceId(0, R.drawable.ic_list);
        // Each TypedArray is recycled right after reading, as obtainStyledAttributes requires.
        listTa.recycle();
        int[] gridAttrs = { R.attr.customGridIcon };
        TypedArray ta = obtainStyledAttributes(gridAttrs);
        int gridIconRes = ta.getResourceId(0, R.drawable.ic_grid);
        ta.recycle();
        int iconRes = listIconRes;
        if (PrefUtil.isArticleLayoutList(this)) {
            iconRes = gridIconRes;
        }
        switchItem.setIcon(iconRes);
    }

    /**
     * The preference is flipped first, and then the shown list-type fragment is detached and
     * re-attached so its view is rebuilt under the new layout. A shown LogoFragment is left alone.
     */
    private void toggleLayout() {
        PrefUtil.toggleArticleLayout(this);
        Fragment fragment = getShownFragment();
        if (fragment instanceof AssetFragment || fragment instanceof SearchAssetFragment || fragment instanceof FavouriteFragment) {
            // update layout (reattach fragment)
            getFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
        }
    }

    private AssetBaseFragment getShownFragment() {
        // The container only ever receives AssetBaseFragment instances through pushFragment and
        // popFragment, which makes the cast hold. The result can be null before any commit has
        // been executed, since commit runs asynchronously.
        return (AssetBaseFragment) getFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Refreshes the drawer from the current payload, or from an empty list when none is loaded,
     * which clears the categories. With reloadFragment true, the drawer selection handler runs
     * again and pushes the fragment for whatever is now selected.
     */
    private void reload(boolean reloadFragment) {
        JsonParser payload = mDataManager.getPayload();
        Collection<String> categories = Collections.emptyList();
        if(payload != null) {
            categories = payload.getCategoriesList();
        }
        mNavigationDrawerFragment.addCategories(categories);
        if (reloadFragment) {
            onNavigationDrawerItemSelected();
        }
    }

    private void initSearch(final MenuItem searchMenu) {
        // Search is offered only once a payload with content exists. Without one, the item is
        // hidden and mSearchMenuItem keeps its earlier value.
        if (mDataManager.getPayload() != null && mDataManager.getPayload().hasPayload()) {
            // menu item
            mSearchMenuItem = searchMenu;
            searchMenu.setVisible(true);
            final SearchView searchView = (SearchView) searchMenu.getActionView();
            searchMenu.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    Timber.d("collapse search view, pop search fragment");
                    popFragment();
                    return true;
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // properly handled in text changed
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    Timber.v("expanded: %s", searchMenu.isActionViewExpanded());
                    // && binds before ||. The search runs while expanded when the text is
                    // non-empty or the search fragment is already attached. So clearing the box
                    // while results show searches for "", but an empty box before any result does
                    // nothing.
                    if (searchMenu.isActionViewExpanded() && (!newText.isEmpty() || mSearchFragment != null && mSearchFragment.isAdded())) {
                        if (mSearchFragment == null) {
                            Timber.v("search fragment is null, create one");
                            // Built with the first query, and search is still called with the same
                            // text below.
                            mSearchFragment = SearchAssetFragment.newInstance(newText);
                        }
                        mSearchFragment.search(newText);
                        if (!mSearchFragment.isAdded()) {
                            Timber.v("search fragment is detached, attach it");
                            // Pushed only while not attached, so later keystrokes update the shown
                            // fragment in place instead of stacking it again.
                            pushFragment(mSearchFragment, true);
                        }
                    }
                    return true;
                }
            });
        } else {
            searchMenu.setVisible(false);
        }
    }

    private void showDownloadDialog() {
        if (mCurrentDialog == null || !mCurrentDialog.isShowing()) {
            // The queue's sizes are summed as longs. For example, elements of 400 and 700 bytes
            // give 1100 bytes to compare against the free space under the root path.
            long bytesToDownload = 0;
            long availableBytes = new FileManager(this).getAvailableSpace(StringUtil.getRootPath(this));
            for (DataManager.DownloadElement element : mDataManager.getDownloadQueue()) {
                bytesToDownload += element.size;
            }
            String byteSize = StringUtil.humanReadableByteCount(bytesToDownload, true);
            String spaceAvailable = StringUtil.humanReadableByteCount(availableBytes, true);
            int downloadSize = mDataManager.getDownloadQueue().size();
            Timber.v("to download: %s available: %s", byteSize, spaceAvailable);
            DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The confirm dialog closes first. Any tagged "dialog" fragment is then
                    // removed in the same transaction that shows the new one, which, unlike the
                    // onCreate path, is added to the back stack.
                    dialog.dismiss();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    mDownloadFragment = DownloadDialogFragment.newInstance();
                    mDownloadFragment.show(ft, "dialog");
                    // Consent is stored so that onCreate can restart a pending queue without
                    // asking again.
                    PrefUtil.userAllowedDownload(ArticleActivity.this);
                }
            };
            String message = getString(R.string.download_summary, downloadSize, byteSize);
            // With too little space, only the message changes to the insufficient-space text. The
            // download button is still offered.
            if (availableBytes < bytesToDownload) {
                message = getString(R.string.download_summary_space_insufficient, downloadSize, byteSize, spaceAvailable);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.large_download)).setMessage(
                    message).setPositiveButton(getString(R.string.download), positiveClick)
                    .setNegativeButton(getString(R.string.no_not_yet), null);
            mCurrentDialog = builder.create();
            if (!isFinishing()) {
                mCurrentDialog.show();
            }
        }
    }

    private void showAddDialog() {
        if (mCurrentDialog == null || !mCurrentDialog.isShowing()) {
            final EditText input = new EditText(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.add_favourite_list)
                    .setMessage(R.string.enter_favourite_name).setView(input).setPositiveButton(R.string.ok, null)
                    .setNegativeButton(R.string.cancel, null);
            // The dialog is shown before its button is fetched, because AlertDialog.getButton
            // returns null until the dialog has been shown.
            mCurrentDialog = builder.create();
            if (!isFinishing()) {
                mCurrentDialog.show();
            }
            View.OnClickListener positiveClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String newTitle = input.getText().toString();
                    Timber.v("clicked OK title: %s", newTitle);
                    // Replacing the positive button listener removes the automatic dismiss, so a
                    // taken name leaves the dialog open and only toasts.
                    if (mFavouriteManager.isFavouriteTitleAvailable(newTitle)) {
                        // close dialog
                        Timber.d("the chosen name is available, close dialog");
                        mFavouriteManager.putFavouriteList(new FavouriteList(newTitle));
                        mCurrentDialog.dismiss();
                        // false refreshes the drawer so the new list appears without changing the
                        // shown fragment.
                        reload(false);
                    } else {
                        // do not close the dialog
                        Timber.e("the chosen name is unavailable, do not close dialog");
                        Toast.makeText(ArticleActivity.this, R.string.name_unavailable_alert, Toast.LENGTH_LONG).show();
                    }
                }
            };
            mCurrentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(positiveClick);
        }
    }

    private void showDeleteDialog() {
        if (mCurrentDialog == null || !mCurrentDialog.isShowing()) {
            DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The list to delete is the drawer's current favourite selection, the only
                    // state in which this menu item is shown.
                    FavouriteList favouriteList = mFavouriteManager.getFavouriteList(mNavigationDrawerFragment.getSelectedFavouritesList());
                    mFavouriteManager.deleteFavouriteList(favouriteList);
                    // The stored drawer position is reset to -1 so the deleted list is not
                    // reselected.
                    PrefUtil.setSelectedNavPos(ArticleActivity.this, -1);
                    // The deleted list's fragment is popped before reload(true) pushes the
                    // fragment for the new drawer state.
                    mFragmentStack.pop();
                    reload(true);
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.delete_favourite_list))
                    .setMessage(getString(R.string.delete_favourite_list_confirmation))
                    .setPositiveButton(getString(R.string.yes), positiveClick)
                    .setNegativeButton(getString(R.string.no), null);
            mCurrentDialog = builder.create();
            if (!isFinishing()) {
                mCurrentDialog.show();
            }
        }
    }

    private void showRenameDialog() {
        if (mCurrentDialog == null || !mCurrentDialog.isShowing()) {
            final EditText input = new EditText(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.rename_favourite_list))
                    .setMessage(getString(R.string.rename_favourite_list_summary))
                    .setPositiveButton(getString(R.string.ok), null)
                    .setNegativeButton(getString(R.string.cancel), null).setView(input);
            // Shown before getButton for the same reason as in showAddDialog, and the listener
            // below likewise keeps the dialog open for a taken name.
            mCurrentDialog = builder.create();
            if (!isFinishing()) {
                mCurrentDialog.show();
            }
            View.OnClickListener positiveClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String newTitle = input.getText().toString();
                    Timber.v("clicked OK title: %s", newTitle);
                    if (mFavouriteManager.isFavouriteTitleAvailable(newTitle)) {
                        // close dialog
                        FavouriteList favouriteList = mFavouriteManager.getFavouriteList(mNavigationDrawerFragment.getSelectedFavouritesList());
                        favouriteList.setName(newTitle);
                        // The list is persisted right after the rename. Its fragment, which holds
                        // the old title, is popped and the list shown anew under the new one.
                        favouriteList.persist(ArticleActivity.this);
                        mCurrentDialog.dismiss();
                        mFragmentStack.pop();
                        reload(true);
                    } else {
                        // do not close the dialog
                        Toast.makeText(ArticleActivity.this, getString(R.string.name_unavailable_alert), Toast.LENGTH_LONG).show();
                    }
                }
            };
            mCurrentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(positiveClick);
        }
    }

    private void showLoginDialog() {
        // Unlike the other dialogs, an open one is replaced here, but only when its title equals
        // the logout string. The title view is found through the framework id alertTitle.
        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
            int dialogTitleId = getResources().getIdentifier("alertTitle", "id", "android");
            String lastDialogTitle = ((TextView) mCurrentDialog.findViewById(dialogTitleId)).getText()
                    .toString();
            Timber.v("title of open dialog: %s", lastDialogTitle);
            // show always login dialog if a logout is open
            if (!lastDialogTitle.equals(getString(R.string.logout))) {
                return;
            }
        }
        // Inflated with no parent because AlertDialog.setView attaches the view itself.
        View layout = getLayoutInflater().inflate(R.layout.dialog_login, null);
        final EditText login = layout.findViewById(R.id.login);
        final EditText passw = layout.findViewById(R.id.passw);
        mCurrentDialog = new AlertDialog.Builder(this).setTitle(R.string.login).setMessage(
                getString(R.string.login_message)).setView(layout).setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null).create();
        if (!isFinishing()) {
            mCurrentDialog.show();
        }
        View.OnClickListener positiveClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String loginStr = login.getText().toString();
                String passwStr = passw.getText().toString();
                // The dialog is left open here. handleLogin dismisses it on success and toasts the
                // reason otherwise. The menu is rebuilt to reflect the login state.
                mDataManager.login(loginStr, passwStr);
                invalidateOptionsMenu();
            }
        };
        mCurrentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(positiveClick);
    }

    private void showLogoutDialog() {
        if (mCurrentDialog == null || !mCurrentDialog.isShowing()) {
            Timber.d("show logout dialog.");
            DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Timber.d("Logging out");
                    // Clearing the uid before reset and init makes the reload run without the
                    // stored user.
                    PrefUtil.setUid(ArticleActivity.this, null);
                    mDataManager.reset(true);
                    // The drawer categories and selection are cleared before reload(true), so the
                    // selection handler pushes for the cleared state. init then loads data again.
                    mNavigationDrawerFragment.addCategories(Collections.<String>emptyList());
                    mNavigationDrawerFragment.clearSelection();
                    reload(true);
                    mDataManager.init();
                    invalidateOptionsMenu();
                }
            };
            mCurrentDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.logout)).setMessage(
                    getString(R.string.logout_confirmation, getString(R.string.anonymous_brand))).setNegativeButton(
                    R.string.cancel, null).setPositiveButton(getString(R.string.proceed), positiveClick)
                    .create();
            if (!isFinishing()) {
                mCurrentDialog.show();
            }
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class LogoFragment extends AssetBaseFragment {

        /**
         * Every call returns a new instance, which matters to equalsFragment below.
         */
        public static LogoFragment newInstance() {
            return new LogoFragment();
        }

        @NonNull
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated with attachToRoot false because the fragment manager adds the view to the
            // container.
            return inflater.inflate(R.layout.fragment_article_placeholder, container, false);
        }

        /**
         * The logo has no content to show initially.
         */
        @Override
        protected void displayInitial() {
            // do nothing here
        }

        /**
         * Returning false leaves the long click unconsumed.
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            return false;
        }

        @Override
        public boolean equalsFragment(Fragment fragment) {
            // Identity equality, so pushFragment never treats a new logo as equal to the top entry
            // and stacks each one pushed.
            return this.equals(fragment);
        }

        @Override
        public String getType() {
            // A null type matches neither type check in popFragment, so revealing a logo leaves
            // the drawer selection alone.
            return null;
        }

        @Override
        public String getArg() {
            // A logo has no category or list argument for the drawer to select.
            return null;
        }
    }
}
