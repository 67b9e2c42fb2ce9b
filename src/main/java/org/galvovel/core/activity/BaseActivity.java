package org.galvovel.core.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The app's activity base, on the support library's activity.
 */
public class BaseActivity extends AppCompatActivity {
}
