/*
 * Shows the frame sets of one category in a two-column grid and opens FrameChoiceActivity for a
 * tapped set. onCreate reads the category id, checks the network, shows a blocking progress dialog
 * and calls fetchFrameSets. That method POSTs the id with Volley and, on success, fills the
 * display list and the raw JSON array in the same order before attaching the adapter. A tap uses
 * its position to read the raw JSON object and copies its fields into ScreenSize statics before
 * starting the next screen.
 */
package com.altelor.stylishclothphotoeditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.image.JsonResponse;
import app.image.NetworkChecker;
import app.image.StickerInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the frame sets of the category passed as applist_category_id and opens
 * FrameChoiceActivity for the tapped one, passing the set through ScreenSize.
 */
public class ChooseSubCategoryActivity extends Activity implements CategoryAdapter.OnCategoryClickListener {

    /**
     * Index i here and in frameSetJson describe the same set, which is what lets onCategoryClick
     * use the adapter position directly.
     */
    ArrayList<StickerInfo> frameSets = new ArrayList<>();
    JSONArray frameSetJson = new JSONArray();
    RecyclerView recyclerView;
    ProgressDialog progressDialog;
    RequestQueue requestQueue;
    int categoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_frames_and_bg);

        // Falls back to ScreenSize.categoryId when the intent carries no applist_category_id
        // extra.
        categoryId = getIntent().getIntExtra("applist_category_id", ScreenSize.categoryId);
        ((TextView) findViewById(R.id.txtTitle)).setText(ScreenSize.categoryName);
        ((TextView) findViewById(R.id.txtSubtitle)).setText(getResources().getString(R.string.subtitle_trending_category));
        findViewById(R.id.llBack).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.llShowBanner).setVisibility(View.GONE);

        recyclerView = findViewById(R.id.recycler_view_frames);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        // Offline, no request is sent and no dialog is shown, so the grid stays empty.
        if (new NetworkChecker(this).isConnected()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.wait_msg));
            // Not cancelable, so only dismissProgress closes it, on either a response or an error.
            progressDialog.setCancelable(false);
            progressDialog.show();
            fetchFrameSets();
        } else {
            Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    private void fetchFrameSets() {
        try {
            StringRequest request = new StringRequest(Request.Method.POST, Global.subCategoryUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Closed before parsing, so the dialog goes away even when the body is
                            // not valid JSON.
                            dismissProgress();
                            JsonResponse jsonResponse = new JsonResponse();
                            jsonResponse.setResponse(response);
                            try {
                                JSONObject result = new JSONObject(jsonResponse.getResponse());
                                // Any success value other than 1 shows the server's msg; a missing
                                // success or msg key throws JSONException and shows nothing.
                                if (result.getInt("success") == 1) {
                                    frameSetJson = result.getJSONArray("result");
                                    for (int i = 0; i < frameSetJson.length(); i++) {
                                        JSONObject set = frameSetJson.getJSONObject(i);
                                        StickerInfo info = new StickerInfo();
                                        info.setName(set.getString("title"));
                                        info.setLabel(set.getString("icon_url"));
                                        frameSets.add(info);
                                    }
                                    // Cell width is the screen width divided by 2.3, e.g. 1080 px
                                    // gives (int) 469.56 = 469, and the activity itself is the tap
                                    // listener.
                                    recyclerView.setAdapter(new CategoryAdapter(frameSets, ChooseSubCategoryActivity.this,
                                            (int) (ScreenSize.width / 2.3), ChooseSubCategoryActivity.this));
                                } else {
                                    Toast.makeText(ChooseSubCategoryActivity.this, result.getString("msg"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or server error only closes the dialog, leaving the grid empty.
                    dismissProgress();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("applist_category_id", String.valueOf(categoryId));
                    return params;
                }
            };

            // Created once and reused if fetchFrameSets runs again.
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(getApplicationContext());
            }
            requestQueue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
            // Besides the log, failures building or queuing the request are reported to
            // Crashlytics.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void dismissProgress() {
        // Skipped while the activity is finishing, when the dialog's window may already be gone.
        if (!isFinishing() && progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onCategoryClick(int position) {
        try {
            // Positions match the adapter's list because both lists were built from this array in
            // one loop.
            JSONObject set = frameSetJson.getJSONObject(position);
            ScreenSize.packageName = set.getString("package_name");
            ScreenSize.folderName = set.getString("folder_name");
            ScreenSize.title = set.getString("title");
            // total_frame is read and stored as a string, not a number.
            ScreenSize.totalFrame = set.getString("total_frame");
            startActivity(new Intent(this, FrameChoiceActivity.class));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
