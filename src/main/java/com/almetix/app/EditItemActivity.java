/*
 * Edits one item's text. The intent carries the text ("post"), the item id ("postId"), its list
 * position and its image address. save() posts the trimmed text to the question or the post edit
 * address. On success the activity returns RESULT_OK with the position, the new text and the
 * unchanged image address, so the caller can update that row. On failure it stays open with a
 * toast.
 */
package com.almetix.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.util.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Edits the text of a post, or of a question when the extra "qna" is set, and returns the list
 * position with the new text and the image address.
 */
public class EditItemActivity extends AppCompatActivity implements ApiUrls {

    EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_item);

        editText = (EditText) findViewById(R.id.edit_text);
        // Prefills the box with the current text.
        editText.setText(getIntent().getStringExtra("post"));
        findViewById(R.id.save_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    void save() {
        final Intent intent = getIntent();
        // Read once, so the request sends the same trimmed text that the result returns.
        final String post = editText.getText().toString().trim();
        String url = intent.getBooleanExtra("qna", false) ? editQuestionItemsUrl : editItemsUrl;
        App.getInstance().addToRequestQueue(new JsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A reply without an error key counts as a failure, the same as one with error
                // true.
                if (!response.optBoolean("error", true)) {
                    Intent result = new Intent();
                    // Passed back unchanged. It is 0 when the caller gave none.
                    result.putExtra("position", intent.getIntExtra("position", 0));
                    result.putExtra("post", post);
                    result.putExtra("imgUrl", intent.getStringExtra("imgUrl"));
                    setResult(RESULT_OK, result);
                    finish();
                } else {
                    Toast.makeText(EditItemActivity.this, R.string.error_data_loading, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(EditItemActivity.this, R.string.error_data_loading, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("apiVersion", App.getInstance().apiVersion);
                params.put("accountId", Long.toString(App.getInstance().accountId));
                params.put("accessToken", App.getInstance().accessToken);
                // 0 when the intent has no "postId".
                params.put("itemId", Long.toString(intent.getLongExtra("postId", 0)));
                params.put("post", post);
                return params;
            }
        });
    }
}
