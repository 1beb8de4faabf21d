/*
 * Lists every asset name from the payload and narrows the list with the adapter's filter to names
 * matching a query, with the match count shown above the list. The query comes from the argument
 * bundle or, after recreation, from saved state. displayInitial loads all names and starts the
 * first filter, and search runs the filter again with a new query. The filter reports through
 * onFilterComplete, which updates the count text. The query and the count text are saved in
 * onSaveInstanceState and restored in onCreate and onCreateView.
 */
package de.raldeza.fchwls.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.raldeza.fchwls.R;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

import timber.log.Timber;

public class SearchAssetFragment extends AssetBaseFragment implements Filter.FilterListener {
    public static final String TYPE = SearchAssetFragment.class.getSimpleName();
    // argument string
    private static final String ARG_QUERY = SearchAssetFragment.class.getCanonicalName() + ".query";
    /**
     * Keys for the saved-state bundle, separate from the argument key.
     */
    private static final String STATE_QUERY = "state_query";
    private static final String STATE_QUANTITY = "state_quantity";

    // assets will be filtered using this expression
    private String mQuery;
    // calling parent activity for action
    private AssetFragment.OnAssetLongClickListener mLongClickListener;

    private TextView mItemCount;

    public SearchAssetFragment() {
    }

    /**
     * @param query the initial query
     * @return A new instance of fragment SearchAssetFragment.
     */
    public static SearchAssetFragment newInstance(String query) {
        SearchAssetFragment fragment = new SearchAssetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_QUERY, query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the arguments, so a query changed through search
        // survives recreation.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(SearchAssetFragment.STATE_QUERY)) {
            mQuery = savedInstanceState.getString(SearchAssetFragment.STATE_QUERY);
            Timber.d("found saved query %1$s", mQuery);
        } else if (getArguments() != null) {
            mQuery = getQuery();
        }
    }

    private String getQuery() {
        // Reads the argument bundle until mQuery is set; throws when no arguments exist.
        return mQuery == null ? getArguments().getString(ARG_QUERY) : mQuery;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            mLongClickListener = (AssetFragment.OnAssetLongClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnAssetLongClickListener");
        }
    }

    @Override
    @NonNull
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The count view is inserted at index 0 above the list and shows zero until the filter
        // reports. It exists before the base class starts the filter in displayInitial, since a
        // filter may report at once.
        mItemCount = (TextView) inflater.inflate(R.layout.item_count, container, false);
        // getQuantityString picks the plural form from the second argument and fills the format
        // with the third.
        mItemCount.setText(getResources().getQuantityString(R.plurals.numberOfAssets, 0, 0));

        // The cast requires both the list and grid layouts to have a LinearLayout root.
        LinearLayout rootView = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
        rootView.addView(mItemCount, 0);

        // A restored count replaces the zero placeholder; a later filter report overwrites it
        // again.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(SearchAssetFragment.STATE_QUANTITY)) {
            CharSequence quantity = savedInstanceState.getCharSequence(SearchAssetFragment.STATE_QUANTITY);
            mItemCount.setText(quantity);
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(SearchAssetFragment.STATE_QUERY, getQuery());
        // Saved as plain text, so it is restored exactly as shown rather than recomputed.
        outState.putCharSequence(SearchAssetFragment.STATE_QUANTITY, mItemCount.getText().toString());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mLongClickListener = null;
    }

    @Override
    protected void displayInitial() {
        Timber.d("display initial query: %1$s", mQuery);
        if (isAdded() && mDataManager.getPayload() != null && mDataManager.getPayload().hasPayload()) {
            mList.setTextFilterEnabled(true);

            Collection<String> assets = new LinkedList<>();
            // Each asset record is a map; only its recordName value is listed, and a record
            // without one throws on toString.
            for (Map map : mDataManager.getPayload().getAllAssets()) {
                assets.add(map.get("recordName").toString());
            }
            // Adds to whatever the adapter already holds; the filter then runs in the background
            // and calls onFilterComplete with the match count.
            mAdapter.addAll(assets);
            mAdapter.getFilter().filter(mQuery, this);

        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        String asset = mAdapter.getItem(position);
        mLongClickListener.onAssetLongClick(asset);
        return true;
    }

    @Override
    public boolean equalsFragment(Fragment fragment) {
        if (fragment instanceof SearchAssetFragment) {
            SearchAssetFragment other = (SearchAssetFragment) fragment;
            // Compares by query text; throws when this fragment's query is null.
            return getQuery().equals(other.getQuery());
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
        return getQuery();
    }

    @Override
    public void onFilterComplete(int count) {
        // The filter reports asynchronously, possibly after the fragment has left its activity,
        // when getResources would throw.
        if (isAdded())
            mItemCount.setText(getResources().getQuantityString(R.plurals.numberOfAssets, count, count));
    }

    @Override
    public String toString() {
        return "SearchAssetFragment{" +
                "mQuery='" + getQuery() + '\'' +
                ", mLongClickListener=" + mLongClickListener +
                ", mItemCount=" + mItemCount +
                '}';
    }

    public void search(String query) {
        Timber.d("search for %1$s, old %2$s", query, mQuery);
        // A blank query only replaces a blank or missing one: with mQuery "abc", search("  ")
        // keeps "abc" and filters with it again, while search("x") switches to "x".
        if (!query.trim().isEmpty() || mQuery == null || mQuery.trim().isEmpty()) {
            mQuery = query;
        }
        // Before a payload is loaded, only the query is stored; displayInitial later filters with
        // it.
        if (isAdded() && mDataManager.getPayload() != null && mDataManager.getPayload().hasPayload()) {
            Timber.d("search for: " + mQuery);
            mAdapter.getFilter().filter(mQuery, this);
        }
    }
}
