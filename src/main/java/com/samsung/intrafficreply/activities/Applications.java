/*
 * Builds a settings screen with one switch row per messaging app found on the device, lets the
 * user turn each on or off, and saves the choices to shared preferences keyed by package name.
 * SetupUI gathers the packages, inflates a row for each, and fills three parallel lists whose
 * entries at the same index belong to the same app. It then restores saved states and derives the
 * select-all switch from the rows. Each row or select-all click updates the switches, recomputes
 * select-all and writes every row state back at once. Permission results can switch on the SMS or
 * dialer row, and stored states go to analytics when the screen stops.
 */
package com.samsung.intrafficreply.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;

import com.samsung.intrafficreply.App;
import com.samsung.intrafficreply.R;
import com.samsung.intrafficreply.constants.AppPackage;
import com.samsung.intrafficreply.constants.SupportedApplication;
import com.samsung.intrafficreply.utils.AnalyticsUtil;
import com.samsung.intrafficreply.utils.LocaleUtil;
import com.samsung.intrafficreply.utils.PermissionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class Applications extends AbstractBackNavigation implements ActivityCompat.OnRequestPermissionsResultCallback
{
    private static final String TAG = Applications.class.getSimpleName();

    /**
     * Filled by GetMatchingApplications with supported apps in package manager order, then the
     * dialer, then the SMS application, each of the last two only when found.
     */
    List<PackageInfo>        ActiveApplicationList;
    /**
     * Parallel to ApplicationSwitches and ApplicationRows: index i in all three lists refers to
     * the same row, and PackToSwitch, SwitchToPack and WriteAnalytics rely on that pairing.
     */
    List<String>             ApplicationPackageNames = new ArrayList<>();
    List<View>               ApplicationRows         = new ArrayList<>();
    List<SwitchCompat>       ApplicationSwitches     = new ArrayList<>();

    TextView                 body;
    TextView                 body2;
    ImageView                separator1;
    ImageView                separator2;
    ImageView                separator3;
    LinearLayout             applications;
    FrameLayout              selectAll;
    SwitchCompat             selectAllSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.active_applications);
        super.onCreate(savedInstanceState);

        SetupUI();
        AnalyticsUtil.ScreenOpenEvent("applications");
    }

    @Override
    protected void onStop()
    {
        // Reads the stored states, so what gets reported is whatever the last StorePreferences
        // call wrote.
        WriteAnalytics();
        super.onStop();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // A null bundle returns early, leaving the states set up in SetupUI untouched.
        if (savedInstanceState == null)
            return;

        super.onRestoreInstanceState(savedInstanceState);

        // Runs after the superclass restores view state, so restored switches still pass the
        // permission check and select-all again matches the rows.
        UpdateApplicationsForPermission();
        UpdateSelectAll();
    }

    void SetupUI()
    {
        // Also clears the three parallel lists, so building the screen again does not append
        // duplicate entries.
        GetMatchingApplications();

        body        = findViewById(R.id.body);
        body2       = findViewById(R.id.body_2);
        separator1  = findViewById(R.id.separator_1);
        separator2  = findViewById(R.id.separator_2);
        separator3  = findViewById(R.id.separator_3);
        applications = findViewById(R.id.applications);

        // Removes rows from an earlier build so the views stay in step with the freshly cleared
        // lists.
        applications.removeAllViews();

        for (int i = 0, n = ActiveApplicationList.size(); i < n; ++i)
        {
            PackageInfo app  = ActiveApplicationList.get(i);
            View        row  = getLayoutInflater().inflate(R.layout.active_applications_row, null);

            TextView     Label    = row.findViewById(R.id.label);
            SwitchCompat onOffBtn = row.findViewById(R.id.onoff_switch);
            ImageView    Icon     = row.findViewById(R.id.icon);

            // If the icon cannot be loaded, the failure is only logged and the row keeps whatever
            // image its layout sets.
            try
            {
                Icon.setImageDrawable(app.applicationInfo.loadIcon((getPackageManager())));
            }
            catch (Exception e)
            {
                Log.i(TAG, "icon exception : " + e);
            }

            Label.setText(app.applicationInfo.loadLabel(getPackageManager()));

            // Rows and switches get different handlers: a row click has to toggle the switch
            // itself, while a switch click has already toggled it.
            row.setOnClickListener   (this::OnRowClick);
            onOffBtn.setOnClickListener(this::OnSwitchClick);

            // Added in the same order to all three lists to keep the index pairing.
            ApplicationPackageNames.add(app.packageName);
            ApplicationSwitches.add(onOffBtn);
            ApplicationRows.add(row);

            applications.addView(row);
        }

        // The select-all row reuses the row layout ids, so its switch and, later, its label are
        // found inside it.
        selectAll       = findViewById(R.id.row_no_icon);
        selectAllSwitch = selectAll.findViewById(R.id.onoff_switch);
        selectAll.setOnClickListener   (this::OnSelectAllRowClick);
        selectAllSwitch.setOnClickListener(this::OnSelectAllClick);

        // Saved states are applied before the permission pass, and select-all is computed last
        // because it reads the final state of every row.
        RestoreLanguage();
        RestorePreferences();
        UpdateApplicationsForPermission();
        UpdateSelectAll();
        // Must run after selectAll is found, since it hides that row and calls updateUILanguage,
        // which sets its label.
        HandleNoApplications();
    }

    void HandleNoApplications()
    {
        // With no rows only the first body text stays visible, and updateUILanguage gives it the
        // no-apps wording.
        if (ActiveApplicationList.size() <= 0)
        {
            body2       .setVisibility(View.GONE);
            separator1  .setVisibility(View.GONE);
            separator2  .setVisibility(View.GONE);
            separator3  .setVisibility(View.GONE);
            applications.setVisibility(View.GONE);
            selectAll   .setVisibility(View.GONE);
        }
        else
        {
            body2       .setVisibility(View.VISIBLE);
            separator1  .setVisibility(View.VISIBLE);
            separator2  .setVisibility(View.VISIBLE);
            separator3  .setVisibility(View.VISIBLE);
            applications.setVisibility(View.VISIBLE);
            selectAll   .setVisibility(View.VISIBLE);
        }

        updateUILanguage();
    }

    void UpdateSelectAll()
    {
        // Starts on and turns off at the first unchecked row, so it is on only when every row is
        // on; with no rows it stays on. Example: rows on, off, on give off.
        selectAllSwitch.setChecked(true);

        for (int i = 0, n = ApplicationSwitches.size(); i < n; ++i)
        {
            SwitchCompat sw =  ApplicationSwitches.get(i);

            if (!sw.isChecked())
            {
                selectAllSwitch.setChecked(false);
                break;
            }
        }
    }

    void UpdateApplicationsForPermission()
    {
        for (int i = 0, n = ApplicationSwitches.size(); i < n; ++i)
        {
            String       pack = SwitchToPack(ApplicationSwitches.get(i));
            // Checks without prompting and turns off any row whose package fails, so a saved or
            // restored state cannot keep such a row on.
            if (!CheckForPackagePermissions(pack, false))
                ApplicationSwitches.get(i).setChecked(false);
        }
    }

    void UpdateApplicationsAfterSelectAll()
    {
        boolean prompted = false;

        // allow starts as the select-all state and drops to false when any row fails the check, so
        // select-all is turned back off unless every row could be switched on.
        boolean       allow            = selectAllSwitch.isChecked();

        for (int i = 0, n = ApplicationSwitches.size(); i < n; ++i)
        {
            ApplicationSwitches.get(i).setChecked(selectAllSwitch.isChecked());

            if (selectAllSwitch.isChecked())
            {
                String pack = SwitchToPack(ApplicationSwitches.get(i));

                // Example: select-all turned on with three rows where the second fails gives rows
                // on, off, on, one prompt for the second package only, and select-all reset to
                // off.
                if (!CheckForPackagePermissions(pack,false))
                {
                    ApplicationSwitches.get(i).setChecked(false);
                    allow = false;

                    // Only prompt for the first package that lacks permissions
                    if (!prompted)
                    {
                        prompted = true;
                        CheckForPackagePermissions(pack);
                    }
                }
            }
        }

        if (selectAllSwitch.isChecked() != allow)
            selectAllSwitch.setChecked(allow);
    }

    @Override
    protected void updateUILanguage()
    {
        super.updateUILanguage();

        toolbar.setTitle(LocaleUtil.getContext().getString(R.string.section_applications));
        ((TextView)selectAll.findViewById(R.id.label)).setText(LocaleUtil.getContext().getString(R.string.button_select_all));

        // The body wording depends on whether any app row exists.
        body.setText(ActiveApplicationList.size() > 0 ?
                LocaleUtil.getContext().getString(R.string.settings_applications_body) :
                LocaleUtil.getContext().getString(R.string.settings_applications_body_no_apps));
        body2.setText(LocaleUtil.getContext().getString(R.string.settings_applications_body_2));

        // The text is then parsed as HTML, with the flagged overload from API 24 and the older one
        // below it, and the movement method makes its links tappable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
        {
            body.setText(Html.fromHtml(body.getText().toString(), Html.FROM_HTML_MODE_LEGACY, null, null));
        }
        else
        {
            body.setText(Html.fromHtml(body.getText().toString()));
        }

        body.setMovementMethod(LinkMovementMethod.getInstance());
    }

    void GetMatchingApplications()
    {
        ApplicationPackageNames.clear();
        ApplicationRows.clear();
        ApplicationSwitches.clear();

        List<PackageInfo> packages = getPackageManager().getInstalledPackages(PackageManager.MATCH_ALL);

        ActiveApplicationList = new ArrayList<>();

        PackageInfo     pDialer    = null;
        PackageInfo     pMessaging = null;
        PackageInfo     pMMS       = null;
        // May be null when no default SMS app is set; the default branch checks for that before
        // comparing.
        String          defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);

        for (int i = 0, n = packages.size(); i < n; ++i)
        {
            PackageInfo    p        = packages.get(i);
            ApplicationInfo pinfo   = p.applicationInfo;
            String          package_= pinfo.packageName;

            // Supported packages are added at once, while the dialer and SMS candidates are held
            // back so they land at the end of the list.
            if      (IsApplicationSupported(package_))
                ActiveApplicationList.add(packages.get(i));
            else
            {
                // The package name is lowercased for this match, while IsApplicationSupported also
                // trims it.
                switch (package_.toLowerCase())
                {
                    case "com.android.dialer":
                        pDialer = packages.get(i);
                        break;

                    case "com.google.android.apps.messaging":
                        pMessaging = packages.get(i);
                        break;

                    default:
                    {
                        // Only the first package equal to the default SMS package is kept; a
                        // default SMS app that is itself supported was already added above and
                        // never reaches this branch.
                        if (defaultSmsPackage != null && defaultSmsPackage.equals(pinfo.packageName) && pMMS == null)
                            pMMS = packages.get(i);

                        break;
                    }
                }
            }

            // Google Messages takes precedence over the default SMS application
            if (pMessaging != null)
                pMMS = pMessaging;
        }

        // Dialer goes before the SMS app, so the SMS app, when present, is the last row, which
        // WriteAnalytics relies on.
        if (pDialer != null)
            ActiveApplicationList.add(pDialer);

        if (pMMS != null)
            ActiveApplicationList.add(pMMS);
    }

    boolean  IsApplicationSupported(String pack)
    {
        // The input is lowercased and trimmed, but the supported names are compared as returned
        // with exact equality; an empty supported list gives false.
        List<SupportedApplication> apps = AppPackage.Companion.getSupportedApps();

        pack = pack.toLowerCase().trim();

        for (int i = 0, n = apps.size(); i < n; ++i)
        {
            if (apps.get(i).getAppPackage().equals(pack))
                return true;
        }

        return false;
    }

    void StorePreferences()
    {
        // Clearing first drops keys for packages that no longer have a row, so the file ends up
        // with one key per current row.
        ClearPreferences();

        SharedPreferences.Editor editor = App.Companion.getApp().getSharedPreferences("active_applications", Context.MODE_PRIVATE).edit();
        SwitchCompat                sw;

        boolean anyChecked = false;

        for (int i = 0, n = ApplicationSwitches.size(); i < n; ++i)
        {
             sw = ApplicationSwitches.get(i);

            // Keys are package names, matched back to rows by RestorePreferences and
            // WriteAnalytics.
            editor.putBoolean(ApplicationPackageNames.get(i), sw.isChecked());

            if (!anyChecked && sw.isChecked())
                anyChecked = true;
        }

        // commit writes synchronously, so the row states are saved before the global flag is
        // written.
        editor.commit();

        // *** GLOBAL PREFS ***

        editor = App.Companion.getApp().getSharedPreferences("global", Context.MODE_PRIVATE).edit();

        // error_applications is true when no row is on, including when there are no rows at all.
        editor.putBoolean("error_applications", !anyChecked);

        editor.commit();

        App.Companion.getApp().CheckAppHealth(true);
    }

    void RestorePreferences()
    {
        SharedPreferences              sp = App.Companion.getApp().getSharedPreferences("active_applications", Context.MODE_PRIVATE);
        Map<String,?>                 sps = sp.getAll();
        Iterator <? extends Entry<String,?>> spsIter = sps.entrySet().iterator();

        while (spsIter.hasNext())
        {
            Entry<String,?> entry = spsIter.next();

            for (int i = 0, n = ApplicationPackageNames.size(); i < n; ++i)
            {
                // Stored keys with no matching row are skipped, and rows with no stored key keep
                // their current state.
                if (ApplicationPackageNames.get(i).equals(entry.getKey()))
                {
                    Log.i(TAG, "RestorePreferences.entry -> " + entry.getKey() + " = " + entry.getValue());

                    if (entry.getValue() != null)
                        ApplicationSwitches.get(i).setChecked(entry.getValue().toString().toLowerCase().equals("true"));

                    break;
                }
            }
        }
    }

    void ClearPreferences()
    {
        SharedPreferences sp = App.Companion.getApp().getSharedPreferences("active_applications", Context.MODE_PRIVATE);

        // Committed at once, so old keys for packages without a row are removed before
        // StorePreferences writes the rows.
        sp.edit().clear().commit();
    }

    void OnRowClick(View row)
    {
        // The row toggles its own switch, then applies the same rules as OnSwitchClick.
        SwitchCompat onOffBtn = row.findViewById(R.id.onoff_switch);

        onOffBtn.toggle();

        if (onOffBtn.isChecked())
        {
            // Turning on goes through the prompting permission check, and a failed check puts the
            // switch back off; turning off needs no check.
            if (!CheckForPackagePermissions(SwitchToPack(onOffBtn)))
                onOffBtn.setChecked(false);
        }

        UpdateSelectAll();

        // Every click persists all rows at once, not just this one.
        StorePreferences();
    }

    void OnSwitchClick(View sw)
    {
        // The switch has already changed state by the time this listener runs.
        SwitchCompat onOff    = (SwitchCompat)sw;

        if (onOff.isChecked())
        {
            if (!CheckForPackagePermissions(SwitchToPack(onOff)))
                onOff.setChecked(false);
        }

        UpdateSelectAll();

        StorePreferences();
    }

    boolean CheckForPackagePermissions(String pack)
    {
        // The one-argument form asks for a prompt.
        return CheckForPackagePermissions(pack,true);
    }

    // Permission checks are currently disabled; every package is treated as allowed
    boolean CheckForPackagePermissions(String pack, boolean prompt)
    {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An empty result array is ignored, and a denied first result changes nothing.
        if (grantResults.length > 0)
        {
            switch (requestCode)
            {
                // The three SMS request codes form one group: once one is granted, the next missing
                // one in the group is requested, and only when all three are held is the SMS row
                // switched on.
                case PermissionUtil.PERMISSION_SMS_SEND:
                {
                    Log.i(TAG, "onRequestPermissionsResult : SMS_SEND, " + grantResults[0]);

                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        // Example: SEND granted while RECEIVE is missing requests RECEIVE; that
                        // result then checks SEND and PHONE_READ_STATE in the same way before the
                        // row is switched on.
                        if (!PermissionUtil.checkPermission(this, PermissionUtil.PERMISSION_SMS_RECEIVE))
                            PermissionUtil.requestPermission(this, PermissionUtil.PERMISSION_SMS_RECEIVE);

                        else if (!PermissionUtil.checkPermission(this, PermissionUtil.PERMISSION_SMS_PHONE_READ_STATE))
                            PermissionUtil.requestPermission(this, PermissionUtil.PERMISSION_SMS_PHONE_READ_STATE);

                        else
                            PermissionSwitchOn(PermissionUtil.PERMISSION_SMS_SEND);
                    }

                    break;
                }

                case PermissionUtil.PERMISSION_SMS_RECEIVE:
                {
                    Log.i(TAG, "onRequestPermissionsResult : SMS_RECEIVE, " + grantResults[0]);

                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        if (!PermissionUtil.checkPermission(this, PermissionUtil.PERMISSION_SMS_SEND))
                            PermissionUtil.requestPermission(this, PermissionUtil.PERMISSION_SMS_SEND);

                        else if (!PermissionUtil.checkPermission(this, PermissionUtil.PERMISSION_SMS_PHONE_READ_STATE))
                            PermissionUtil.requestPermission(this, PermissionUtil.PERMISSION_SMS_PHONE_READ_STATE);

                        else
                            PermissionSwitchOn(PermissionUtil.PERMISSION_SMS_RECEIVE);
                    }

                    break;
                }

                case PermissionUtil.PERMISSION_SMS_PHONE_READ_STATE:
                {
                    Log.i(TAG, "onRequestPermissionsResult : SMS_PHONE_READ_STATE, " + grantResults[0]);

                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        if (!PermissionUtil.checkPermission(this, PermissionUtil.PERMISSION_SMS_SEND))
                            PermissionUtil.requestPermission(this, PermissionUtil.PERMISSION_SMS_SEND);

                        else if (!PermissionUtil.checkPermission(this, PermissionUtil.PERMISSION_SMS_RECEIVE))
                            PermissionUtil.requestPermission(this, PermissionUtil.PERMISSION_SMS_RECEIVE);

                        else
                            PermissionSwitchOn(PermissionUtil.PERMISSION_SMS_PHONE_READ_STATE);
                    }

                    break;
                }

                // The two phone codes form the dialer group; PHONE_READ_STATE leads on to
                // PHONE_SMS_SEND.
                case PermissionUtil.PERMISSION_PHONE_READ_STATE:
                {
                    Log.i(TAG, "onRequestPermissionsResult : PHONE_READ_STATE, " + grantResults[0]);

                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        // The dialer row is switched on only once PHONE_SMS_SEND is also held.
                        if (!PermissionUtil.checkPermission(this, PermissionUtil.PERMISSION_PHONE_SMS_SEND))
                            PermissionUtil.requestPermission(this, PermissionUtil.PERMISSION_PHONE_SMS_SEND);

                        else
                            PermissionSwitchOn(PermissionUtil.PERMISSION_PHONE_READ_STATE);
                    }

                    break;
                }

                case PermissionUtil.PERMISSION_PHONE_SMS_SEND:
                {
                    Log.i(TAG, "onRequestPermissionsResult : PHONE_SMS_SEND, " + grantResults[0]);

                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        PermissionSwitchOn(PermissionUtil.PERMISSION_PHONE_SMS_SEND);

                    break;
                }

                // Location results are only logged.
                case PermissionUtil.PERMISSION_LOCATION:
                {
                    Log.i(TAG, "onRequestPermissionsResult : LOCATION, " + grantResults[0]);

                    break;
                }
            }
        }
    }

    void PermissionSwitchOn(int perm)
    {
        SwitchCompat switchCompat = null;

        switch (perm)
        {
            case PermissionUtil.PERMISSION_SMS_SEND:
            case PermissionUtil.PERMISSION_SMS_RECEIVE:
            case PermissionUtil.PERMISSION_SMS_PHONE_READ_STATE:
            {
                // The Google Messages row is preferred, and the default SMS app row is used when
                // there is none.
                switchCompat = PackToSwitch("com.google.android.apps.messaging");

                if (switchCompat == null)
                    switchCompat = PackToSwitch(Telephony.Sms.getDefaultSmsPackage(this));

                break;
            }

            case PermissionUtil.PERMISSION_PHONE_READ_STATE:
            case PermissionUtil.PERMISSION_PHONE_SMS_SEND:
            {
                switchCompat = PackToSwitch("com.android.dialer");

                break;
            }
        }

        // When no matching row exists nothing is changed or stored.
        if (switchCompat != null)
        {
            switchCompat.setChecked(true);
            UpdateSelectAll();
            StorePreferences();
        }
    }

    SwitchCompat  PackToSwitch(String pack)
    {
        // Returns the switch of the first row whose package name equals pack exactly, case
        // included, or null when none does.
        for (int i = 0, n = ApplicationPackageNames.size(); i < n; ++i)
        {
            if (pack.equals(ApplicationPackageNames.get(i)))
                return ApplicationSwitches.get(i);
        }

        return null;
    }

    String SwitchToPack(SwitchCompat sw)
    {
        // Compares by identity, so only a switch held in ApplicationSwitches matches; any other
        // switch gives null.
        for (int i = 0, n = ApplicationSwitches.size(); i < n; ++i)
        {
            if (sw == ApplicationSwitches.get(i))
                return ApplicationPackageNames.get(i);
        }

        return null;
    }

    void OnSelectAllRowClick(View view)
    {
        // The row toggles select-all itself, which the switch handler skips because the switch has
        // already toggled.
        selectAllSwitch.toggle();
        UpdateApplicationsAfterSelectAll();
        StorePreferences();
    }

    void OnSelectAllClick(View view)
    {
        UpdateApplicationsAfterSelectAll();
        StorePreferences();
    }

    void WriteAnalytics()
    {
        // Select-all is reported only when it is on.
        if (selectAllSwitch.isChecked())
            AnalyticsUtil.SettingChangeEvent("application_select_all", "true");

        SharedPreferences sp = App.Companion.getApp().getSharedPreferences("active_applications", Context.MODE_PRIVATE);

        if (sp == null) return;

        Iterator<? extends Entry<String,?>> iter = sp.getAll().entrySet().iterator();

        while(iter.hasNext())
        {
            Entry<String,?> spEntry = iter.next();

            // Only stored keys that still have a row count, and only the listed packages map to an
            // analytics key; any other package is skipped.
            for (int i = 0, n = ApplicationPackageNames.size(); i < n; ++i)
            {
                if (ApplicationPackageNames.get(i).equals(spEntry.getKey()))
                {
                    String key = null;

                    switch (spEntry.getKey())
                    {
                        case "com.facebook.orca":       key = "application_facebook_messenger"; break;

                        case "org.telegram.messenger":  key = "application_telegram";           break;

                        case "com.whatsapp":            key = "application_whatsapp";           break;

                        case "com.whatsapp.w4b":        key = "application_whatsapp4b";         break;

                        case "org.thoughtcrime.securesms":
                                                        key = "application_signal";             break;

                        case "com.android.dialer":      key = "application_phone";              break;
                    }

                    if (key != null)
                        AnalyticsUtil.SettingChangeEvent(key, spEntry.getValue().toString().toLowerCase());

                    break;
                }
            }
        }

        // The SMS application is always the last row, when there is one; a supported app or the
        // dialer in that place is not it.
        String lastPackage = ApplicationPackageNames.isEmpty() ? null : ApplicationPackageNames.get(ApplicationPackageNames.size() - 1);
        // The reported value comes from the last switch, which pairs with that last package by
        // index.
        if (lastPackage != null && !IsApplicationSupported(lastPackage) && !lastPackage.equals("com.android.dialer"))
            AnalyticsUtil.SettingChangeEvent("application_sms", Boolean.valueOf(ApplicationSwitches.get(ApplicationSwitches.size() - 1).isChecked()).toString().toLowerCase());
    }
}
