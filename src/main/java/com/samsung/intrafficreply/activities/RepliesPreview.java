/*
 * Shows each saved reply of the chosen reply type as a swipeable page and lets the user step
 * through them. SetupPager fills the static fragments list from preferences, and the pager adapter
 * reads that same list, so the list must be filled before the adapter is set. Page-change
 * callbacks track the previous and active page indices, and once scrolling settles they stop the
 * content of the page left and start the content of the page reached. When a reply's embargo
 * changes, onReplyEmbargo recomputes which pages are flagged as the last reply without embargo.
 */
package com.samsung.intrafficreply.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.viewpager.widget.ViewPager;

import com.samsung.intrafficreply.App;
import com.samsung.intrafficreply.R;
import com.samsung.intrafficreply.fragments.RepliesPreviewPage;
import com.samsung.intrafficreply.interfaces.OnReplyEmbargoListener;
import com.samsung.intrafficreply.utils.AnalyticsUtil;
import com.samsung.intrafficreply.utils.LocaleUtil;
import com.samsung.intrafficreply.utils.RepliesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RepliesPreview extends AppCompatActivity implements ViewPager.OnPageChangeListener, OnReplyEmbargoListener {
    private static final String TAG = RepliesPreview.class.getSimpleName();


    ViewPager viewpager;
    RepliesPreviewPagerAdapter adapter;
    Button buttonDone;
    Button buttonNext;
    /**
     * Static so the nested adapter can read it; each onCreate replaces it through SetupPager, and
     * instantiateItem overwrites its entries with the page objects the pager actually holds.
     */
    public static List<RepliesPreviewPage> fragments;

    /**
     * activePage starts at 0 and previousPage at -1, so the first settled scroll only starts page
     * 0 and stops nothing.
     */
    int activePage = 0;
    int previousPage = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.replies_preview);
        super.onCreate(savedInstanceState);

        SetupUI();
        SetupPager();

        updateUILanguage();

        AnalyticsUtil.ScreenOpenEvent("replies_view_reply");
    }

    /**
     * Both buttons share one listener, which tells them apart by view id.
     */
    void SetupUI() {
        buttonDone = findViewById(R.id.button_done);
        buttonNext = findViewById(R.id.button_next);

        buttonDone.setOnClickListener(onButtonClick);
        buttonNext.setOnClickListener(onButtonClick);
    }

    /**
     * updateReplies runs before the adapter is created because getCount and getItem read
     * fragments; it also sets buttonNext's visibility, so SetupUI must have run first.
     */
    void SetupPager() {
        fragments = new ArrayList<>();
        updateReplies();

        viewpager = findViewById(R.id.viewpager);
        adapter = new RepliesPreviewPagerAdapter(getSupportFragmentManager());
        viewpager.setAdapter(adapter);
        viewpager.addOnPageChangeListener(this);
    }

    /**
     * Because getItemPosition returns POSITION_NONE, this makes the pager drop and rebuild every
     * page.
     */
    void updatePages() {
        viewpager.getAdapter().notifyDataSetChanged();
    }

    void updateReplies() {
        String selected = App.Companion.getApp().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("reply_type", "generic");

        SharedPreferences replies_sharedpreferences = null;
        // Only "fun" and "generic" select a preferences file; any other value leaves it null, the
        // map empty and the pager with no pages.
        switch (selected) {
            case "fun":
                replies_sharedpreferences = App.Companion.getApp().getSharedPreferences("replies_fun", Context.MODE_PRIVATE);
                break;
            case "generic":
                replies_sharedpreferences = App.Companion.getApp().getSharedPreferences("replies_generic", Context.MODE_PRIVATE);
                break;
        }

        // Computed once here, so every page built in this pass gets the same answer.
        boolean onlyOneReplyWithNoEmbargo = RepliesUtil.replyNoEmbargoCount() <= 1;
        Map<String, ?> replies_list = Collections.emptyMap();
        if (replies_sharedpreferences != null)
            replies_list = replies_sharedpreferences.getAll();

        PercentFrameLayout.LayoutParams layoutParams = (PercentFrameLayout.LayoutParams) buttonDone.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo info = layoutParams.getPercentLayoutInfo();

        // With exactly one reply, Next is hidden and Done takes the full width; any other count,
        // including zero, shows both buttons at half width each.
        if (replies_list.size() == 1) {
            buttonNext.setVisibility(View.GONE);
            info.widthPercent = 1.0f;
        }
        else {
            buttonNext.setVisibility(View.VISIBLE);
            info.widthPercent = 0.5f;
        }

        // each key is "id|reply text", the value is the reply's embargo flag
        for (Map.Entry<String, ?> entry : replies_list.entrySet()) {
            boolean replyEmbargo = entry.getValue().toString().toLowerCase().equals("true");

            try {
                // A key without a "|" throws at splits[1], and a non-numeric id throws at
                // parseInt; the catch then skips only that entry.
                String[] splits = entry.getKey().split("\\|");
                if (splits.length > 0) {
                    RepliesPreviewPage rep = new RepliesPreviewPage();
                    Bundle bundle = new Bundle();

                    bundle.putInt("id", Integer.parseInt(splits[0]));
                    if (replies_list.size() == 1)
                        bundle.putBoolean("no_embargo", true);

                    // The link is split off only when "http" is found after the first character:
                    // "Driving now http…" gives pos 12, reply "Driving now " and url from "http"
                    // on, while text starting with "http" stays whole in reply.
                    int pos = splits[1].toLowerCase().indexOf("http");
                    if (pos > 0) {
                        bundle.putString("reply", splits[1].substring(0, pos));
                        bundle.putString("url", splits[1].substring(pos));
                    } else {
                        bundle.putString("reply", splits[1]);
                    }
                    bundle.putBoolean("embargo", replyEmbargo);
                    // When at most one reply is free of embargo, that free reply is marked as the
                    // last one.
                    if (onlyOneReplyWithNoEmbargo && !replyEmbargo) {
                        bundle.putBoolean("last_embargo", true);
                    }
                    rep.setArguments(bundle);
                    fragments.add(rep);
                }
            } catch (Exception ignore) {

            }
        }
    }

    private View.OnClickListener onButtonClick = view -> {
        int view_id = view.getId();
        switch (view_id) {
            case R.id.button_done:
                this.onBackPressed();
                break;
            case R.id.button_next:
                // Past the last page it wraps to the first: with 3 pages, Next on page 2 goes to
                // page 0.
                int nextItem = viewpager.getCurrentItem() + 1;
                if (nextItem >= fragments.size())
                    nextItem = 0;

                viewpager.setCurrentItem(nextItem, true);
                break;
        }
    };

    void updateUILanguage() {
        buttonDone.setText(LocaleUtil.getContext().getString(R.string.button_done));
        buttonNext.setText(LocaleUtil.getContext().getString(R.string.button_next));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Content is switched only once the pager settles, so pages passed during a drag are not
        // started.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            if (previousPage >= 0)
                fragments.get(previousPage).StopContent();
            if (activePage >= 0)
                fragments.get(activePage).StartContent();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Only a change of position shifts the pair, so repeated callbacks for the same page keep
        // previousPage intact.
        if (activePage != position) {
            previousPage = activePage;
            activePage = position;
        }
    }

    @Override
    public void onPageSelected(int page) {
    }

    static class RepliesPreviewPagerAdapter extends FragmentStatePagerAdapter {
        private static final String TAG = Onboarding.OnboardingPagerAdapter.class.getSimpleName();

        RepliesPreviewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Tells the pager that no old page keeps its place, so each one is rebuilt on
            // notifyDataSetChanged.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation the pager restores its saved pages; the list takes those, so that
            // StartContent and StopContent reach the pages shown.
            RepliesPreviewPage page = (RepliesPreviewPage) super.instantiateItem(container, position);
            fragments.set(position, page);
            return page;
        }
    }

    @Override
    public void onReplyEmbargo() {
        // Re-evaluates the flag over all pages against the current count of replies free of
        // embargo.
        int count = fragments.size();
        int total = RepliesUtil.replyNoEmbargoCount();

        // At most one free reply: each page not under embargo is marked last; otherwise every
        // page's mark is cleared, embargoed or not.
        if (total <= 1) {
            for (int i = 0; i < count; i++)
                if (!fragments.get(i).isEmbargo()) {
                    fragments.get(i).setLastEmbargo(true);
                }
        } else {
            for (int i = 0; i < count; i++) {
                fragments.get(i).setLastEmbargo(false);
            }
        }
    }

}
