/*
 * Shows the assets of one category from the downloaded payload. newInstance passes the category in
 * the argument bundle, onCreate caches it in mCategory, and displayInitial pulls that category's
 * assets from DataManager's payload into the adapter. Long clicks go to the host activity, which
 * must implement OnAssetLongClickListener.
 */
package de.raldeza.fchwls.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import de.raldeza.fchwls.json.JsonParser;

import java.util.List;

import timber.log.Timber;

public class AssetFragment extends AssetBaseFragment {

    public static final String TYPE = AssetFragment.class.getSimpleName();
    // argument string
    private static final String ARG_CATEGORY = AssetFragment.class.getCanonicalName() + ".category";

    // calling parent activity for action
    private OnAssetLongClickListener mLongClickListener;


    // needed for faster display access and might be reconstructed
    private String mCategory;

    public AssetFragment() {
    }

    /**
     * @param category the initial category
     * @return A new instance of fragment AssetFragment.
     */
    public static AssetFragment newInstance(String category) {
        // Use this factory rather than the constructor, so the category survives recreation
        // through the argument bundle.
        AssetFragment fragment = new AssetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            // Runs after the base class cast, so the host must implement both listener interfaces.
            mLongClickListener = (OnAssetLongClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnAssetLongClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mLongClickListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCategory = getCategory();
        }
    }

    private String getCategory() {
        // Reads the argument bundle while mCategory is unset, for example before onCreate; throws
        // if the fragment was created without arguments.
        return mCategory == null ? getArguments().getString(ARG_CATEGORY) : mCategory;
    }

    @Override
    protected void displayInitial() {
        JsonParser payload = mDataManager.getPayload();
        // Without a loaded payload, the adapter is left untouched.
        if (payload != null && payload.hasPayload()) {
            List<String> assets = payload.getAssets(mCategory);
            Timber.v("assets: " + assets);
            mAdapter.syncAssets(assets);
            mAdapter.notifyDataSetChanged();

        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        String asset = mAdapter.getItem(position);
        mLongClickListener.onAssetLongClick(asset);
        // Returning true consumes the long press, so no normal item click follows.
        return true;
    }

    @Override
    public boolean equalsFragment(Fragment fragment) {
        if (fragment instanceof AssetFragment) {
            AssetFragment other = (AssetFragment) fragment;
            // Compares by category only, so two fragments for the same category count as the same
            // screen.
            return getCategory().equals(other.getCategory());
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
        return getCategory();
    }

    @Override
    public String toString() {
        return "AssetFragment{" +
                "mCategory='" + getCategory() + '\'' +
                '}';
    }

    /**
     * Listener to long click on assets, calling parent activity for action
     */
    public interface OnAssetLongClickListener {
        void onAssetLongClick(String asset);
    }
}
