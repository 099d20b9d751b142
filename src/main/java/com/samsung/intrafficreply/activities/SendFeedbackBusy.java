package com.samsung.intrafficreply.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.samsung.intrafficreply.App;
import com.samsung.intrafficreply.R;
import com.samsung.intrafficreply.network.SendService;
import com.samsung.intrafficreply.utils.LocaleUtil;

import java.util.Collections;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows a busy screen while the feedback upload runs; on success it moves to SendFeedbackComplete,
 * otherwise it goes back.
 */
public class SendFeedbackBusy extends AppCompatActivity {
    private static final String TAG = SendFeedbackBusy.class.getSimpleName();
    Button cancelButton;
    boolean cancelled;
    private Call<Void> uploadCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.send_feedback_busy);

        cancelButton = findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(this::OnCancelButtonClick);

        super.onCreate(savedInstanceState);

        updateUILanguage();

        // The upload starts on every onCreate, so a recreated activity sends the form again.
        SendValuesDelayed();
    }

    void updateUILanguage() {
        cancelButton.setText(LocaleUtil.getContext().getString(R.string.button_cancel));
    }

    void OnCancelButtonClick(View view) {
        cancelled = true;
        CancelSendValues();
    }

    void SendValuesDelayed() {

        HashMap<String, String> map = new HashMap<>();
        map.put("entry.905900224", getIntent().getStringExtra("entry.905900224")); // name
        map.put("entry.943528219", getIntent().getStringExtra("entry.943528219")); // email
        map.put("entry.2121775982", getIntent().getStringExtra("entry.2121775982")); // feedback
        map.put("entry.1366371345", getIntent().getStringExtra("entry.1366371345")); // device
        map.put("entry.160843869", getIntent().getStringExtra("entry.160843869")); // os
        map.put("entry.1458048202", getIntent().getStringExtra("entry.1458048202")); // screen
        map.put("entry.1662115524", getIntent().getStringExtra("entry.1662115524")); // metadata
        map.put("entry.1556124308", getIntent().getStringExtra("entry.1556124308")); // app version
        map.put("entry.478755674", getIntent().getStringExtra("entry.478755674")); // app language
        map.put("entry.687493439", getIntent().getStringExtra("entry.687493439")); // app language (user)
        map.put("entry.510645955", getIntent().getStringExtra("entry.510645955")); // app first installed
        map.put("entry.954641759", getIntent().getStringExtra("entry.954641759")); // app settings
        // Removing nulls through the values view drops those keys from the map, so absent fields
        // are not sent.
        map.values().removeAll(Collections.singleton(null));

        SendService sendService = App.retrofit.create(SendService.class);
        uploadCall = sendService.uploadFeedBack(map);
        uploadCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    startActivity(new Intent(SendFeedbackBusy.this, SendFeedbackComplete.class));
                    finish();
                } else {
                    Log.d(TAG, "response " + response.message() + " " + response.code());
                    // Goes back before showing the toast; the toast uses the activity context,
                    // which stays valid until the activity is destroyed.
                    SendFeedbackBusy.this.onBackPressed();
                    Toast.makeText(SendFeedbackBusy.this, R.string.feedback_error_sending_form, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e(TAG, "response ", t);
                // A cancelled call also ends here; the checks avoid going back twice when cancel
                // came from the button or onDestroy.
                if (call.isCanceled()) {
                    Log.d(TAG, SendFeedbackBusy.this.isFinishing() + " "+  SendFeedbackBusy.this.isDestroyed());
                    if (!SendFeedbackBusy.this.isFinishing() && !SendFeedbackBusy.this.isDestroyed())
                    SendFeedbackBusy.this.onBackPressed();
                } else {
                    // A network error goes back to the form, as a refused form does.
                    SendFeedbackBusy.this.onBackPressed();
                    Toast.makeText(SendFeedbackBusy.this, R.string.feedback_error_sending_form, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    void CancelSendValues() {

        if (uploadCall != null)
            uploadCall.cancel();

        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (uploadCall != null)
            uploadCall.cancel();

        super.onDestroy();
    }
}
