/*
 * Builds a help screen that stacks one WebView per HTML string resource in a scrolling layout,
 * under a collapsing toolbar titled with the help label. onCreate fills helpPages in resource
 * order. The options menu later scrolls to a chosen entry of that array, so onCreate must have run
 * before any menu item is handled.
 */
package com.norritix.serge.ultrasounddetector;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.LinearLayout;

import system.AppUtils;

public class HelpActivity extends AppCompatActivity {
    Resources resources;
    NestedScrollView scrollView;
    /**
     * Indexed like the text_help resources. onOptionsItemSelected reads getTop() from an entry, so
     * every menu position must be below the array length.
     */
    WebView []helpPages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resources = getResources();
        setContentView(R.layout.activity_help_web);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        scrollView = (NestedScrollView) findViewById(R.id.scrollview);

        collapsingToolbar.setTitle(getString(R.string.menu_help));

        LinearLayout helpLayout = (LinearLayout) findViewById(R.id.help_layout);

        // The integer resource sets how many text_help strings exist. With a value of 8, the loop
        // reads text_help0 to text_help7.
        int helpPagesCount = resources.getInteger(R.integer.TEXT_HELP_MAX);
        helpPages = new WebView[helpPagesCount];

        // Each help page is a string resource "text_help<N>"; the last one gets the app info as its argument
        for (int i = 0; i < helpPagesCount; i++) {
            String stringName = "text_help" + String.valueOf(i);
            @SuppressWarnings("ResourceType")
            int textId = resources.getIdentifier(stringName,"string", getPackageName());
            String textAppId = "";
            // Only the last page gets the app info as its format argument. The others get an empty
            // string, which is ignored when the text has no placeholder.
            if (i == helpPagesCount - 1) {
                textAppId = AppUtils.getAppInfo(this);
            }
            String textHtml = getString(textId, textAppId);

            helpPages[i] = new WebView(this);
            helpPages[i].loadData(textHtml, "text/html; charset=UTF-8", null);
            helpLayout.addView(helpPages[i]);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Positions come from integer resources so that menu entries line up with page indices.
        // Any id not listed keeps 0 and scrolls to the first page.
        int position = 0;
        switch (id) {
            case R.id.menu_help0:
                position = 0;
                break;
            case R.id.menu_help1:
                position = getResources().getInteger(R.integer.menu_help_features);
                break;
            case R.id.menu_help2:
                position = getResources().getInteger(R.integer.menu_help_first_start);
                break;
            case R.id.menu_help3:
                position = getResources().getInteger(R.integer.menu_help_detector);
                break;
            case R.id.menu_help4:
                position = getResources().getInteger(R.integer.menu_help_options);
                break;
            case R.id.menu_help5:
                position = getResources().getInteger(R.integer.menu_help_signal);
                break;
            case R.id.menu_help6:
                position = getResources().getInteger(R.integer.menu_help_policy);
                break;
            case R.id.menu_help7:
                // The last entry targets the final page, the one that carries the app info.
                position = getResources().getInteger(R.integer.TEXT_HELP_MAX) - 1;
                break;
        }

        final int pos = position;
        // Posting defers the scroll until the current event is handled. getTop() is the page's
        // offset within helpLayout.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, helpPages[pos].getTop());
            }
        });

        // The base class still receives every item, so the up arrow enabled in onCreate is handled
        // there after the scroll is queued.
        return super.onOptionsItemSelected(item);
    }
}
