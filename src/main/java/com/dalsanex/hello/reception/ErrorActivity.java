/*
 * Shows the redirection error as a long toast and finishes within onCreate, so no screen of its
 * own appears; the toast stays up after the activity is gone.
 */
package com.dalsanex.hello.reception;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.dalsanex.hello.R;

/**
 * Opened by RedirectionActivity when a push's target can't be opened: says so, then closes.
 */
public class ErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, R.string.hn_redirection_error, Toast.LENGTH_LONG).show();
        finish();
    }
}
