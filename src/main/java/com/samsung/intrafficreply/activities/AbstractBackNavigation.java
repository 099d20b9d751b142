package com.samsung.intrafficreply.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.samsung.intrafficreply.App;
import com.samsung.intrafficreply.R;

import java.util.Locale;

/**
 * Base of the screens with a toolbar whose back arrow closes the screen. Subclasses set their
 * layout, which holds the toolbar, before calling super.onCreate.
 */
public abstract class AbstractBackNavigation extends AppCompatActivity
{
	/**
	 * Null until onCreate has run.
	 */
	protected Toolbar toolbar;

	/**
	 * Null when no language was ever stored; updateLocale then keeps the current locale.
	 */
	protected String selectedLanguage;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The subclass's layout must hold R.id.toolbar. Without it, getSupportActionBar below
		// returns null and the next line throws.
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(v -> finish());
	}

	/**
	 * The framework sets the activity's label as the toolbar title after onCreate; the texts,
	 * title included, are set again in the chosen language.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		updateUILanguage();
	}

	/**
	 * Reads the stored language, applies it and refreshes the texts.
	 */
	protected void RestoreLanguage()
	{
		// Null when the user never picked a language.
		selectedLanguage = App.Companion.getApp().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("language", null);

		updateLocale(selectedLanguage);
	}

	/**
	 * A value like "nl-BE" becomes Locale("nl", "BE"); null keeps the current locale.
	 */
	protected void updateLocale(String newLocale)
	{
		if (newLocale != null)
		{
			// "nl-BE" splits to ["nl", "BE"]. For a value with more parts, such as "a-b-c", only
			// the first two are used.
			String[] langParts = newLocale.split("-");

			Locale.setDefault(langParts.length > 1 ? new Locale(langParts[0], langParts[1]) : new Locale(newLocale));
		}

		// Runs for null too, so the texts are always refreshed.
		updateUILanguage();
	}

	/**
	 * Sets the screen's texts through LocaleUtil; subclasses add their own.
	 */
	protected void updateUILanguage()
	{
	}
}
