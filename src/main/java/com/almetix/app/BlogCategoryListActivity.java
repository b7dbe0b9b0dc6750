package com.almetix.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Hosts BlogCategoryFragment, which reads the extras catId and catName from this activity's intent
 * and sets the title; the up button finishes.
 */
public class BlogCategoryListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blog_category_list);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Up is on, and onSupportNavigateUp below handles it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment retains itself, so a recreated activity gets it back from the manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container_body, new BlogCategoryFragment()).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing returns to whichever screen started this one, not to a fixed parent screen.
        finish();
        return true;
    }
}
