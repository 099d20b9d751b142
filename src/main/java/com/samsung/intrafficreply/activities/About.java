/*
 * Shows an about screen whose toolbar title, header and HTML body come from the localized context
 * that LocaleUtil returns, with the installed version name filled into the body. onCreate inflates
 * the layout, finds both text views, restores the language and logs a screen-open analytics event,
 * while updateUILanguage sets the text.
 */
package com.samsung.intrafficreply.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.samsung.intrafficreply.App;
import com.samsung.intrafficreply.R;
import com.samsung.intrafficreply.utils.AnalyticsUtil;
import com.samsung.intrafficreply.utils.LocaleUtil;

public class About extends AbstractBackNavigation
{
    private static final String TAG = About.class.getSimpleName();

    TextView body;
    TextView header;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout is set before super.onCreate, so the superclass's onCreate already runs with
        // this view tree in place.
        setContentView(R.layout.about);

        super.onCreate(savedInstanceState);

        header = findViewById(R.id.header);
        body = findViewById(R.id.body);

        // updateUILanguage uses header and body, so it must not run before these lookups.
        RestoreLanguage();

        AnalyticsUtil.ScreenOpenEvent("about");
    }

    @Override
    protected void updateUILanguage(){
        super.updateUILanguage();

        toolbar.setTitle(LocaleUtil.getContext().getString(R.string.section_about));
        header.setText(LocaleUtil.getContext().getString(R.string.about_header));

        String about_body = LocaleUtil.getContext().getString(R.string.about_body);
        String versionName = null;
        try {
            PackageInfo packageInfo = App.Companion.getApp().getPackageManager().getPackageInfo("com.samsung.intrafficreply", 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Fills the {VERSION} placeholder with versionName from the package manager lookup.
        about_body = about_body.replace("{VERSION}", versionName);
        // API 24 and newer use the overload that takes flags, and older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            body.setText(Html.fromHtml(about_body, Html.FROM_HTML_MODE_LEGACY, null, null));
        } else {
            body.setText(Html.fromHtml(about_body));
        }

        // Lets taps on links in the parsed HTML be handled.
        body.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
