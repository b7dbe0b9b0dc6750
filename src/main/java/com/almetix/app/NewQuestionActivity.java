/*
 * Posts a new question. postQuestion() checks that the trimmed text is not empty, then sends it to
 * newQuestionItemUrl with the account's credentials. On success the activity finishes with
 * RESULT_OK; otherwise it stays open and shows a toast.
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
 * Asks a question: its text goes to the server, and RESULT_OK tells the question stream to reload.
 * An empty text is refused.
 */
public class NewQuestionActivity extends AppCompatActivity implements ApiUrls {

    EditText questionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_question);

        questionText = (EditText) findViewById(R.id.question_text);
        findViewById(R.id.post_question).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postQuestion();
            }
        });
    }

    void postQuestion() {
        final String post = questionText.getText().toString().trim();
        // Spaces alone count as empty. The error shows on the field and nothing is sent.
        if (post.length() == 0) {
            questionText.setError(getText(R.string.error_field_empty));
            return;
        }

        App.getInstance().addToRequestQueue(new JsonObjectRequest(newQuestionItemUrl, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A reply without an error key counts as failed.
                if (!response.optBoolean("error", true)) {
                    // The result intent is empty; RESULT_OK alone reports success.
                    setResult(RESULT_OK, new Intent());
                    finish();
                } else {
                    Toast.makeText(NewQuestionActivity.this, R.string.error_data_loading, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors and refused posts get the same toast, and the text stays in the
                // box for another try.
                Toast.makeText(NewQuestionActivity.this, R.string.error_data_loading, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("apiVersion", App.getInstance().apiVersion);
                params.put("accountId", Long.toString(App.getInstance().accountId));
                params.put("accessToken", App.getInstance().accessToken);
                // Sends the trimmed text checked above, not the raw field.
                params.put("post", post);
                return params;
            }
        });
    }
}
