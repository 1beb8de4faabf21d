/*
 * Builds a scroll view around a text view in code and shows the saved about page rendered from
 * HTML, or the about_missing string when DataManager reports none.
 */
package de.raldeza.fchwls.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.ScrollView;
import android.widget.TextView;

import de.raldeza.fchwls.R;
import de.raldeza.fchwls.data.DataManager;

/**
 * Shows the about page that WorkerService downloaded.
 */
public class InfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DataManager dataManager = DataManager.getInstance();
        TextView text = new TextView(this);
        // hasAbout guards loadAbout, so loadAbout is only called when a page was saved.
        if (dataManager.hasAbout()) {
            text.setText(Html.fromHtml(dataManager.loadAbout()));
        } else {
            text.setText(R.string.about_missing);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
