/*
 * Shows the privacy screen with a do-not-track checkbox. The flag starts from Default's
 * DO_NOT_TRACK and is replaced by the value saved under "do_not_track" in the "privacy"
 * preferences. Every checkbox click writes it back, stopping or starting analytics to match. Texts
 * come from LocaleUtil's context, and the body is rendered from HTML so its links can be tapped.
 */
package com.samsung.intrafficreply.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.samsung.intrafficreply.App;
import com.samsung.intrafficreply.R;
import com.samsung.intrafficreply.constants.Default;
import com.samsung.intrafficreply.utils.AnalyticsUtil;
import com.samsung.intrafficreply.utils.LocaleUtil;

public class Privacy extends AbstractBackNavigation
{
	private static final String TAG = Privacy.class.getSimpleName();

	// Layout elements

	CheckBox doNotTrackCheckBox;

	// Privacy

	boolean doNotTrack = Default.INSTANCE.getDO_NOT_TRACK();

	//region Activity Lifecycle

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set layout resource

		setContentView(R.layout.privacy);

		// RestorePreferences must run before SetupUI, which sets the checkbox from doNotTrack.
		super.onCreate(savedInstanceState);

		// Restore preferences

		RestorePreferences();

		// Setup UI

		SetupUI();

		// Restore UI language

		RestoreLanguage();

		// Log to analytics

		AnalyticsUtil.ScreenOpenEvent("privacy");
	}

	//endregion

	//region Setup UI

	void SetupUI()
	{
		// Set checkbox

		doNotTrackCheckBox = findViewById(R.id.checkbox_do_not_track);
		doNotTrackCheckBox.setChecked(doNotTrack);

		// Set checkbox events

		doNotTrackCheckBox.setOnClickListener(this::OnCheckboxChange);
	}

	@Override
	protected void updateUILanguage()
	{
		super.updateUILanguage();

		TextView header             = findViewById(R.id.header);
		TextView body               = findViewById(R.id.body);
		CheckBox checkboxDoNotTrack = findViewById(R.id.checkbox_do_not_track);

		toolbar.setTitle(LocaleUtil.getContext().getString(R.string.section_privacy));

		header.setText (LocaleUtil.getContext().getString(R.string.privacy_header));
		body.setText   (LocaleUtil.getContext().getString(R.string.privacy_body));
		checkboxDoNotTrack.setText(LocaleUtil.getContext().getString(R.string.privacy_optout));

		// Add link to body text

		body.setText(HtmlCompat.fromHtml(body.getText().toString(), HtmlCompat.FROM_HTML_MODE_LEGACY, null, null));

		// Makes the links parsed from the HTML above respond to taps.
		body.setMovementMethod(LinkMovementMethod.getInstance());
	}

	//endregion

	//region UI events

	void OnCheckboxChange(View v)
	{
		switch (v.getId())
		{
			case R.id.checkbox_do_not_track:
			{
				doNotTrack = doNotTrackCheckBox.isChecked();

				// Analytics stops before the flag is saved and restarts only after it is saved, so
				// the stored value is already current when tracking resumes.
				if (doNotTrack) AnalyticsUtil.Stop();

				StorePreferences();

				if (!doNotTrack) AnalyticsUtil.Start();

				break;
			}
		}
	}

	//endregion

	//region Preferences

	void StorePreferences()
	{
		SharedPreferences          sharedPreferences          = App.Companion.getApp().getSharedPreferences("privacy", Context.MODE_PRIVATE);
		SharedPreferences.Editor   sharedPreferencesEditor    = sharedPreferences.edit();

		sharedPreferencesEditor.putBoolean("do_not_track", doNotTrack);
		// commit writes synchronously; its boolean result is not checked.
		sharedPreferencesEditor.commit();
	}

	void RestorePreferences()
	{
		SharedPreferences sharedPreferences = App.Companion.getApp().getSharedPreferences("privacy", Context.MODE_PRIVATE);

		// The field's current value is the fallback, so the Default value holds until a choice has
		// been saved.
		doNotTrack = sharedPreferences.getBoolean("do_not_track", doNotTrack);
	}

	//endregion
}
