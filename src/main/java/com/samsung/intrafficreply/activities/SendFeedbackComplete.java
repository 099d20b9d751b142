/*
 * Shows the feedback confirmation; its Done button and the back key both leave through close,
 * which opens Home and finishes this screen.
 */
package com.samsung.intrafficreply.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.samsung.intrafficreply.R;
import com.samsung.intrafficreply.utils.LocaleUtil;

public class SendFeedbackComplete extends AppCompatActivity {
    private static final String TAG = SendFeedbackComplete.class.getSimpleName();
    Button completeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.send_feedback_complete);

        completeButton = findViewById(R.id.button_done);
        completeButton.setOnClickListener(view -> close());

        super.onCreate(savedInstanceState);

        updateUILanguage();
    }

    void updateUILanguage() {
        TextView title = findViewById(R.id.header);
        TextView body = findViewById(R.id.body);

        title.setText(LocaleUtil.getContext().getString(R.string.feedback_header));
        body.setText(LocaleUtil.getContext().getString(R.string.feedback_body));
        completeButton.setText(LocaleUtil.getContext().getString(R.string.button_done));
    }

    void close() {
        startActivity(new Intent(this, Home.class));
        finish();
    }

    /**
     * Back goes to Home rather than to the previous activity in the stack.
     */
    @Override
    public void onBackPressed() {
        close();
    }

}
