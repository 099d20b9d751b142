/*
 * Runs the home screen, which shows whether auto-reply is on, paused or turned off, and lists the
 * setup problems that block it. onCreate writes first-launch defaults, builds the view references,
 * restores state from the "global" preferences and refreshes the screen. It then listens to the
 * "global" and "settings" preference files, so changes to the trip state or the auto-reply flag
 * flow back into the buttons, logo and animation. The user's off and pause toggles go through
 * AutoreplyTurnedOff(boolean) and AutoreplyPaused(boolean), which update the visuals and then send
 * start, pause, resume or complete commands to TripService. A one-shot frame animation is polled
 * by a Timer until its last frame shows, and then a looping animation takes its place.
 */
package com.samsung.intrafficreply.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.percentlayout.widget.PercentRelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.navigation.NavigationView;
import com.samsung.intrafficreply.App;
import com.samsung.intrafficreply.R;
import com.samsung.intrafficreply.constants.Default;
import com.samsung.intrafficreply.receivers.AwarenessFenceReceiver;
import com.samsung.intrafficreply.receivers.BluetoothReceiver;
import com.samsung.intrafficreply.services.TripService;
import com.samsung.intrafficreply.utils.AlertDialogUtil;
import com.samsung.intrafficreply.utils.AnalyticsUtil;
import com.samsung.intrafficreply.utils.ErrorUtil;
import com.samsung.intrafficreply.utils.LocaleUtil;
import com.samsung.intrafficreply.utils.PermissionUtil;
import com.samsung.intrafficreply.utils.RepliesUtil;
import com.samsung.intrafficreply.utils.WifiHelper;
import com.samsung.intrafficreply.views.CheckableImageButton;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;

/**
 * One listener instance serves both preference files. It is registered in onCreate and
 * unregistered in onDestroy, so callbacks only reach a live activity.
 */
public class Home extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

  private static final String TAG = Home.class.getSimpleName();

  /**
   * Overlay backgrounds shown by changing alpha. SetupUI sets both to 0, and UpdateUI or
   * AutoreplyTurnedOff fade them in or out.
   */
  ImageView backgroundHomeOff;
  ImageView backgroundHomeError;

  PercentRelativeLayout layoutStateNormal;
  PercentRelativeLayout layoutStateError;

  LottieAnimationView animatedLogo;
  ImageView animationImage;
  ImageView animationImageLoop;

  /**
   * animation plays once in animationImage. animationLoop, in animationImageLoop, repeats once the
   * first animation has reached its last frame.
   */
  AnimationDrawable animation;
  AnimationDrawable animationLoop;
  Timer animationEndTimer;
  /**
   * Period in milliseconds of the end-of-animation check. It is used as both the first delay and
   * the repeat interval of animationEndTimer.
   */
  private static final int FRAME_TIME = 80;
  /**
   * The last play state that was requested. PlayAnimation(boolean) ignores a request equal to it,
   * which is why onResume resets it to false before asking to play.
   */
  boolean _playAnimation;

  TextView errorBody;

  FrameLayout errorNotificationLayout;
  ImageView errorNotificationStateImage;
  TextView errorNotificationLabel;
  ImageButton errorNotificationInfoButton;

  FrameLayout errorLocationLayout;
  ImageView errorLocationStateImage;
  TextView errorLocationInfoLabel;
  ImageButton errorLocationInfoButton;

  FrameLayout errorApplicationAccessLayout;
  ImageView errorApplicationAccessStateImage;
  TextView errorApplicationAccessLabel;
  ImageButton errorApplicationAccessInfoButton;

  FrameLayout errorBattery;
  ImageView errorBatteryStateImage;
  TextView errorBatteryInfoLabel;
  ImageButton errorBatteryInfoButton;

  CheckableImageButton pauseAutoreplyButton;
  CheckableImageButton stopAutoreplyButton;
  /**
   * Captured once in SetupUI and applied again after each state change, so both buttons keep their
   * original sizing.
   */
  ViewGroup.LayoutParams pauseAutoreplyButtonLayoutParams;
  ViewGroup.LayoutParams stopAutoreplyButtonLayoutParams;

  DrawerLayout drawer;
  NavigationView navView;

  /**
   * Only a starting value: RestoreGlobals overwrites it from "user_autoreply_off". The setter
   * returns early on an equal value, so if the stored value matches, no visuals or trip commands
   * run.
   */
  boolean _autoreplyTurnedOff = Default.INSTANCE.getAUTOREPLY_TURNED_OFF();
  /**
   * The error flags start as true and are recomputed from ErrorUtil by UpdateUI and
   * UpdateLogoState. Of the four, only _errorApplications is also stored in preferences.
   */
  boolean _errorNotifications = true;
  boolean _errorApplications = true;
  boolean _errorLocation = true;
  boolean _errorBattery = true;

  String selectedLanguage;

  @Override protected void onCreate(Bundle savedInstanceState) {
    SharedPreferences globalPreferences = App.Companion.getApp().getSharedPreferences("global", Context.MODE_PRIVATE);
    SharedPreferences settingsPreferences = App.Companion.getApp().getSharedPreferences("settings", Context.MODE_PRIVATE);

    // Must run before anything reads preferences, so the defaults, including a possible "language"
    // value, exist on a first launch.
    CheckFirstLaunch();
    super.onCreate(savedInstanceState);
    // SetupUI must come before RestoreGlobals and UpdateUI, because both of them call setters that
    // dereference the view fields.
    SetupUI();
    RestoreGlobals();
    UpdateUI();

    // This is null when no language was stored, for example when the device language matched no
    // case in CheckFirstLaunch. UpdateLocale then leaves the locale unchanged.
    selectedLanguage = settingsPreferences.getString("language", null);
    UpdateLocale(selectedLanguage);

    RepliesUtil.refreshReplies();

    globalPreferences.registerOnSharedPreferenceChangeListener(this);
    settingsPreferences.registerOnSharedPreferenceChangeListener(this);

    AnalyticsUtil.AppOpenEvent();

    UpdateLogoState();
    TurnLogoOn();

  }

  @Override protected void onResume() {
    Log.i(TAG, "AutoreplyTurnedOff : " + AutoreplyTurnedOff());
    Log.i(TAG, "AutoreplyPaused    : " + AutoreplyPaused());
    super.onResume();
    UpdateUI();
    UpdateLogoState();
    TurnLogoOn();
    // onStop cancelled the end-of-animation timer. Forcing the flag to false lets
    // PlayAnimation(true) pass its equality guard and restart from frame 0 when nothing blocks
    // auto-reply.
    if (!ErrorUtil.INSTANCE.hasErrors(this) && !AutoreplyTurnedOff() && !AutoreplyPaused()) {
      _playAnimation = false;
      PlayAnimation(true);
    }
    // Applies again the pause state derived from the TripService trip state. This syncs the pause
    // button and sends the matching pause or resume command.
    AutoreplyPaused(AutoreplyPaused());
  }

  @Override protected void onPause() {
    super.onPause();
  }

  @Override protected void onRestart() {
    super.onRestart();
    UpdateUI();
  }

  @Override protected void onStop() {
    // Cancels polling so the Timer thread posts no more frame checks while the activity is not
    // visible.
    StopTimer();
    super.onStop();
  }

  @Override protected void onDestroy() {
    AnalyticsUtil.AppCloseEvent();
    StopTimer();

    SharedPreferences globalPreferences = App.Companion.getApp().getSharedPreferences("global", Context.MODE_PRIVATE);
    SharedPreferences settingsPreferences = App.Companion.getApp().getSharedPreferences("settings", Context.MODE_PRIVATE);
    // Both unregister calls match the registrations in onCreate.
    globalPreferences.unregisterOnSharedPreferenceChangeListener(this);
    settingsPreferences.unregisterOnSharedPreferenceChangeListener(this);

    super.onDestroy();
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // With a null bundle the method returns without calling through to the superclass.
    if (savedInstanceState == null) {
      return;
    }

    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Runs once the one-shot animation has shown its last frame. It hides that view and starts the
   * looping animation in its place.
   */
  void PlayAnimationEndLoop() {
    animationImageLoop.setVisibility(View.VISIBLE);
    animationImage.setVisibility(View.GONE);
    animationLoop.start();
  }

  void StartTimer() {
    // Cancels any earlier timer first, so at most one Timer from this activity polls the animation
    // at a time.
    StopTimer();
    animationEndTimer = new Timer();
    animationEndTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        // The check runs on the UI thread, which alone starts and stops the timer.
        runOnUiThread(Home.this::OnTimer);
      }
    }, FRAME_TIME, FRAME_TIME);
  }

  void StopTimer() {
    // Can be called when no timer exists. Clearing the field lets a later StartTimer create a
    // fresh Timer, because a cancelled java.util.Timer cannot be scheduled again.
    if (animationEndTimer != null) {
      animationEndTimer.cancel();
      animationEndTimer = null;
    }
  }

  /**
   * Posted to the UI thread by the Timer thread every FRAME_TIME ms until the one-shot animation
   * shows its last frame.
   */
  void OnTimer() {
    // Compares the drawables by identity against the last frame. With a 12-frame animation, this
    // returns early until the drawable at index 11 is current.
    if (animation.getCurrent() != animation.getFrame(animation.getNumberOfFrames() - 1)) {
      return;
    }

    // Polling stops before the swap, so the loop starts only once.
    StopTimer();
    runOnUiThread(this::PlayAnimationEndLoop);
  }

  boolean PlayAnimation() {
    return _playAnimation;
  }

  /**
   * Switches between playing and stopped. Stopping shows the first frame of the one-shot animation
   * with the loop view hidden. Starting resets both drawables and begins polling for the end of
   * the one-shot.
   */
  void PlayAnimation(boolean play) {
    if (_playAnimation == play) {
      return;
    }
    _playAnimation = play;
    // Any pending end-of-animation check is dropped in both directions, so a stale check cannot
    // start the loop after a stop or restart.
    StopTimer();

    if (play) {
      if (animation != null) {
        animation.stop();
        animationLoop.stop();
        // Resetting both drawables to frame 0 makes a restart begin from the start of the
        // sequence, not from where it stopped.
        animation.selectDrawable(0);
        animationLoop.selectDrawable(0);
      }
      animationImage.setVisibility(View.VISIBLE);
      animationImageLoop.setVisibility(View.GONE);
      animation.start();
      StartTimer();

    } else {
      if (animation == null) {
        return;
      }
      animationImage.setVisibility(View.VISIBLE);
      animationImageLoop.setVisibility(View.GONE);
      animation.stop();
      animationLoop.stop();
      animation.selectDrawable(0);
      animationLoop.selectDrawable(0);

    }

  }


  /**
   * Writes default values once. The presence of "reply_type" in "settings" marks that this already
   * ran, so later launches return at once.
   */
  void CheckFirstLaunch() {
    SharedPreferences settingsPreferences = App.Companion.getApp().getSharedPreferences("settings", Context.MODE_PRIVATE);

    if (settingsPreferences.contains("reply_type")) {
      return;
    }

    SharedPreferences globalPreferences = App.Companion.getApp().getSharedPreferences("global", Context.MODE_PRIVATE);

    SharedPreferences.Editor globalEditor = globalPreferences.edit();
    globalEditor.putBoolean("user_autoreply_off", false);
    globalEditor.putBoolean("error_applications", false);
    globalEditor.putBoolean("error_location", false);
    globalEditor.putBoolean("onboarding_seen", true);
    // commit() writes synchronously, so the values are in place before onCreate reads them.
    globalEditor.commit();

    SharedPreferences.Editor settingsEditor = settingsPreferences.edit();
    settingsEditor.putBoolean("mute_audio", true);
    settingsEditor.putBoolean("show_status", true);
    settingsEditor.putBoolean("play_sounds", true);
    settingsEditor.putBoolean("autoreply", true);
    settingsEditor.putString("reply_type", "fun");
    settingsEditor.putBoolean("do_not_track", false);

    // Maps the stored device language to a supported language. For example, "fr-NL" and "fr-FR"
    // both store "fr-FR". An empty or unmatched value such as "de-DE" stores no "language" key.
    String deviceLanguage = globalPreferences.getString("device_language", "");
    switch (deviceLanguage) {
      case "nl-NL":
        Log.i(TAG, "storing device language as user choice : nl-NL");
        settingsEditor.putString("language", "nl-NL");
        break;

      case "nl-BE":
        Log.i(TAG, "storing device language as user choice : nl-BE");
        settingsEditor.putString("language", "nl-BE");
        break;

      case "fr-NL":
      case "fr-FR":
        Log.i(TAG, "storing device language as user choice : fr-FR");
        settingsEditor.putString("language", "fr-FR");
        break;

      case "fr-BE":
        Log.i(TAG, "storing device language as user choice : fr-BE");
        settingsEditor.putString("language", "fr-BE");
        break;

      default:
        Log.i(TAG, "could not match device and user choice : " + deviceLanguage);
        break;
    }

    settingsEditor.commit();
  }

  @Override public void onBackPressed() {
    // The task moves to the background instead of the activity finishing, so the activity and its
    // preference listener stay alive.
    moveTaskToBack(true);
  }

  /**
   * Builds the view references in three stages. Each stage is guarded by a null check on one of
   * its fields, so a repeated call does not inflate the layout or attach listeners again.
   */
  void SetupUI() {
    if (layoutStateNormal != null) {
      return;
    }

    setContentView(R.layout.home);

    layoutStateNormal = findViewById(R.id.normal_state);

    animatedLogo = findViewById(R.id.logo_animation);
    animatedLogo.setOnClickListener(this::OnAnimatedLogoClick);
    animatedLogo.enableMergePathsForKitKatAndAbove(true);

    animationImage = findViewById(R.id.home_animation);
    animationImageLoop = findViewById(R.id.home_animation_loop);

    // These casts require that both ImageViews in the home layout hold frame animations. Otherwise
    // they throw ClassCastException.
    animation = (AnimationDrawable) animationImage.getDrawable();
    animationLoop = (AnimationDrawable) animationImageLoop.getDrawable();

    // Zero fade durations make frames switch with a hard cut instead of cross-fading.
    animation.setEnterFadeDuration(0);
    animation.setExitFadeDuration(0);
    animationLoop.setEnterFadeDuration(0);
    animationLoop.setExitFadeDuration(0);

    pauseAutoreplyButton = findViewById(R.id.button_pause_autoreply);
    stopAutoreplyButton = findViewById(R.id.button_stop_autoreply);

    pauseAutoreplyButton.setOnClickListener(this::OnButtonClick);
    stopAutoreplyButton.setOnClickListener(this::OnButtonClick);
    pauseAutoreplyButtonLayoutParams = pauseAutoreplyButton.getLayoutParams();
    stopAutoreplyButtonLayoutParams = stopAutoreplyButton.getLayoutParams();

    FrameLayout backgrounds = findViewById(R.id.backgrounds);
    backgroundHomeOff = backgrounds.findViewById(R.id.background_home_off);
    backgroundHomeError = backgrounds.findViewById(R.id.background_home_error);

    // Both overlays start invisible. The refresh decides which one to show.
    backgroundHomeOff.setAlpha(0f);
    backgroundHomeError.setAlpha(0f);

    if (layoutStateError != null) {
      return;
    }

    layoutStateError = findViewById(R.id.error_state);

    errorBody = findViewById(R.id.body);

    errorNotificationLayout = findViewById(R.id.error_notification_access);
    // Each error row reuses the ids error_state and error_label, so the lookups are scoped to the
    // row's own layout.
    errorNotificationStateImage = errorNotificationLayout.findViewById(R.id.error_state);
    errorNotificationLabel = errorNotificationLayout.findViewById(R.id.error_label);
    errorNotificationInfoButton = errorNotificationLayout.findViewById(R.id.button_info_notification_access);
    errorNotificationInfoButton.setOnClickListener(this::OnInfoButtonClick);

    errorApplicationAccessLayout = findViewById(R.id.error_applications);
    errorApplicationAccessStateImage = errorApplicationAccessLayout.findViewById(R.id.error_state);
    errorApplicationAccessLabel = errorApplicationAccessLayout.findViewById(R.id.error_label);
    errorApplicationAccessInfoButton = errorApplicationAccessLayout.findViewById(R.id.button_info_applications);
    errorApplicationAccessInfoButton.setOnClickListener(this::OnInfoButtonClick);

    errorLocationLayout = findViewById(R.id.error_location);
    errorLocationStateImage = errorLocationLayout.findViewById(R.id.error_state);
    errorLocationInfoLabel = errorLocationLayout.findViewById(R.id.error_label);
    errorLocationInfoButton = errorLocationLayout.findViewById(R.id.button_info_location);
    errorLocationInfoButton.setOnClickListener(this::OnInfoButtonClick);

    errorBattery = findViewById(R.id.error_battery_optimization);
    errorBatteryStateImage = errorBattery.findViewById(R.id.error_state);
    errorBatteryInfoLabel = errorBattery.findViewById(R.id.error_label);
    errorBatteryInfoButton = errorBattery.findViewById(R.id.button_info_battery);
    errorBatteryInfoButton.setOnClickListener(this::OnInfoButtonClick);

    if (drawer != null) {
      return;
    }

    drawer = findViewById(R.id.drawer_layout);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // getSupportActionBar() is non-null here only because setSupportActionBar was just called with
    // the toolbar.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
    getSupportActionBar().setTitle(0);

    navView = findViewById(R.id.nav_layout);
    // OnNavigationItemSelected handles drawer item taps.
    navView.setNavigationItemSelectedListener(this::OnNavigationItemSelected);

  }
  /**
   * Takes the texts from LocaleUtil's context instead of the activity's resources, so they follow
   * the language chosen in settings. It relies on SetupUI having set errorBody, the error labels
   * and navView.
   */
  void updateUILanguage() {
    errorBody.setText(LocaleUtil.getContext().getString(R.string.home_error_body));
    errorNotificationLabel.setText(LocaleUtil.getContext().getString(R.string.home_error_notification));
    errorApplicationAccessLabel.setText(LocaleUtil.getContext().getString(R.string.home_error_applications));
    errorLocationInfoLabel.setText(LocaleUtil.getContext().getString(R.string.home_error_location));
    errorBatteryInfoLabel.setText(LocaleUtil.getContext().getString(R.string.home_error_battery));

    // Inflate the drawer menu only when it is still empty, so repeated calls don't create duplicate items
    if (!navView.getMenu().hasVisibleItems()) {
      navView.getMenu().clear();
      navView.inflateMenu(R.menu.nav_drawer_items);
    }
    // findItem returns null if the inflated menu lacks one of these ids, which would make setTitle
    // throw.
    navView.getMenu().findItem(R.id.nav_settings).setTitle(LocaleUtil.getContext().getString(R.string.section_settings));
    navView.getMenu().findItem(R.id.nav_applications).setTitle(LocaleUtil.getContext().getString(R.string.section_applications));
    navView.getMenu().findItem(R.id.nav_replies).setTitle(LocaleUtil.getContext().getString(R.string.section_replies));
    navView.getMenu().findItem(R.id.nav_about).setTitle(LocaleUtil.getContext().getString(R.string.section_about));
    navView.getMenu().findItem(R.id.nav_privacy).setTitle(LocaleUtil.getContext().getString(R.string.section_privacy));
    navView.getMenu().findItem(R.id.nav_feedback).setTitle(LocaleUtil.getContext().getString(R.string.section_feedback));
  }

  /**
   * Refreshes the whole screen. It recomputes the four error rows, chooses the error or normal
   * layout, sets the animation and backgrounds, and then asks App to check the app's health.
   */
  void UpdateUI() {
    updateUILanguage();

    ErrorApplications(ErrorUtil.applicationsError());
    ErrorNotifications(ErrorUtil.notificationsError());
    ErrorLocation(ErrorUtil.locationError());
    ErrorBattery(ErrorUtil.batteryError(this));

    // When any error exists, the normal layout and both animation views are hidden, playback stops
    // and the error background appears at once with no fade.
    if (ErrorUtil.INSTANCE.hasErrors(this)) {
      AnalyticsUtil.ScreenOpenEvent("home_error");
      layoutStateNormal.setVisibility(View.GONE);
      layoutStateError.setVisibility(View.VISIBLE);
      animationImage.setVisibility(View.GONE);
      animationImageLoop.setVisibility(View.GONE);
      PlayAnimation(false);
      backgroundHomeError.setAlpha(1f);
    } else {
      AnalyticsUtil.ScreenOpenEvent("home");
      layoutStateNormal.setVisibility(View.VISIBLE);
      layoutStateError.setVisibility(View.GONE);
      animationImage.setVisibility(View.VISIBLE);
      animationImageLoop.setVisibility(View.GONE);
      // The animation plays only when auto-reply is neither turned off nor paused.
      if (AutoreplyTurnedOff() || AutoreplyPaused()) {
        PlayAnimation(false);
      } else {
        PlayAnimation(true);
      }
      if (AutoreplyTurnedOff()) {
        // The off background fades over 500 ms, while the error background is cleared instantly
        // below.
        backgroundHomeOff.animate().setDuration(500);
        backgroundHomeOff.animate().alpha(1);
      } else {
        backgroundHomeOff.animate().setDuration(500);
        backgroundHomeOff.animate().alpha(0);
      }
      backgroundHomeError.setAlpha(0f);
    }

    // Layout params are applied again after the visibility changes, so both buttons keep their
    // original sizes.
    pauseAutoreplyButton.setLayoutParams(pauseAutoreplyButtonLayoutParams);
    stopAutoreplyButton.setLayoutParams(stopAutoreplyButtonLayoutParams);

    App.Companion.getApp().CheckAppHealth(true);
  }

  /**
   * Splits the language tag on "-". "nl-BE" becomes new Locale("nl", "BE"), and "fr" becomes new
   * Locale("fr"). It sets the JVM default locale and refreshes the texts. A null tag changes
   * nothing.
   */
  void UpdateLocale(String newLocale) {
    if (newLocale == null) {
      return;
    }
    String[] langParts = newLocale.split("-");
    Locale locale;
    if (langParts.length > 1) {
      locale = new Locale(langParts[0], langParts[1]);
    } else {
      locale = new Locale(newLocale);
    }
    Locale.setDefault(locale);

    updateUILanguage();
  }

  /**
   * Sets the logo's opacity. It is half transparent only when auto-reply is paused and no error
   * exists, and fully opaque otherwise. It returns early if SetupUI has not yet set up the logo.
   */
  void UpdateLogoState() {
    if (animatedLogo == null) {
      return;
    }

    // Recomputes the same error flags as UpdateUI, so the hasErrors check below sees the current
    // state.
    ErrorApplications(ErrorUtil.applicationsError());
    ErrorNotifications(ErrorUtil.notificationsError());
    ErrorLocation(ErrorUtil.locationError());
    ErrorBattery(ErrorUtil.batteryError(this));

    if (ErrorUtil.INSTANCE.hasErrors(this)) {
      animatedLogo.animate().setDuration(500);
      animatedLogo.animate().alpha(1);
    } else if (AutoreplyPaused()) {
      animatedLogo.animate().setDuration(500);
      animatedLogo.animate().alpha(0.5f);
    } else {
      animatedLogo.animate().setDuration(500);
      animatedLogo.animate().alpha(1);
    }

  }

  /**
   * These handlers return kotlin.Unit so their method references can be passed as the positive and
   * negative callbacks of AlertDialogUtil.Show.
   */
  Unit ShowNotificationsSettings() {
    // Opens the system screen for notification listener access. FLAG_ACTIVITY_CLEAR_TOP is added
    // to the intent.
    Intent i = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(i);
    AnalyticsUtil.LogEvent("error_dialog_notification_allow");

    return Unit.INSTANCE;
  }

  Unit DenyNotificationsSettings() {
    AnalyticsUtil.LogEvent("error_dialog_notification_deny");
    return Unit.INSTANCE;
  }

  Unit ShowApplicationsSettings() {
    startActivity(new Intent(this, Applications.class));
    AnalyticsUtil.LogEvent("error_dialog_applications_allow");
    return Unit.INSTANCE;
  }

  Unit DenyApplicationsSettings() {
    AnalyticsUtil.LogEvent("error_dialog_applications_deny");
    return Unit.INSTANCE;
  }

  Unit ShowLocationSettings() {
    PermissionUtil.requestPermission(this, PermissionUtil.PERMISSION_LOCATION);
    AnalyticsUtil.LogEvent("error_dialog_location_allow");
    return Unit.INSTANCE;
  }

  Unit DenyLocationSettings() {
    AnalyticsUtil.LogEvent("error_dialog_location_deny");
    return Unit.INSTANCE;
  }

  Unit ShowBatterySettings() {
    // The battery optimization request action exists only from API 23 (M). On older versions
    // nothing opens and no event is logged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
      // The "package:" URI names this app as the one to exempt from battery optimization.
      intent.setData(Uri.parse("package:" + this.getApplicationContext().getPackageName()));
      startActivity(intent);
      AnalyticsUtil.LogEvent("error_dialog_battery_allow");
    }
    return Unit.INSTANCE;
  }
  Unit DenyBatterySettings() {
    AnalyticsUtil.LogEvent("error_dialog_battery_deny");
    return Unit.INSTANCE;
  }

  /**
   * Loads a new throb animation on each call. RemoveThrobAnimation stops it by clearing the view's
   * animation.
   */
  void AddThrobAnimation(View view) {
    Animation animation = AnimationUtils.loadAnimation(Home.this, R.anim.throb);
    view.startAnimation(animation);
  }

  void RemoveThrobAnimation(View view) {
    view.clearAnimation();
  }

  void OnButtonClick(View view) {
    SharedPreferences globalPreferences = App.Companion.getApp().getSharedPreferences("global", Context.MODE_PRIVATE);
    switch (view.getId()) {
      case R.id.button_pause_autoreply:
        // Toggles the pause state. The current state is read from TripService's trip state, not
        // from a field.
        AutoreplyPaused(!AutoreplyPaused());
        // Show alert about pausing, unless the user chose not to see it again
        if (AutoreplyPaused()) {
          if (!globalPreferences.getBoolean("do_not_show_alert_pause", false)) {
            // The preference key passed last belongs with the "don't show again" checkbox label.
            // It is the same key read just above to skip the alert.
            AlertDialogUtil.Show(this, null, LocaleUtil.getContext().getString(R.string.alert_button_paused), LocaleUtil.getContext().getString(R.string.button_ok), null, null, null, LocaleUtil.getContext().getString(R.string.alert_checkbox_dont_show_again), "do_not_show_alert_pause");
          }
        }
        break;

      case R.id.button_stop_autoreply:
        AutoreplyTurnedOff(!AutoreplyTurnedOff());

        // Show alert about turning off, when autoreply is disabled
        if (AutoreplyTurnedOff()) {
          if (!globalPreferences.getBoolean("do_not_show_alert_off", false)) {
            AlertDialogUtil.Show(this, null, LocaleUtil.getContext().getString(R.string.alert_button_turned_off), LocaleUtil.getContext().getString(R.string.button_ok), null, null, null, LocaleUtil.getContext().getString(R.string.alert_checkbox_dont_show_again), "do_not_show_alert_off");
          }

        } else {
          // When auto-reply is turned back on, the awareness fence restarts only if the
          // "autoreply" setting is true. It is treated as true when missing.
          SharedPreferences settingsPreferences = App.Companion.getApp().getSharedPreferences("settings", Context.MODE_PRIVATE);
          if (settingsPreferences.getBoolean("autoreply", true)) {
            AwarenessFenceReceiver.Companion.Start();
          }
        }

        break;

      default:
        break;
    }
  }

  void OnAnimatedLogoClick(View view) {
    // Taps on the logo are ignored while the error layout is shown. Otherwise the tap toggles the
    // off state like the stop button, but does not restart the awareness fence.
    if (layoutStateError != null && layoutStateError.getVisibility() == View.VISIBLE) {
      return;
    }

    AutoreplyTurnedOff(!AutoreplyTurnedOff());

    // Show alert about turning off, when autoreply is disabled
    if (AutoreplyTurnedOff()) {
      if (!App.Companion.getApp().getSharedPreferences("global", Context.MODE_PRIVATE).getBoolean("do_not_show_alert_off", false)) {
        AlertDialogUtil.Show(this, null, LocaleUtil.getContext().getString(R.string.alert_button_turned_off), LocaleUtil.getContext().getString(R.string.button_ok), null, null, null, LocaleUtil.getContext().getString(R.string.alert_checkbox_dont_show_again), "do_not_show_alert_off");
      }
    }
  }

  /**
   * Attached as a row's click listener only while that row shows an error. The Error* setters add
   * and remove it.
   */
  void OnErrorClick(View view) {
    switch (view.getId()) {
      case R.id.error_notification_access:
        ShowNotificationsSettings();
        break;

      case R.id.error_applications:
        ShowApplicationsSettings();
        break;

      case R.id.error_location:
        ShowLocationSettings();
        break;

      case R.id.error_battery_optimization:
        ShowBatterySettings();
        break;

      default:
        break;
    }
  }

  /**
   * Each info button opens a dialog whose positive callback goes to the matching settings screen
   * and whose negative callback logs a denial. Only the notification and applications cases log an
   * opening event.
   */
  void OnInfoButtonClick(View view) {
    switch (view.getId()) {
      case R.id.button_info_notification_access:
        AlertDialogUtil.Show(this, LocaleUtil.getContext().getString(R.string.alert_notifications_access_header), LocaleUtil.getContext().getString(R.string.alert_notifications_access_body), LocaleUtil.getContext().getString(R.string.alert_positive), this::ShowNotificationsSettings, LocaleUtil.getContext().getString(R.string.alert_negative), this::DenyNotificationsSettings, null, null);
        AnalyticsUtil.LogEvent("error_dialog_notification");
        break;

      case R.id.button_info_applications:
        AlertDialogUtil.Show(this, LocaleUtil.getContext().getString(R.string.alert_applications_header), LocaleUtil.getContext().getString(R.string.alert_applications_body), LocaleUtil.getContext().getString(R.string.alert_positive), this::ShowApplicationsSettings, LocaleUtil.getContext().getString(R.string.alert_negative), this::DenyApplicationsSettings, null, null);
        AnalyticsUtil.LogEvent("error_dialog_applications");
        break;

      case R.id.button_info_location:
        AlertDialogUtil.Show(this, LocaleUtil.getContext().getString(R.string.alert_location_header), LocaleUtil.getContext().getString(R.string.alert_location_body), LocaleUtil.getContext().getString(R.string.alert_positive), this::ShowLocationSettings, LocaleUtil.getContext().getString(R.string.alert_negative), this::DenyLocationSettings, null, null);
        break;

      case R.id.button_info_battery:
        AlertDialogUtil.Show(this,  LocaleUtil.getContext().getString(R.string.onboarding_doze_header), LocaleUtil.getContext().getString(R.string.onboarding_doze_header), LocaleUtil.getContext().getString(R.string.onboarding_doze_action), this::ShowBatterySettings, LocaleUtil.getContext().getString(R.string.alert_negative), this::DenyBatterySettings, null, null);
        break;

      default:
        break;
    }

  }

  boolean OnNavigationItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.nav_settings:
        startActivity(new Intent(this, Settings.class));
        break;
      case R.id.nav_applications:
        startActivity(new Intent(this, Applications.class));
        break;
      case R.id.nav_replies:
        startActivity(new Intent(this, Replies.class));
        break;
      case R.id.nav_about:
        startActivity(new Intent(this, About.class));
        break;
      case R.id.nav_privacy:
        startActivity(new Intent(this, Privacy.class));
        break;
      case R.id.nav_feedback:
        startActivity(new Intent(this, SendFeedback.class));
        break;
      default:
        break;
    }

    // The drawer closes and the item counts as handled even for an unknown id.
    drawer.closeDrawer(Gravity.LEFT);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The home button shows the menu icon set in SetupUI and opens the drawer instead of
      // navigating up.
      case android.R.id.home:
        drawer.openDrawer(Gravity.LEFT);
        AnalyticsUtil.DrawerOpenEvent();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Each stored value falls back to the current field when its key is missing.
   * ErrorApplications(boolean) then writes the flag back to preferences if it differs.
   */
  void RestoreGlobals() {
    SharedPreferences globalPreferences = App.Companion.getApp().getSharedPreferences("global", Context.MODE_PRIVATE);
    AutoreplyTurnedOff(globalPreferences.getBoolean("user_autoreply_off", AutoreplyTurnedOff()));
    ErrorApplications(globalPreferences.getBoolean("error_applications", ErrorApplications()));
  }

  boolean AutoreplyTurnedOff() {
    return _autoreplyTurnedOff;
  }

  /**
   * Applies the user's off state. It returns early on an unchanged value, so repeated preference
   * callbacks don't replay animations or send trip commands again.
   */
  void AutoreplyTurnedOff(boolean turnedOff) {
    if (_autoreplyTurnedOff == turnedOff) {
      return;
    }

    _autoreplyTurnedOff = turnedOff;

    stopAutoreplyButton.setChecked(turnedOff);
    if (turnedOff) {
      // A speed of 1 plays the logo animation forward for off, and -1 plays it in reverse when
      // auto-reply comes back on.
      animatedLogo.setSpeed(1);
      animatedLogo.playAnimation();

      AddThrobAnimation(stopAutoreplyButton);

      animationImage.animate().setDuration(500);
      animationImage.animate().alpha(0.25f);
      animationImageLoop.animate().setDuration(500);
      animationImageLoop.animate().alpha(0.25f);

      // The pause button is disabled and dimmed while auto-reply is off.
      pauseAutoreplyButton.setEnabled(false);
      pauseAutoreplyButton.animate().setDuration(500);
      pauseAutoreplyButton.animate().alpha(0.5f);

      backgroundHomeOff.animate().setDuration(500);
      backgroundHomeOff.animate().alpha(1);
    } else {
      animatedLogo.setSpeed(-1);
      animatedLogo.playAnimation();

      RemoveThrobAnimation(stopAutoreplyButton);

      animationImage.animate().setDuration(500);
      animationImage.animate().alpha(1);
      animationImageLoop.animate().setDuration(500);
      animationImageLoop.animate().alpha(1);

      pauseAutoreplyButton.setEnabled(true);
      pauseAutoreplyButton.animate().setDuration(500);
      pauseAutoreplyButton.animate().alpha(1);

      backgroundHomeOff.animate().setDuration(500);
      backgroundHomeOff.animate().alpha(0);
    }

    // The frame animation runs only while auto-reply is on.
    PlayAnimation(!turnedOff);

    // Clears the pause state. Depending on the current trip state, this can send
    // TripService.TripResume.
    AutoreplyPaused(false);

    pauseAutoreplyButton.setLayoutParams(pauseAutoreplyButtonLayoutParams);
    stopAutoreplyButton.setLayoutParams(stopAutoreplyButtonLayoutParams);

    App.Companion.getApp().setAutoReplyOffByUserOnHomescreen(turnedOff);

    // Turning off completes the trip. Turning on starts a trip directly when App reports
    // auto-reply as not set. Otherwise a trip starts only when an enabled Bluetooth or Wi-Fi
    // auto-start trigger is active. TripStart is called once for each trigger that matches, so
    // both can fire.
    if (turnedOff) {
      TripService.TripComplete(true);
    } else {
      if (!App.Companion.getApp().getAutoReply()) {
        TripService.TripStart(true);
      } else {
        if (BluetoothReceiver.Companion.getAutoStartTrigger() && BluetoothReceiver.Companion.isDeviceActive()) {
          TripService.TripStart(true);
        }
        if (WifiHelper.Companion.getAutoStartTrigger() && WifiHelper.Companion.isSelectedWifiActive()) {
          TripService.TripStart(true);
        }
      }
    }

  }

  /**
   * Derived from TripService's trip state. Only "state_paused" and "state_waiting_while_paused"
   * count as paused.
   */
  boolean AutoreplyPaused() {
    String tripState = TripService.getTripState();
    switch (tripState) {
      case "state_paused":
      case "state_waiting_while_paused":
        return true;
      default:
        return false;
    }
  }

  /**
   * Has no equality guard. Every call refreshes the button, throb, dimming and animation, and may
   * send a trip command, so callers such as onResume re-sync both the UI and TripService.
   */
  void AutoreplyPaused(boolean paused) {

    pauseAutoreplyButton.setChecked(paused);
    if (paused) {
      AddThrobAnimation(pauseAutoreplyButton);

      // Dims to 0.3 only when auto-reply is not turned off. The off state has already dimmed these
      // views to 0.25.
      if (!AutoreplyTurnedOff()) {
        animationImage.animate().setDuration(500);
        animationImage.animate().alpha(0.3f);
        animationImageLoop.animate().setDuration(500);
        animationImageLoop.animate().alpha(0.3f);
      }

      PlayAnimation(false);
    } else {

      RemoveThrobAnimation(pauseAutoreplyButton);

      // Unpausing restarts the animation only when auto-reply is on and no error exists.
      if (AutoreplyTurnedOff() || ErrorUtil.INSTANCE.hasErrors(this)) {
        PlayAnimation(false);
      } else {
        animationImage.animate().setDuration(500);
        animationImage.animate().alpha(1);
        animationImageLoop.animate().setDuration(500);
        animationImageLoop.animate().alpha(1);
        PlayAnimation(true);
      }
    }

    pauseAutoreplyButton.setLayoutParams(pauseAutoreplyButtonLayoutParams);
    stopAutoreplyButton.setLayoutParams(stopAutoreplyButtonLayoutParams);

    String tripState = TripService.getTripState();
    // Pausing sends TripPause from the started, precheck and waiting states. Any other state, such
    // as "state_paused", sends nothing.
    if (paused) {
      switch (tripState) {
        case "state_started":
        case "state_started_precheck":
        case "state_waiting":
        // "state_waiting_while_paused" is already paused; TripPause leaves it as it is.
        case "state_waiting_while_paused":
          TripService.TripPause(true);
          break;

        default:
          break;
      }
    } else {
      // Unpausing sends TripResume from any of the paused, waiting, precheck or started states.
      // Other states send nothing.
      switch (tripState) {
        case "state_paused":
        case "state_waiting_while_paused":
          // unpause
          TripService.TripResume(true);
          break;

        case "state_waiting":
          TripService.TripResume(true);
          break;

        case "state_started_precheck":
          TripService.TripResume(true);
          break;

        case "state_started":
          TripService.TripResume(true);
          break;

        default:
          break;
      }
    }

    // The logo opacity is refreshed last, after the trip command has been sent.
    UpdateLogoState();
  }

  boolean ErrorNotifications() {
    return _errorNotifications;
  }

  /**
   * true means the requirement is unmet. The row then shows an unchecked mark and its info button,
   * and becomes clickable. false shows a checked mark and removes the row's click listener.
   */
  void ErrorNotifications(boolean enable) {
    _errorNotifications = enable;
    if (enable) {
      // show error
      errorNotificationStateImage.setImageResource(R.drawable.ui_checkmark_unchecked);
      errorNotificationInfoButton.setVisibility(View.VISIBLE);
      // Attaches the listener only when none is set, so repeated refreshes keep the existing one.
      if (!errorNotificationLayout.hasOnClickListeners()) {
        errorNotificationLayout.setOnClickListener(this::OnErrorClick);
      }

    } else {
      errorNotificationStateImage.setImageResource(R.drawable.ui_checkmark_checked);
      errorNotificationInfoButton.setVisibility(View.GONE);
      errorNotificationLayout.setOnClickListener(null);

    }
  }

  boolean ErrorApplications() {
    return _errorApplications;
  }

  /**
   * Works like ErrorNotifications, and also stores the flag in "global" under
   * "error_applications".
   */
  void ErrorApplications(boolean enable) {
    _errorApplications = enable;
    if (enable) {
      // show error
      errorApplicationAccessStateImage.setImageResource(R.drawable.ui_checkmark_unchecked);
      errorApplicationAccessInfoButton.setVisibility(View.VISIBLE);
      if (!errorApplicationAccessLayout.hasOnClickListeners()) {
        errorApplicationAccessLayout.setOnClickListener(this::OnErrorClick);
      }

    } else {
      errorApplicationAccessStateImage.setImageResource(R.drawable.ui_checkmark_checked);
      errorApplicationAccessInfoButton.setVisibility(View.GONE);
      errorApplicationAccessLayout.setOnClickListener(null);
    }

    SharedPreferences globalPreferences = App.Companion.getApp().getSharedPreferences("global", Context.MODE_PRIVATE);
    // Writes only when the value changes. A missing key reads as false, so enable=true with no key
    // writes true, while enable=false with no key writes nothing.
    if (globalPreferences.getBoolean("error_applications", false) != enable) {
      SharedPreferences.Editor globalEditor = globalPreferences.edit();
      globalEditor.putBoolean("error_applications", enable);
      globalEditor.commit();
    }
  }

  boolean ErrorLocation() {
    return _errorLocation;
  }

  void ErrorLocation(boolean enable) {
    _errorLocation = enable;
    if (enable) {
      // show error
      errorLocationStateImage.setImageResource(R.drawable.ui_checkmark_unchecked);
      errorLocationInfoButton.setVisibility(View.VISIBLE);
      if (!errorLocationLayout.hasOnClickListeners()) {
        errorLocationLayout.setOnClickListener(this::OnErrorClick);
      }

    } else {
      errorLocationStateImage.setImageResource(R.drawable.ui_checkmark_checked);
      errorLocationInfoButton.setVisibility(View.GONE);
      errorLocationLayout.setOnClickListener(null);

    }
  }

  /**
   * Works like the other error setters. _errorBattery has no getter in this class.
   */
  void ErrorBattery(boolean enable) {
    _errorBattery = enable;
    if (enable) {
      // show error
      errorBatteryStateImage.setImageResource(R.drawable.ui_checkmark_unchecked);
      errorBatteryInfoButton.setVisibility(View.VISIBLE);
      if (!errorBattery.hasOnClickListeners()) {
        errorBattery.setOnClickListener(this::OnErrorClick);
      }

    } else {
      errorBatteryStateImage.setImageResource(R.drawable.ui_checkmark_checked);
      errorBatteryInfoButton.setVisibility(View.GONE);
      errorBattery.setOnClickListener(null);
    }
  }

  /**
   * One handler serves both preference files, so keys are matched by name whichever file sent the
   * change.
   */
  @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    switch (key) {
      case "user_autoreply_off":
        // If the key is removed, the default of true treats auto-reply as turned off.
        AutoreplyTurnedOff(sharedPreferences.getBoolean(key, true));
        break;

      case "trip_state": {

        // A missing trip state reads as "", which falls to the not-paused branch.
        switch (sharedPreferences.getString(key, "")) {
          case "state_paused":
          case "state_waiting_while_paused":
            AutoreplyPaused(true);
            break;

          default:
            AutoreplyPaused(false);
            break;

        }

      }
      break;


      case "autoreply":
        // The "autoreply" setting is inverted: a false setting turns auto-reply off on the home
        // screen, and a missing key counts as on.
        AutoreplyTurnedOff(!sharedPreferences.getBoolean(key, true));
        break;

      default:
        break;
    }
  }

  void TurnLogoOn() {
  }

  @Override public void onPointerCaptureChanged(boolean hasCapture) {
  }
}
