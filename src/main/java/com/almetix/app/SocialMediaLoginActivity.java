package com.almetix.app;

import android.support.v7.app.AppCompatActivity;

public class SocialMediaLoginActivity extends AppCompatActivity {
}
