/*
 * Shows the article keys stored in one named favourites list. newInstance puts the list title into
 * the argument bundle, and onCreate caches it. displayInitial asks FavouriteManager for that list
 * and copies its favourites into the adapter, replacing what the adapter held. Long clicks report
 * the asset together with the list title to the host activity, which must implement
 * OnFavouriteLongClickListener; two instances are equal when their titles match.
 */
package de.raldeza.fchwls.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import de.raldeza.fchwls.model.FavouriteList;

import java.util.Collection;
import java.util.LinkedList;

public class FavouriteFragment extends AssetBaseFragment {

    public static final String TYPE = FavouriteFragment.class.getSimpleName();
    /**
     * The key only has to match between newInstance and getFavouriteListTitle.
     */
    private static final String ARG_FAVOURITE_LIST = AssetFragment.class.getCanonicalName() + ".favouriteList";

    private String mFavouritesListTitle;

    private OnFavouriteLongClickListener mFavouriteLongClickListener;


    public FavouriteFragment() {
    }

    /**
     * @param favouriteListTitle the title of the favourites list to show
     * @return A new instance of fragment FavouriteFragment.
     */
    public static FavouriteFragment newInstance(String favouriteListTitle) {
        FavouriteFragment fragment = new FavouriteFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FAVOURITE_LIST, favouriteListTitle);
        fragment.setArguments(args);
        return fragment;
    }

    private String getFavouriteListTitle() {
        // Reads the bundle until onCreate caches the title; throws when no arguments were set.
        return mFavouritesListTitle == null ? getArguments().getString(ARG_FAVOURITE_LIST) : mFavouritesListTitle;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            // The host must implement this as well as the base class's OnArticleClickListener.
            mFavouriteLongClickListener = (OnFavouriteLongClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFavouriteLongClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mFavouritesListTitle = getFavouriteListTitle();
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        mFavouriteLongClickListener = null;
    }

    @Override
    protected void displayInitial() {
        FavouriteList favouriteList = mFavouriteManager.getFavouriteList(mFavouritesListTitle);
        // An unknown title leaves the adapter as it was.
        if (favouriteList != null) {
            Collection<String> assets = new LinkedList<>();
            for (String assetKey : favouriteList.getFavourites())
                assets.add(assetKey);

            // Clearing first keeps a repeated call from listing the entries twice.
            mAdapter.clear();
            mAdapter.addAll(assets);

        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        String asset = mAdapter.getItem(position);
        // Passes the title so the host knows which list the asset belongs to.
        mFavouriteLongClickListener.onFavouriteLongClick(asset, mFavouritesListTitle);
        // True consumes the long press, so no item click follows.
        return true;
    }

    @Override
    public boolean equalsFragment(Fragment fragment) {
        if (fragment instanceof FavouriteFragment) {
            FavouriteFragment other = (FavouriteFragment) fragment;
            return getFavouriteListTitle().equals(other.getFavouriteListTitle());
        } else {
            return false;
        }
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getArg() {
        return getFavouriteListTitle();
    }

    @Override
    public String toString() {
        // Prints the cached field, not getFavouriteListTitle, so it shows null before onCreate.
        return "FavouriteFragment{" +
                "mFavouritesListTitle='" + mFavouritesListTitle + '\'' +
                '}';
    }

    /**
     * Listener to long click on assets, calling parent activity for action
     */
    public interface OnFavouriteLongClickListener {
        void onFavouriteLongClick(String asset, String favouriteTitle);
    }
}
