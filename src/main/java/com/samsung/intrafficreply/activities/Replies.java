/*
 * Lets the user pick a reply category (fun, generic or own) and, for own, type a custom reply.
 * Both values are kept in the "settings" preferences under "reply_type" and "own_reply" and saved
 * on every change. A change of category also clears the "replies_stack" preferences and calls
 * RepliesUtil.refreshReplies. The chosen category is logged to analytics each time the screen
 * stops.
 */
package com.samsung.intrafficreply.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.samsung.intrafficreply.App;
import com.samsung.intrafficreply.R;
import com.samsung.intrafficreply.utils.AnalyticsUtil;
import com.samsung.intrafficreply.utils.LocaleUtil;
import com.samsung.intrafficreply.utils.RepliesUtil;

public class Replies extends AbstractBackNavigation
{
	private static final String TAG = Replies.class.getSimpleName();

	// Layout elements

	RadioGroup       radioGroup;

	TextInputEditText ownReplyInput;
	TextInputLayout   ownReplyInputLayout;
	Button            viewReplyButton;

	// Selected reply category

	String selectedReply = "";

	// Custom reply

	String ownReply = "";

	//region Activity Lifecycle

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set layout resource

		setContentView(R.layout.replies);

		// restoreSettings runs first, and setupPreviewUI and setupOwnReplyUI run before
		// setupRadioUI, because checking a radio button calls showOwnReply or hideOwnReply, which
		// use the views those two methods find.
		super.onCreate(savedInstanceState);

		// Restore preferences

		restoreSettings();

		// Setup UI

		setupPreviewUI();
		setupOwnReplyUI();
		setupRadioUI();

		// Restore UI language

		RestoreLanguage();

		// Log to analytics

		AnalyticsUtil.ScreenOpenEvent("replies");
	}

	@Override
	protected void onStop()
	{
		// Log to analytics

		writeAnalytics();

		super.onStop();
	}

	//endregion

	//region Setup Preview UI

	void setupPreviewUI()
	{
		// Each setup method returns early once its view is found, so a second call does not add a
		// second listener.
		if (viewReplyButton != null) return;

		viewReplyButton = findViewById(R.id.button_view_reply);

		viewReplyButton.setOnClickListener((View v) -> startActivity(new Intent(this, RepliesPreview.class)));
	}

	//endregion

	//region Setup Own Reply UI

	void setupOwnReplyUI()
	{
		if (ownReplyInputLayout != null) return;

		ownReplyInputLayout = findViewById(R.id.input_own_reply_layout);
		ownReplyInput       = findViewById(R.id.input_own_reply);

		ownReplyInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Saves on every keystroke; the setText in showOwnReply also arrives here and
				// stores the same text.
				ownReply = s.toString(); storeSettings();
			}
		});
	}

	//endregion

	//region Setup Radio UI

	void setupRadioUI()
	{
		if (radioGroup != null) return;

		radioGroup = findViewById(R.id.setting_reply_types);

		// Every change of category is saved and clears the "replies_stack" preferences, so
		// RepliesUtil.refreshReplies starts again from the new category. Checking the category
		// already chosen, as opening the screen does, keeps the stack.
		radioGroup.setOnCheckedChangeListener((RadioGroup rg, int checkedId) -> {
			String previousReply = selectedReply;

			switch (checkedId)
			{
				case R.id.setting_reply_fun:
				{
					selectedReply = "fun"; hideOwnReply(); break;
				}
				case R.id.setting_reply_generic:
				{
					selectedReply = "generic"; hideOwnReply(); break;
				}
				case R.id.setting_reply_own:
				{
					selectedReply = "own"; showOwnReply(); break;
				}
			}

			// Saved before the early return, so the choice is stored even when it has not changed.
			storeSettings();

			if (selectedReply.equals(previousReply)) return;

			SharedPreferences        preferences       = App.Companion.getApp().getSharedPreferences("replies_stack", Context.MODE_PRIVATE);
			SharedPreferences.Editor preferencesEditor = preferences.edit();

			preferencesEditor.clear();
			preferencesEditor.commit();

			RepliesUtil.refreshReplies();
		});

		// The listener is registered first, so check runs it whenever it changes the checked
		// button. Example: with nothing saved, selectedReply is "", generic gets checked, and the
		// listener sets "generic", saves it and, because "" differs, clears the stack.
		if (selectedReply.equals(""))
		{
			radioGroup.check(R.id.setting_reply_generic);
		}
		else
		{
			switch (selectedReply)
			{
				case "fun":
				{
					radioGroup.check(R.id.setting_reply_fun);

					// Called here as well so the visibility is right even when check leaves the
					// button unchanged and fires no listener.
					hideOwnReply();

					break;
				}
				case "generic":
				{
					radioGroup.check(R.id.setting_reply_generic);

					hideOwnReply();

					break;
				}
				case "own":
				{
					radioGroup.check(R.id.setting_reply_own);

					showOwnReply();

					break;
				}
				default:
				{
					radioGroup.check(R.id.setting_reply_generic);

					// An unrecognised saved value shows the generic button and leaves
					// selectedReply null, which writeAnalytics skips.
					selectedReply = null;

					break;
				}
			}
		}
	}

	void showOwnReply()
	{
		// Restores the saved text; this also triggers the text watcher, which stores the same
		// value.
		ownReplyInput.setText(ownReply);

		ownReplyInputLayout.setVisibility(View.VISIBLE);
		viewReplyButton    .setVisibility(View.GONE   );
	}

	void hideOwnReply()
	{
		// The keyboard is hidden through the focused view's window token, so this applies only
		// while something has focus.
		if  (getCurrentFocus() != null)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

			if (imm != null)
			{
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		}

		ownReplyInputLayout.setVisibility(View.GONE);
		viewReplyButton    .setVisibility(View.VISIBLE);
	}

	//endregion

	@Override
	protected void updateUILanguage()
	{
		super.updateUILanguage();

		RadioButton optionFun     = radioGroup.findViewById(R.id.setting_reply_fun);
		RadioButton optionGeneric = radioGroup.findViewById(R.id.setting_reply_generic);
		RadioButton optionOwn     = radioGroup.findViewById(R.id.setting_reply_own);

		toolbar.setTitle(LocaleUtil.getContext().getString(R.string.section_replies));

		optionFun.setText(LocaleUtil.getContext().getString(R.string.settings_replies_option_fun));
		optionGeneric.setText(LocaleUtil.getContext().getString(R.string.settings_replies_option_generic));
		optionOwn.setText(LocaleUtil.getContext().getString(R.string.settings_replies_option_my_own));

		ownReplyInputLayout.setHint(LocaleUtil.getContext().getString(R.string.label_own_reply));

		viewReplyButton.setText(LocaleUtil.getContext().getString(R.string.settings_replies_button_view));
	}

	//region Preferences

	void storeSettings()
	{
		SharedPreferences        preferences       = App.Companion.getApp().getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor = preferences.edit();

		// Both values are written together, whichever one changed.
		preferencesEditor.putString("reply_type", selectedReply);
		preferencesEditor.putString("own_reply",  ownReply);

		preferencesEditor.commit();
	}

	void restoreSettings()
	{
		SharedPreferences preferences = App.Companion.getApp().getSharedPreferences("settings", Context.MODE_PRIVATE);

		// The fields' empty-string values are the fallbacks when nothing has been saved yet.
		selectedReply = preferences.getString("reply_type", selectedReply);
		ownReply      = preferences.getString("own_reply", ownReply);
	}

	//endregion

	//region Analytics

	void writeAnalytics()
	{
		if (selectedReply == null) return;

		// Sent on every onStop, whether or not the category changed.
		AnalyticsUtil.SettingChangeEvent("reply_category", selectedReply);
	}

	//endregion
}
