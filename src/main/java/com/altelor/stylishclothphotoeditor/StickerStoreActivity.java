/*
 * Builds a list screen that, when a connection is present, shows a blocking progress dialog and
 * posts the app's package name to the sticker endpoint with Volley. The result array is read into
 * two parallel lists: the raw JSON objects, kept for saving, and StickerInfo items built from each
 * pack's name and icon, which CategoryAdapter shows. Because both lists grow together in the same
 * order, a tapped position picks the raw pack that Global.configManager saves before the screen
 * closes with RESULT_OK.
 */
package com.altelor.stylishclothphotoeditor;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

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
 * Lists the sticker packs offered by the server. A tap saves the pack through ConfigLoader and
 * returns RESULT_OK, so StickerPackChoiceActivity reloads its packs.
 */
public class StickerStoreActivity extends AppCompatActivity implements CategoryAdapter.OnCategoryClickListener {

    Context context;
    RecyclerView packsRecycler;
    /**
     * Raw pack objects, index-aligned with packItems; onCategoryClick reads from this list, not
     * from the adapter's items.
     */
    ArrayList<JSONObject> packs = new ArrayList<>();
    ArrayList<StickerInfo> packItems = new ArrayList<>();
    NetworkChecker networkChecker;
    RequestQueue requestQueue;
    ProgressDialog progressDialog;
    int iconSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_sticker_store);
            context = this;
            networkChecker = new NetworkChecker(this);
            // Icons are a fifth of the screen width, so a screen 1080 pixels wide gives 216.
            iconSize = ScreenSize.width / 5;

            packsRecycler = findViewById(R.id.rvStorePacks);
            packsRecycler.setLayoutManager(new LinearLayoutManager(this));
            // The adapter is attached to the still-empty packItems list and refreshed once the
            // response fills it.
            packsRecycler.setAdapter(new CategoryAdapter(packItems, this, iconSize, this));

            if (networkChecker.isConnected()) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getResources().getString(R.string.wait_msg));
                progressDialog.setIndeterminate(true);
                // The dialog cannot be cancelled, so it stays until a response or an error reaches
                // dismissProgress.
                progressDialog.setCancelable(false);
                progressDialog.show();
                fetchPacks();
            } else {
                Toast.makeText(context, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissProgress() {
        // Skipped once the activity is finishing, so a late response does not touch the dialog of
        // a closing screen.
        if (!isFinishing() && progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void fetchPacks() {
        try {
            StringRequest request = new StringRequest(Request.Method.POST, Global.stickerUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The dialog is closed before parsing, so it goes away even when the
                            // JSON cannot be read.
                            dismissProgress();
                            JsonResponse jsonResponse = new JsonResponse();
                            jsonResponse.setResponse(response);
                            try {
                                JSONObject jsonObj = new JSONObject(jsonResponse.getResponse());
                                // A success of 1 fills the lists, 0 shows the server's msg text,
                                // and any other value does nothing; a missing key throws
                                // JSONException, which is printed.
                                int success = jsonObj.getInt("success");
                                if (success == 1) {
                                    JSONArray result = jsonObj.getJSONArray("result");
                                    for (int i = 0; i < result.length(); i++) {
                                        JSONObject pack = result.getJSONObject(i);
                                        StickerInfo item = new StickerInfo();
                                        item.setName(pack.getString("sticker_pkg_name"));
                                        item.setLabel(pack.getString("sticker_pkg_icon"));
                                        // Both lists are appended in the same step, which keeps
                                        // their indexes aligned; a pack missing either field
                                        // throws before either list gets it.
                                        packs.add(pack);
                                        packItems.add(item);
                                    }
                                    packsRecycler.getAdapter().notifyDataSetChanged();
                                } else if (success == 0) {
                                    Toast.makeText(context, jsonObj.getString("msg"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On an error only the dialog is closed; the list stays empty and no message
                    // is shown.
                    dismissProgress();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("app_package", getPackageName());
                    return params;
                }
            };

            // The queue is created on the first call and reused after that.
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(getApplicationContext());
            }
            requestQueue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCategoryClick(int position) {
        try {
            // If saving throws, the exception is printed and the screen stays open without a
            // result.
            Global.configManager.saveStickerPack(packs.get(position));
            setResult(RESULT_OK);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
