/*
 * Previews one reply as text, with an optional WebView for its URL and a checkbox for its embargo
 * state. onCreate copies the arguments into fields, onCreateView applies them to the views, and
 * onResume re-applies the last-embargo label and reloads the URL. Clicking the checkbox dims the
 * content, saves the state through RepliesUtil.updateReplyEmbargo and notifies the host activity.
 * The web page is blanked on pause and can be reloaded through StartContent.
 */
package com.samsung.intrafficreply.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.samsung.intrafficreply.R;
import com.samsung.intrafficreply.interfaces.OnReplyEmbargoListener;
import com.samsung.intrafficreply.utils.LocaleUtil;
import com.samsung.intrafficreply.utils.RepliesUtil;

public class RepliesPreviewPage extends Fragment {
    private static final String TAG = RepliesPreviewPage.class.getSimpleName();
    /**
     * Argument keys read in onCreate; the value under DATA_ID is the id that
     * RepliesUtil.updateReplyEmbargo receives.
     */
    public static final String DATA_ID = "id";
    public static final String DATA_REPLY = "reply";
    public static final String DATA_URL = "url";
    public static final String DATA_EMBARGO = "embargo";
    public static final String DATA_LAST_EMBARGO = "last_embargo";
    public static final String DATA_NO_EMBARGO = "no_embargo";
    private CheckBox embargoCheckbox;
    private TextView replyTextView;
    private FrameLayout webviewCover;
    private WebView webview;

    private OnReplyEmbargoListener listener;

    /**
     * -1 means the arguments have not been read yet.
     */
    private int replyID = -1;
    private String _reply = null;
    private String _url = null;
    private boolean _embargo = false;
    private boolean _lastEmbargo = false;
    private boolean noEmbargo = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement the listener; if it doesn't, attaching fails with a
            // ClassCastException that names the context.
            listener = (OnReplyEmbargoListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnReplyEmbargoListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //we should deliver the reply and web url
        //also set embargo settings for this one.
        if (getArguments() != null) {
            if (replyID == -1) {
                // A missing key yields 0 for the id, false for the flags and null for the strings.
                replyID = getArguments().getInt(DATA_ID);
                _reply = getArguments().getString(DATA_REPLY);
                _url = getArguments().getString(DATA_URL);
                _embargo = getArguments().getBoolean(DATA_EMBARGO);
                _lastEmbargo = getArguments().getBoolean(DATA_LAST_EMBARGO);
                noEmbargo = getArguments().getBoolean(DATA_NO_EMBARGO);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this page
        View view = inflater.inflate(R.layout.replies_preview_page, container, false);
        // Without a URL, the reply goes into the plain-text view; with one, it goes into
        // R.id.reply.
        if (Url() == null) {
            replyTextView = view.findViewById(R.id.reply_plaintext);
        } else {
            replyTextView = view.findViewById(R.id.reply);
        }
        replyTextView.setVisibility(View.VISIBLE);//always show the short reply, we don't want the user not to see it at all.

        embargoCheckbox = view.findViewById(R.id.embargo);
        embargoCheckbox.setOnClickListener((clickedView) -> {
            OnEmbargoClick();
        });

        if (noEmbargo) {
            embargoCheckbox.setVisibility(View.GONE);
        }


        webviewCover = view.findViewById(R.id.web_cover);
        webviewCover.setVisibility(View.GONE);

        webview = view.findViewById(R.id.web);
        // Setting a WebViewClient keeps the links that the page opens inside this WebView.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient());
        webview.setWebChromeClient(new CustomWebChromeClient());
        webview.setBackgroundColor(Color.WHITE);


        // Each setter uses the views found above, so these calls must come after the lookups.
        Reply(_reply);
        Url(_url);
        Embargo(_embargo);
        setLastEmbargo(_lastEmbargo);

        // A null URL hides the WebView, which makes StartContent and StopContent return without
        // doing anything.
        webview.setVisibility(Url() == null ? View.GONE : View.VISIBLE);
        return view;
    }

    private void OnEmbargoClick() {
        // The checkbox already holds the new value, which is shown, saved under replyID and then
        // reported to the host.
        Embargo(embargoCheckbox.isChecked());
        RepliesUtil.updateReplyEmbargo(replyID, isEmbargo());
        if (listener != null) {
            listener.onReplyEmbargo();
        }
    }

    @Override
    public void onPause() {
        // Blanking the page on pause stops its web content while this page is not in front.
        StopContent();
        super.onPause();

    }

    @Override
    public void onResume() {
        //refresh the last-embargo state and reload the content
        setLastEmbargo(_lastEmbargo);
        // Reloading _url replaces the about:blank page that onPause loaded.
        Url(_url);
        super.onResume();
    }

    public void StartContent() {
        if (webview == null)
            return;
        if (webview.getVisibility() == View.GONE)
            return;
        // The page is reloaded only when StopContent blanked it, so content that is already
        // showing is not restarted.
        if ("about:blank".equals(webview.getUrl()))
            Url(_url);
    }

    public void StopContent() {
        if (webview == null)
            return;
        if (webview.getVisibility() == View.GONE)
            return;
        webview.loadUrl("about:blank");
    }

    public String Reply() {
        // Reads from the view, so it needs onCreateView to have run.
        return replyTextView.getText().toString();
    }

    public void Reply(String reply) {
        replyTextView.setText(reply);
    }

    public boolean isEmbargo() {
        return _embargo;
    }

    public void Embargo(boolean embargo) {
        // setChecked is skipped when the box already matches, as it does when OnEmbargoClick
        // passes the box's own state.
        if (embargoCheckbox.isChecked() != embargo) {
            embargoCheckbox.setChecked(embargo);
         }
         _embargo = embargo;
         // An embargoed reply fades to half opacity over 500 ms, and clearing the embargo fades it
         // back to full.
         if (embargo) {
             replyTextView.animate().setDuration(500);
             replyTextView.animate().alpha(0.5f);
             webview.animate().setDuration(500);
             webview.animate().alpha(0.5f);
         } else {
             replyTextView.animate().setDuration(500);
             replyTextView.animate().alpha(1.0f);
             webview.animate().setDuration(500);
             webview.animate().alpha(1.0f);
         }
    }

    public String Url() {
        return _url;
    }

    public void Url(String url) {
        // This only loads the page; _url stays as given in the arguments.
        webview.loadUrl(url);
    }

    public boolean LastEmbargo() {
        return _lastEmbargo;
    }

    public void setLastEmbargo(boolean lastEmbargo) {
        // The field is updated even before the view exists, and onCreateView applies the label and
        // enabled state later.
        _lastEmbargo = lastEmbargo;
        if (embargoCheckbox != null) {
            if (_lastEmbargo)
                embargoCheckbox.setText(LocaleUtil.getContext().getString(R.string.settings_replies_optout_last));
             else
                embargoCheckbox.setText(LocaleUtil.getContext().getString(R.string.settings_replies_optout));

            // When lastEmbargo is true, the checkbox is disabled, so its state cannot be changed
            // from this page.
            embargoCheckbox.setEnabled(!lastEmbargo);
        }
    }
}
