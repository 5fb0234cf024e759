/*
 * Hosts the main screen: four tabs over a pager of settings fragments, the toolbar menu, and the
 * start and stop of HeavyService. onCreate wires the tabs and pager, requests audio and wake-lock
 * permissions, initializes AppUtils and repairs stored preferences. onResume starts the service,
 * and onPause either stops it or restarts it with a background action, depending on the BACKGROUND
 * setting. A local broadcast lets other components close this activity, and its receiver is
 * registered in onCreate and removed in onDestroy.
 */
package com.norritix.serge.ultrasounddetector;

import app.settings.DetectFragment;
import app.settings.SignalFragment;
import app.settings.SignalOptionsFragment;
import app.settings.TransferFragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Map;

import service.HeavyService;

import system.AppUtils;
import system.CViewPager;

@SuppressWarnings("FieldCanBeLocal")
public class MainActivity extends AppCompatActivity {
    /**
     * Closes the activity when a local broadcast with action MainActivity.FINISH_ACTIVITY arrives.
     * The null check covers intents sent without an action.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("MainActivity.FINISH_ACTIVITY")) {
                    finish();
                }
            }
        }
    };

    /**
     * Help opens HelpActivity, about shows formatted app info, and policy shows a fixed text. It
     * returns true for every item, including ids it does not match, so each menu event is reported
     * as consumed.
     */
    private boolean handleMenuItem(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_help) {
            Intent intent = new Intent(MainActivity.this, HelpActivity.class);
            startActivity(intent);
        } else if (id == R.id.menu_about) {
            AppUtils.showFormattedInfo(MainActivity.this, R.string.help_info_about,
                        AppUtils.getAppInfo(this));
        } else if (id == R.id.menu_policy) {
            AppUtils.showInfo(MainActivity.this, R.string.help_info_policy);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("MainActivity.FINISH_ACTIVITY"));

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Set up the ViewPager with the sections adapter.
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.menu_detect)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.menu_options)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.menu_signal)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.menu_transfer)));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // The adapter's page count comes from the tab count, which keeps the four tabs and the
        // four cases in getItem in step. Adding a tab needs a matching case there.
        final  SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());

        final CViewPager viewPager = (CViewPager) findViewById(R.id.viewpager);
        // The pager's own scrolling is switched off here. The tab listener below moves the pager,
        // and the page-change listener keeps the tab indicator in sync.
        viewPager.setPageScrolling(false);
        viewPager.setAdapter(mSectionsPagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        viewPager.setCurrentItem(0);

        // Pairs the key ULTRASOUND_DETECTOR with the localized app name; the two arrays match by
        // index.
        AppUtils.registerNames(this, new String[] {"ULTRASOUND_DETECTOR"},
                     new String[] {getResources().getString(R.string.app_name)});
        // Request code 1 comes back in onRequestPermissionsResult, which passes the result to
        // AppUtils.
        AppUtils.requestPermissions(MainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WAKE_LOCK}, 1);

        AppUtils.initialize(this);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Older versions may have stored VIBRATION with another type; reset it to an int
        for (Map.Entry<String, ?> entry : settings.getAll().entrySet()) {
            if (entry.getKey().equals("VIBRATION")) {
                // SharedPreferences.getInt throws ClassCastException when the stored value has
                // another type. A VIBRATION saved as, for example, a String is therefore
                // overwritten with int 0.
                if (!entry.getValue().getClass().equals(Integer.class)) {
                    AppUtils.saveInt(this, "VIBRATION", 0);
                }
            }
        }

        // One-time upgrade: shift a stored sensitivity by one
        if (settings.getInt("UPGRADE", 0) == 0) {
            // UPGRADE is set to 1 first, so this block runs only once for a given set of
            // preferences. A stored SENSITIVITY of 3 becomes 4, and a missing one stays absent.
            AppUtils.saveInt(this, "UPGRADE", 1);
            if (settings.contains("SENSITIVITY")) {
                AppUtils.saveInt(this, "SENSITIVITY", settings.getInt("SENSITIVITY", 0) + 1);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        Log.i("MAIN_ACTIVITY", "onDestroy");
        super.onDestroy();
        // Pairs with the registration in onCreate. After destruction, a finish broadcast no longer
        // reaches this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuItem(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.i("MAIN_ACTIVITY", "onPause");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // A BACKGROUND of 0, which is also the default when unset, stops the service when the
        // activity pauses. Any other value starts the service with
        // ACTION_RESTART_TIMER_BACKGROUND.
        int background = settings.getInt("BACKGROUND", 0);
        if (background == 0) {
            Intent serviceIntent = new Intent(this, HeavyService.class);
            stopService(serviceIntent);
        } else {
            Intent serviceIntent = new Intent(this, HeavyService.class)
                    .setAction("ACTION_RESTART_TIMER_BACKGROUND");
            startService(serviceIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppUtils.onPermissionsResult(MainActivity.this, requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts the service without an action each time the activity comes back to the
        // foreground, undoing a stop from onPause.
        Intent serviceIntent = new Intent(this, HeavyService.class);
        startService(serviceIntent);
    }

    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        int pageCount;

        SectionsPagerAdapter(FragmentManager fm, int pageCount) {
            super(fm);
            this.pageCount = pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 to 3 leave the fragment null; getCount keeps the pager within
            // the tab count.
            Fragment fragment = null;

            Log.i("MAIN_ACTIVITY", "Fragment getItem " + String.valueOf(position));
            switch (position) {
                case 0:
                    fragment = new DetectFragment();
                    break;
                case 1:
                    fragment = new SignalOptionsFragment();
                    break;
                case 2:
                    fragment = new SignalFragment();
                    break;
                case 3:
                    fragment = new TransferFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }
}
