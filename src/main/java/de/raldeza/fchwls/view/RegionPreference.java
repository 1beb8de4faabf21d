/*
 * Offers region names from the data manager as a list preference and, when its dialog closes with
 * a value different from the one it opened with, warns about a new download. onClick records the
 * value as the dialog opens, onDialogClosed compares against it, and either answer in the warning
 * resets the data manager, passing true only for Yes.
 */
package de.raldeza.fchwls.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import de.raldeza.fchwls.data.DataManager;

import java.util.List;

import timber.log.Timber;

public class RegionPreference extends ListPreference {

    private final static String TAG = RegionPreference.class.getSimpleName();

    private String mInitialValue;

    public RegionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // get regions from data manager
        DataManager dataManager = DataManager.getInstance();

        try {
            List<String> regions = dataManager.getRegions();

            if (regions != null) {
                // Each region name serves as both the visible label and the stored value.
                String[] entries = regions.toArray(new String[regions.size()]);
                setEntries(entries);
                setEntryValues(entries);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onClick() {
        super.onClick();

        mInitialValue = getValue();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        Timber.d("initial: " + mInitialValue + " current: " + getValue());

        // TextUtils.equals treats two nulls as equal, so cancelling or picking the same region
        // shows no warning.
        if (!TextUtils.equals(getValue(), mInitialValue)) {
            showDeleteDialog();
        }
    }

    private void showDeleteDialog() {
        final DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                DataManager.getInstance().reset(true);
            }
        };

        final DialogInterface.OnClickListener negativeClick = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                DataManager.getInstance().reset(false);
            }
        };

        new AlertDialog.Builder(getContext())
                .setTitle("Warning")
                .setMessage("Changing the region will trigger a new download, do you want to delete the old assets first?")
                .setPositiveButton("Yes", positiveClick)
                .setNegativeButton("No", negativeClick)
                .create()
                .show();
    }
}
