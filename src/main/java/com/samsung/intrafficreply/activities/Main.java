/*
 * Startup activity that initialises the app, opens Onboarding when onboarding is unseen and no
 * mute_audio setting exists, otherwise Home, and then finishes itself.
 */
package com.samsung.intrafficreply.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.samsung.intrafficreply.App;

public class Main extends AppCompatActivity
{
    private static final String TAG = Main.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        App.Companion.init(App.app);

        super.onCreate(savedInstanceState);

        SharedPreferences sp = App.Companion.getApp().getSharedPreferences("settings", Context.MODE_PRIVATE);

        // A stored mute_audio key counts as having finished onboarding.
        Intent intent = (!App.Companion.getApp().getOnboardingSeen() && !sp.contains("mute_audio")) ?
                         new Intent(this, Onboarding.class) :
                         new Intent(this, Home.class);

        // These flags plus finish keep this launcher activity out of the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
        finish();
    }
}
