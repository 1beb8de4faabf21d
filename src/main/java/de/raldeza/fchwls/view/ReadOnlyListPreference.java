/*
 * Shows a set of strings as a plain list inside a preference dialog. The adapter lives as long as
 * the preference, so entries set at any time appear whenever the dialog view is bound.
 */
package de.raldeza.fchwls.view;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.raldeza.fchwls.R;

import java.util.Set;

public class ReadOnlyListPreference extends DialogPreference {

    private ListView mList = null;
    private ArrayAdapter<String> mAdapter = null;

    public ReadOnlyListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.read_only_list_preference);

        mAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
    }

    @Override
    protected void onBindDialogView(View view) {
        mList = view.findViewById(android.R.id.list);

        mList.setAdapter(mAdapter);

        super.onBindDialogView(view);
    }

    /**
     * Replaces all rows; their order follows the set's iteration order.
     */
    public void setEntries(Set<String> entries) {
        mAdapter.clear();
        mAdapter.addAll(entries);
    }
}
