/*
 * Loads a question and its answers, and lets users post and delete answers. Every server call goes
 * through send, which adds the session fields and the item id and calls the given listener only
 * for replies without an error. The answers list is shared with CommentAdapter, which reports
 * action-icon taps back through onCommentAction. A DeleteDialog then calls onDeleteComment with
 * the same position. Deletion removes the row locally before the server request, and the server's
 * reply to it is ignored.
 */
package com.almetix.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.almetix.app.adapter.CommentAdapter;
import com.almetix.app.api.ApiUrls;
import com.almetix.app.app.App;
import com.almetix.app.chat.CommentItem;
import com.almetix.app.chat.FeedItem;
import com.almetix.app.dialog.DeleteDialog;
import com.almetix.app.util.CommentActionListener;
import com.almetix.app.util.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A question (extra "itemId") with its answers: "Helpful" on each answer, a box to add one, and
 * removal of one's own answers through their action icon.
 */
public class ViewQuestionItemActivity extends AppCompatActivity implements ApiUrls, CommentActionListener, DeleteDialog.DeleteListener {

    long itemId;
    TextView questionText;
    EditText answerText;
    /**
     * Shared with CommentAdapter. Every change made here is followed by notifyDataSetChanged.
     */
    ArrayList<CommentItem> answers = new ArrayList<CommentItem>();
    CommentAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_question_item);

        itemId = getIntent().getLongExtra("itemId", 0);
        questionText = (TextView) findViewById(R.id.question_text);
        answerText = (EditText) findViewById(R.id.answer_text);
        // This activity is passed both as the context and as the CommentActionListener that
        // receives row actions.
        adapter = new CommentAdapter(this, answers, this, true);
        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);

        findViewById(R.id.send_answer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAnswer();
            }
        });

        // The load request adds no fields of its own; send fills the empty map with the session
        // values and itemId.
        send(questionItemUrl, new HashMap<String, String>(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject question = response.optJSONObject("item");
                // Missing "item" or "comments" keys are tolerated. optJSONObject and optJSONArray
                // return null instead of throwing, so the question text stays as it is and no
                // answers are added.
                if (question != null) {
                    questionText.setText(new FeedItem(question).post);
                }
                JSONArray comments = response.optJSONArray("comments");
                for (int i = 0; comments != null && i < comments.length(); i++) {
                    answers.add(new CommentItem(comments.optJSONObject(i)));
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    void sendAnswer() {
        // A signed-out user, with accountId 0, gets a login prompt and nothing is sent.
        if (App.getInstance().accountId == 0) {
            Alerts.showLoginAlert(this, getString(R.string.login_alert_answer_question));
            return;
        }
        String text = answerText.getText().toString().trim();
        // The text is trimmed first, so input made only of spaces also shows the empty-field error
        // on the input box.
        if (text.length() == 0) {
            answerText.setError(getText(R.string.error_field_empty));
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("commentText", text);
        send(newQuestionCommentsUrl, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A reply without a "comment" object adds nothing and keeps the typed text in the
                // box.
                if (response.optJSONObject("comment") != null) {
                    answers.add(new CommentItem(response.optJSONObject("comment")));
                    adapter.notifyDataSetChanged();
                    answerText.setText("");
                }
            }
        });
    }

    /**
     * The action icon of an answer: the author may remove it.
     */
    @Override
    public void onCommentAction(int position) {
        // Only the answer's author gets the delete dialog. Taps on other users' answers do
        // nothing.
        if (answers.get(position).fromUserId == App.getInstance().accountId) {
            DeleteDialog dialog = new DeleteDialog();
            Bundle args = new Bundle();
            // The position travels in the dialog arguments and comes back through onDeleteComment,
            // along with the qna flag set to true.
            args.putInt("position", position);
            args.putBoolean("qna", true);
            dialog.setArguments(args);
            dialog.show(getFragmentManager(), "alert_dialog_comment_delete");
        }
    }

    @Override
    public void onDeleteComment(int position) {
        // The row disappears before the server answers. The removed item still supplies the answer
        // id for the request.
        CommentItem answer = answers.remove(position);
        adapter.notifyDataSetChanged();

        Map<String, String> params = new HashMap<String, String>();
        params.put("commentId", Long.toString(answer.id));
        send(removeQuestionCommentsUrl, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        });
    }

    /**
     * Posts the session, the question id and the given values; a reply with "error" set, or no
     * reply, shows the data loading error.
     */
    void send(String url, final Map<String, String> params, final Response.Listener<JSONObject> listener) {
        App.getInstance().addToRequestQueue(new JsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // optBoolean defaults to true, so a reply with no "error" key counts as a failure
                // and the caller's listener is not called.
                if (!response.optBoolean("error", true)) {
                    listener.onResponse(response);
                } else {
                    Toast.makeText(ViewQuestionItemActivity.this, R.string.error_data_loading, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ViewQuestionItemActivity.this, R.string.error_data_loading, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // These values are written into the caller's map, so any caller keys with these
                // names are replaced.
                params.put("apiVersion", App.getInstance().apiVersion);
                params.put("accountId", Long.toString(App.getInstance().accountId));
                params.put("accessToken", App.getInstance().accessToken);
                params.put("itemId", Long.toString(itemId));
                return params;
            }
        });
    }
}
