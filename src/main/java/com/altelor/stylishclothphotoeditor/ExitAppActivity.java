/*
 * Serves as an exit screen whose result tells the caller what the user chose. The back key and the
 * toolbar's navigation arrow both return RESULT_OK with extra "code" = "12", and the exit menu
 * item returns "11". When a network connection is found, onCreate fills the shared
 * Global.placementList and shows it in a three-column grid. A separate button opens a store
 * developer page.
 */
package com.altelor.stylishclothphotoeditor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.image.AppItem;
import app.image.NetworkChecker;

import java.util.ArrayList;

public class ExitAppActivity extends AppCompatActivity {

    Toolbar toolbar;
    NetworkChecker networkChecker;

    /**
     * Item width is the stored screen width divided by 3.5, so a width of 1080 gives 308 after
     * truncation. Any exception is printed and swallowed, which leaves the grid empty rather than
     * closing the screen.
     */
    public void loadOurApps() {
        try {
            gridItemWidth = (int) (ScreenSize.width / 3.5);
            appRecyclerView = findViewById(R.id.recycler_view_our_apps);
            appRecyclerView.setHasFixedSize(true);
            appRecyclerView.setItemAnimator(new DefaultItemAnimator());
            GridLayoutManager dataLayoutManager = new GridLayoutManager(getApplicationContext(), 3);
            appRecyclerView.setLayoutManager(dataLayoutManager);
            appAdapter = new OurAppsAdapter(Global.placementList, ExitAppActivity.this, gridItemWidth);
            appRecyclerView.setAdapter(appAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does the same as the toolbar navigation handler. It finishes before overriding the
     * transition so that the fade applies to this exit, and any failure there is sent to
     * Crashlytics.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        i.putExtra("code", "12");
        setResult(Activity.RESULT_OK, i);
        finish();
        try {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private RecyclerView.Adapter appAdapter;
    private RecyclerView appRecyclerView;
    int gridItemWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exit_app);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The navigation arrow returns code "12", the same as the back key, so the caller cannot
        // tell the two apart.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.putExtra("code", "12");
                setResult(Activity.RESULT_OK, i);
                finish();
                try {
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        networkChecker = new NetworkChecker(this);
        // The placement list is only touched when a network connection is found; offline, the grid
        // is never loaded.
        if (networkChecker.isConnected()) {
            // A null list becomes an empty list, so the size check below can run, and an empty
            // list is then refilled from the config manager.
            if (Global.placementList == null)
                Global.placementList = new ArrayList<AppItem>();
            if (Global.placementList != null) {
                if (Global.placementList.size() <= 0)
                    Global.placementList = Global.configManager.getAppList();
            }
            // Checked again because the config manager may hand back null. The grid is only built
            // when the list ends up non-null and non-empty.
            if (Global.placementList != null) {
                if (Global.placementList.size() > 0) {
                    loadOurApps();
                }
            }
        }
        findViewById(R.id.moreapp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The developer id comes from the account_name string resource. The catch
                    // covers cases such as no app being able to handle the view intent.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + getResources().getString(R.string.account_name))));
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.exit_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_exit) {
            Intent i = new Intent();
            // Code "11" marks a real exit, as opposed to "12" for going back, so the caller can
            // branch on it.
            i.putExtra("code", "11");
            setResult(Activity.RESULT_OK, i);
            finish();
            try {
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
