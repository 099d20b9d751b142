/*
 * Uploads the feedback values passed in the intent extras and shows a busy screen with a cancel
 * button while the request runs. The extras are copied into a map, absent ones dropped, and sent
 * through a Retrofit call kept in uploadCall. Success opens SendFeedbackComplete and finishes; an
 * HTTP error or network failure goes back to the form with a toast. Cancelling, by the button or
 * in onDestroy, cancels the call, whose failure callback then goes back only if the activity is
 * still alive.
 */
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
import com.samsung.intrafficreply.constants.FeedbackGoogleForms;
import com.samsung.intrafficreply.network.SendService;
import com.samsung.intrafficreply.utils.LocaleUtil;

import java.util.Collections;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SendFeedbackBusy extends AppCompatActivity {
    private static final String TAG = SendFeedbackBusy.class.getSimpleName();
    Button cancelButton;
    /**
     * Set when the user taps the cancel button.
     */
    boolean cancelled;
    private Call<Void> uploadCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.send_feedback_busy);

        cancelButton = findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(this::OnCancelButtonClick);

        super.onCreate(savedInstanceState);

        updateUILanguage();

        // The upload starts on every onCreate, so a recreated activity sends a new request.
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
        map.put(FeedbackGoogleForms.FIELD_NAME, getIntent().getStringExtra(FeedbackGoogleForms.FIELD_NAME));
        map.put(FeedbackGoogleForms.FIELD_EMAIL, getIntent().getStringExtra(FeedbackGoogleForms.FIELD_EMAIL));
        map.put(FeedbackGoogleForms.FIELD_FEEDBACK, getIntent().getStringExtra(FeedbackGoogleForms.FIELD_FEEDBACK));
        map.put(FeedbackGoogleForms.FIELD_DEVICE, getIntent().getStringExtra(FeedbackGoogleForms.FIELD_DEVICE));
        map.put(FeedbackGoogleForms.FIELD_DEVICE_OS, getIntent().getStringExtra(FeedbackGoogleForms.FIELD_DEVICE_OS));
        map.put(FeedbackGoogleForms.FIELD_DEVICE_SCREEN_SIZE, getIntent().getStringExtra(FeedbackGoogleForms.FIELD_DEVICE_SCREEN_SIZE));
        map.put(FeedbackGoogleForms.FIELD_DEVICE_METADATA, getIntent().getStringExtra(FeedbackGoogleForms.FIELD_DEVICE_METADATA));
        map.put(FeedbackGoogleForms.FIELD_APP_VERSION, getIntent().getStringExtra(FeedbackGoogleForms.FIELD_APP_VERSION));
        map.put(FeedbackGoogleForms.FIELD_APP_LANGUAGE_DEVICE, getIntent().getStringExtra(FeedbackGoogleForms.FIELD_APP_LANGUAGE_DEVICE));
        map.put(FeedbackGoogleForms.FIELD_APP_LANGUAGE_USER, getIntent().getStringExtra(FeedbackGoogleForms.FIELD_APP_LANGUAGE_USER));
        map.put(FeedbackGoogleForms.FIELD_APP_FIRST_INSTALLED, getIntent().getStringExtra(FeedbackGoogleForms.FIELD_APP_FIRST_INSTALLED));
        map.put(FeedbackGoogleForms.FIELD_APP_SETTINGS, getIntent().getStringExtra(FeedbackGoogleForms.FIELD_APP_SETTINGS));
        // getStringExtra gives null for a missing extra; removing null values sends only the
        // fields that were passed.
        map.values().removeAll(Collections.singleton(null));

        SendService sendService = App.retrofit.create(SendService.class);
        uploadCall = sendService.uploadFeedBack(map);
        uploadCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // isSuccessful covers codes 200 to 299; any other code is treated like a refused
                // form.
                if (response.isSuccessful()) {
                    startActivity(new Intent(SendFeedbackBusy.this, SendFeedbackComplete.class));
                    finish();
                } else {
                    Log.d(TAG, "response " + response.message() + " " + response.code());
                    SendFeedbackBusy.this.onBackPressed();
                    Toast.makeText(SendFeedbackBusy.this, R.string.feedback_error_sending_form, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e(TAG, "response ", t);
                // A cancelled call reports through onFailure; the checks skip going back when the
                // cancel came from onDestroy or a finish already under way.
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

    /**
     * The call is cancelled before going back, so its success callback cannot later open the
     * complete screen.
     */
    void CancelSendValues() {

        if (uploadCall != null)
            uploadCall.cancel();

        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending call so no callback starts activities from a destroyed screen.
        if (uploadCall != null)
            uploadCall.cancel();

        super.onDestroy();
    }
}
