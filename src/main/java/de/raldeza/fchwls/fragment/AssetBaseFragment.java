/*
 * Base class for fragments that show a list of article names. It requires the host activity to
 * handle article clicks, fetches the DataManager and FavouriteManager singletons, and binds one
 * ArticleListAdapter to a list or grid view chosen from a preference. Subclasses supply the
 * content in displayInitial, which runs at the end of onCreateView once the adapter and the view
 * exist, and they handle long clicks themselves. equalsFragment, getType and getArg let callers
 * tell instances apart by kind and argument.
 */
package de.raldeza.fchwls.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import de.raldeza.fchwls.ArticleListAdapter;
import de.raldeza.fchwls.R;
import de.raldeza.fchwls.bitmap.ImageCache;
import de.raldeza.fchwls.data.DataManager;
import de.raldeza.fchwls.data.FavouriteManager;
import de.raldeza.fchwls.util.PrefUtil;

import timber.log.Timber;

public abstract class AssetBaseFragment extends Fragment implements
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    private static final String IMAGE_CACHE_DIR = "thumbs";

    /**
     * Host activity; set in onAttach and cleared in onDetach, so clicks arriving after detach are
     * dropped.
     */
    private OnArticleClickListener mListener;

    protected ArticleListAdapter mAdapter;

    protected AbsListView mList;

    protected DataManager mDataManager;
    protected FavouriteManager mFavouriteManager;

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            // A host that lacks the interface fails here with a clear message at attach time,
            // rather than on the first click.
            mListener = (OnArticleClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnArticleClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDataManager = DataManager.getInstance();
        mFavouriteManager = FavouriteManager.getInstance(getActivity());

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.25f);
        // The adapter is created before onCreateView, so the view can be bound to it and
        // displayInitial can fill it.
        mAdapter = new ArticleListAdapter(getActivity());
    }

    @Override
    @NonNull
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutRes = R.layout.fragment_article_list;

        // The preference chooses between the list and grid layouts; both must hold an AbsListView
        // with the id list.
        if (PrefUtil.isArticleLayoutGrid(getActivity())) {
            layoutRes = R.layout.fragment_article_grid;
        }

        View rootView = inflater.inflate(layoutRes, container, false);
        mList = rootView.findViewById(R.id.list);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
        mList.setOnItemLongClickListener(this);

        // Called last, so subclasses can rely on mList and mAdapter being set.
        displayInitial();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows each time the fragment comes back to the foreground.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String article = mAdapter.getItem(position);
        Timber.d("clicked on %1$s, listener %2$s", article, mListener);
        // Null after onDetach, so late clicks are ignored.
        if (null != mListener) {
            mListener.onArticleClick(article);
        }
    }

    /**
     * @return true if the event was consumed, false otherwise
     */
    public boolean onBackPressed() {
        // The base never consumes a back press; subclasses may override this.
        return false;
    }

    protected abstract void displayInitial();

    /**
     * just to have something to compare
     *
     * @param fragment fragment other
     * @return true if the other fragment's arg equals this arg.
     */
    public abstract boolean equalsFragment(Fragment fragment);

    /**
     * @return Returns the simple type name (helps to know the type)
     */
    public abstract String getType();

    /**
     * @return the argument of this fragment
     */
    public abstract String getArg();

    @Override
    public abstract boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id);

    /**
     * Listener to click on assets, calling parent activity for action
     */
    public interface OnArticleClickListener {
        void onArticleClick(String article);
    }
}
