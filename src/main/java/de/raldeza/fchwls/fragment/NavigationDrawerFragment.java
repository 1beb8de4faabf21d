/*
 * One adapter holds the categories first and the favourite lists after them. A position below the
 * category count picks a category, and the positions after it pick favourite lists by offset. The
 * selected position is not held in the fragment but read from and written to PrefUtil, and
 * showSelection mirrors it onto the list's checked row. A click stores the position, closes the
 * drawer and tells the host activity, which must implement NavigationDrawerCallbacks. Until setUp
 * runs, mDrawerLayout is null and the drawer is neither opened nor closed here.
 */
package de.raldeza.fchwls.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.raldeza.fchwls.R;
import de.raldeza.fchwls.data.FavouriteManager;
import de.raldeza.fchwls.util.PrefUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The drawer: the categories of the payload, then the favourite lists. The selected position is
 * kept in PrefUtil's selected navigation position.
 */
public class NavigationDrawerFragment extends Fragment implements AdapterView.OnItemClickListener {

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private ListView mDrawerListView;
    private ArrayAdapter<String> mAdapter;
    private final List<String> mCategories = new ArrayList<>();
    private final List<String> mFavouriteLists = new ArrayList<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that doesn't implement the callbacks fails here with a ClassCastException.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so clicks after detaching reach no activity.
        mCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar's home button opens the drawer, see onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // The activated item layout highlights the checked row.
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_activated_1);
        mDrawerListView.setAdapter(mAdapter);
        mDrawerListView.setOnItemClickListener(this);
        // Refills the rows from the categories held before the view was rebuilt, and reloads the
        // favourite lists.
        addCategories(mCategories);
        return mDrawerListView;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The container view is what isDrawerOpen and closeDrawer refer to; the enabled home
        // button reaches onOptionsItemSelected.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
            getActivity().getActionBar().setHomeButtonEnabled(true);
        }
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Shows the given categories followed by the favourite lists.
     */
    public void addCategories(Collection<String> categories) {
        // The copy is taken first, so passing mCategories itself, as onCreateView does, survives
        // the clear below.
        List<String> copy = new ArrayList<>(categories);
        mCategories.clear();
        mCategories.addAll(copy);
        mFavouriteLists.clear();
        // Favourite titles are reread on each call, so an added or renamed list shows after the
        // next call.
        mFavouriteLists.addAll(FavouriteManager.getInstance(getActivity()).getFavouriteListsTitles());
        mAdapter.clear();
        mAdapter.addAll(mCategories);
        mAdapter.addAll(mFavouriteLists);
        // The stored position is kept, not reset; if it now points past the rows, showSelection
        // clears the check.
        showSelection();
    }

    public boolean isCategorySelected() {
        int position = getSelectedPosition();
        return position >= 0 && position < mCategories.size();
    }

    public boolean isFavouriteSelected() {
        // Example: with 2 categories, stored position 2 gives 0, the first favourite list, while
        // position 1 gives -1 and so is a category.
        int position = getSelectedPosition() - mCategories.size();
        return position >= 0 && position < mFavouriteLists.size();
    }

    public String getSelectedCategory() {
        return isCategorySelected() ? mCategories.get(getSelectedPosition()) : null;
    }

    public String getSelectedFavouritesList() {
        return isFavouriteSelected() ? mFavouriteLists.get(getSelectedPosition() - mCategories.size()) : null;
    }

    public void selectCategory(String category) {
        // indexOf gives -1 for an unknown category, which clears the selection.
        select(mCategories.indexOf(category));
    }

    public void selectFavouriteList(String title) {
        int index = mFavouriteLists.indexOf(title);
        // Example: with 2 categories, the favourite list at index 0 is stored as position 2; an
        // unknown title stores -1.
        select(index < 0 ? -1 : mCategories.size() + index);
    }

    public void clearSelection() {
        select(-1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stored before the callback, so the activity can read the new choice through
        // getSelectedCategory or getSelectedFavouritesList.
        select(position);
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && mDrawerLayout != null) {
            if (isDrawerOpen()) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            } else {
                mDrawerLayout.openDrawer(Gravity.START);
            }
            // The home click is consumed whether it opened or closed the drawer.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private int getSelectedPosition() {
        return PrefUtil.getSelectedNavPos(getActivity());
    }

    private void select(int position) {
        PrefUtil.setSelectedNavPos(getActivity(), position);
        showSelection();
    }

    private void showSelection() {
        int position = getSelectedPosition();
        // A stored position outside the current rows, including -1, clears the check instead of
        // marking a row.
        if (position >= 0 && position < mAdapter.getCount()) {
            mDrawerListView.setItemChecked(position, true);
        } else {
            mDrawerListView.clearChoices();
        }
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected();
    }
}
