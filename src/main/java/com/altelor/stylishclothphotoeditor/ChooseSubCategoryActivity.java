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
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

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

    ArrayList<StickerInfo> frameSets = new ArrayList<>();
    JSONArray frameSetJson = new JSONArray();
    RecyclerView recyclerView;
    ProgressDialog progressDialog;
    int categoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_frames_and_bg);

        categoryId = getIntent().getIntExtra("applist_category_id", ScreenSize.categoryId);
        ((TextView) findViewById(R.id.txtTitle)).setText(ScreenSize.categoryName);
        ((TextView) findViewById(R.id.txtSubtitle)).setText(getResources().getString(R.string.subtitle_trending_category));
        findViewById(R.id.llBack).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.llShowBanner).setVisibility(View.GONE);

        recyclerView = findViewById(R.id.recycler_view_frames);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        if (new NetworkChecker(this).isConnected()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.wait_msg));
            progressDialog.setCancelable(false);
            progressDialog.show();
            fetchFrameSets();
        } else {
            Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    private void fetchFrameSets() {
        StringRequest request = new StringRequest(Request.Method.POST, Global.paletteUrl, response -> {
            dismissProgress();
            try {
                JSONObject result = new JSONObject(response);
                if (result.getInt("success") == 1) {
                    frameSetJson = result.getJSONArray("result");
                    for (int i = 0; i < frameSetJson.length(); i++) {
                        JSONObject set = frameSetJson.getJSONObject(i);
                        StickerInfo info = new StickerInfo();
                        info.setName(set.getString("title"));
                        info.setLabel(set.getString("icon_url"));
                        frameSets.add(info);
                    }
                    recyclerView.setAdapter(new CategoryAdapter(frameSets, this, (int) (ScreenSize.width / 2.3), this));
                } else {
                    Toast.makeText(this, result.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> dismissProgress()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("applist_category_id", String.valueOf(categoryId));
                return params;
            }
        };
        Volley.newRequestQueue(getApplicationContext()).add(request);
    }

    private void dismissProgress() {
        if (!isFinishing() && progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onCategoryClick(int position) {
        try {
            JSONObject set = frameSetJson.getJSONObject(position);
            ScreenSize.packageName = set.getString("package_name");
            ScreenSize.folderName = set.getString("folder_name");
            ScreenSize.title = set.getString("title");
            ScreenSize.totalFrame = set.getString("total_frame");
            startActivity(new Intent(this, FrameChoiceActivity.class));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
