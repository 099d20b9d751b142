/*
 * Runs the onboarding walkthrough: a ViewPager over a list of page fragments, with a matching list
 * of full-screen backgrounds that cross-fade as the user swipes. SetupPager builds both lists in
 * the same order. The location page is added only when ErrorUtil.locationError() is true, and the
 * battery-optimisation page only on API 23 or higher. The final page switches between a ready page
 * and a discover page according to ErrorUtil.hasErrors, rechecked on resume, whenever scrolling
 * stops and before skipping. activePage and previousPage come from scroll callbacks and drive the
 * button labels, page animations and analytics events.
 */
package com.samsung.intrafficreply.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.samsung.intrafficreply.R;
import com.samsung.intrafficreply.fragments.AbstractOnboardingPage;
import com.samsung.intrafficreply.fragments.OnboardingApplications;
import com.samsung.intrafficreply.fragments.OnboardingDiscover;
import com.samsung.intrafficreply.fragments.OnboardingDozeMode;
import com.samsung.intrafficreply.fragments.OnboardingFeature;
import com.samsung.intrafficreply.fragments.OnboardingLocation;
import com.samsung.intrafficreply.fragments.OnboardingNotifications;
import com.samsung.intrafficreply.fragments.OnboardingReady;
import com.samsung.intrafficreply.utils.AlertDialogUtil;
import com.samsung.intrafficreply.utils.AnalyticsUtil;
import com.samsung.intrafficreply.utils.ErrorUtil;
import com.samsung.intrafficreply.utils.LocaleUtil;
import com.samsung.intrafficreply.utils.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class Onboarding extends AppCompatActivity implements ViewPager.OnPageChangeListener
{
	private static final String TAG = Onboarding.class.getSimpleName();

	// Layout elements

	ViewPager     viewpager;
	FrameLayout   pageBackgrounds;
	/**
	 * Its getItem returns the instances held in fragments, so the list alone decides page order
	 * and count.
	 */
	OnboardingPagerAdapter adapter;

	Button buttonLeft;
	Button buttonRight;

	OnboardingFeature         onboardingFeature;
	OnboardingNotifications   onboardingNotifications;
	OnboardingApplications    onboardingApplications;
	OnboardingLocation        onboardingLocation;
	OnboardingDozeMode        onboardingDozeMode;
	OnboardingReady           lastPageFragment;
	OnboardingDiscover        lastPageFragmentError;

	/**
	 * Two candidate backgrounds for the final page; UpdateLastPage swaps them in together with the
	 * matching final fragment.
	 */
	ImageView lastPageBackground;
	ImageView lastPageBackgroundError;

	/**
	 * Static, so it is shared across instances; each onCreate rebuilds it through SetupPager, and
	 * onDestroy empties it.
	 */
	public static List<AbstractOnboardingPage> fragments;
	/**
	 * Parallel to fragments: index i holds the background for page i, which onPageScrolled relies
	 * on when fading.
	 */
	List<ImageView>           backgrounds;

	// Active Page

	int previousPage = -1;

	/**
	 * Index last reported by onPageScrolled; previousPage holds the one before it, with -1 meaning
	 * none.
	 */
	int activePage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set layout resource

		setContentView(R.layout.onboarding);

		super.onCreate(savedInstanceState);

		// Setup UI

		SetupPager();
		// Must follow SetupPager, since it attaches button listeners to the page fragments created
		// there.
		SetupUI();

		// Analytics

		AnalyticsUtil.OnboardingShowEvent();
		// Page events are otherwise sent only when scrolling goes idle, so the first page is
		// logged here.
		AnalyticsUtil.OnboardingPageEvent("page_feature");

		// Show initial animations

		StartPageAnimationDelayed(250);
	}

	@Override
	public void onBackPressed()
	{
		// On any page after the first, back steps one page with animation; on the first page the
		// task is sent to the background rather than this activity being finished.
		if (viewpager != null && viewpager.getCurrentItem() > 0)
		{
			viewpager.setCurrentItem(viewpager.getCurrentItem() - 1, true);
		}
		else
		{
			moveTaskToBack(true);
		}
	}

	@Override
	protected void onResume()
	{
		// Rechecks errors each time the screen returns, for example from a settings screen opened
		// by a page button, so the final page matches the current state.
		UpdateLastPage();

		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// The static list lets go of this screen's pages, whose listeners hold the screen.
		if (fragments != null && fragments.contains(onboardingFeature))
			fragments.clear();

		super.onDestroy();
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture)
	{

	}

	//region Setup UI

	void SetupPager()
	{
		// Each page is created once and kept in a field, because OnCTAClick and UpdateLastPage
		// compare pages against these exact instances.
		onboardingFeature       = new OnboardingFeature();
		onboardingNotifications = new OnboardingNotifications();
		onboardingApplications  = new OnboardingApplications();
		lastPageFragment        = new OnboardingReady();
		lastPageFragmentError   = new OnboardingDiscover();

		fragments = new ArrayList<>();

		fragments.add(onboardingFeature);
		fragments.add(onboardingNotifications);
		fragments.add(onboardingApplications);

		// Example: with a location error on API 23 or higher the pages are feature, notifications,
		// applications, location, doze, discover (indexes 0 to 5); with neither, there are only
		// four.
		if (ErrorUtil.locationError())
		{
			onboardingLocation = new OnboardingLocation();

			fragments.add(onboardingLocation);
		}

		// The doze page depends on the API level, as its background below does.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			onboardingDozeMode = new OnboardingDozeMode();

			fragments.add(onboardingDozeMode);
		}

		// Setup always ends with the discover page; UpdateLastPage swaps it for the ready page
		// when no errors remain.
		fragments.add(lastPageFragmentError);

		pageBackgrounds = findViewById(R.id.backgrounds);

		ImageView background0 = pageBackgrounds.findViewById(R.id.background_feature);
		ImageView background1 = pageBackgrounds.findViewById(R.id.background_notifications);
		ImageView background2 = pageBackgrounds.findViewById(R.id.background_applications);
		ImageView background3 = pageBackgrounds.findViewById(R.id.background_location);
		ImageView background4 = pageBackgrounds.findViewById(R.id.background_doze_mode);

		lastPageBackground      = pageBackgrounds.findViewById(R.id.background_ready);
		lastPageBackgroundError = pageBackgrounds.findViewById(R.id.background_discover);

		backgrounds = new ArrayList<>();

		backgrounds.add(background0);
		backgrounds.add(background1);
		backgrounds.add(background2);

		if (ErrorUtil.locationError())
		{
			backgrounds.add(background3);
		}

		// The same condition as the doze page above keeps background indexes matched to pages.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			backgrounds.add(background4);
		}

		// The backgrounds must be kept in step by hand, so UpdateLastPage replaces the final
		// entries of both lists together.
		backgrounds.add(lastPageBackgroundError);

		viewpager = findViewById(R.id.viewpager);
		adapter   = new OnboardingPagerAdapter(getSupportFragmentManager());

		viewpager.setAdapter(adapter);
		viewpager.addOnPageChangeListener(this);

		TabLayout pageIndicator = findViewById(R.id.indicator);

		// Passing true lets the indicator refresh when the adapter's contents change, so its dot
		// count follows the swaps made in UpdateLastPage.
		pageIndicator.setupWithViewPager(viewpager, true);
	}

	void SetupUI()
	{
		// Set buttons

		buttonLeft  = findViewById(R.id.button_left);
		buttonRight = findViewById(R.id.button_right);

		// Both bottom buttons share OnButtonClick, which dispatches on the view id.
		buttonLeft.setOnClickListener (this::OnButtonClick);
		buttonRight.setOnClickListener(this::OnButtonClick);

		// Set button CTAs

		onboardingNotifications.setClickCTA(OnCTAClick(onboardingNotifications));
		// Only the notifications, applications, location and doze pages get a page-button
		// listener. The location and doze fields stay null when SetupPager skipped those pages,
		// hence the checks.
		onboardingApplications.setClickCTA(OnCTAClick(onboardingApplications));

		if (onboardingLocation != null)
		{
			onboardingLocation.setClickCTA(OnCTAClick(onboardingLocation));
		}

		if (onboardingDozeMode != null)
		{
			onboardingDozeMode.setClickCTA(OnCTAClick(onboardingDozeMode));
		}
	}

	void UpdateLastPage()
	{
		// Only the final entry of each list is replaced. When it already matches the error state
		// the method returns before notifyDataSetChanged, so the pager is not rebuilt.
		if (Onboarding.fragments != null && backgrounds != null)
		{
			if (ErrorUtil.INSTANCE.hasErrors(this))
			{
				if (Onboarding.fragments.get(Onboarding.fragments.size() - 1) == lastPageFragmentError)
				{
					return;
				}
				// Fragment equality is by identity and each instance appears once, so removing by
				// object drops exactly the final entry.
				Onboarding.fragments.remove(Onboarding.fragments.get(Onboarding.fragments.size() - 1));
				Onboarding.fragments.add(lastPageFragmentError);

				backgrounds.remove(backgrounds.get(backgrounds.size() - 1));
				backgrounds.add(lastPageBackgroundError);
			}
			else
			{
				if (Onboarding.fragments.get(Onboarding.fragments.size() - 1) == lastPageFragment)
				{
					return;
				}
				Onboarding.fragments.remove(Onboarding.fragments.get(Onboarding.fragments.size() - 1));
				Onboarding.fragments.add(lastPageFragment);

				backgrounds.remove(backgrounds.get(backgrounds.size() - 1));
				backgrounds.add(lastPageBackground);
			}

			if (viewpager.getAdapter() != null)
			{
				// Together with getItemPosition returning POSITION_NONE, this makes every page
				// reload, picking up the new final fragment.
				viewpager.getAdapter().notifyDataSetChanged();
			}
		}
	}

	void UpdateButtons()
	{
		// Example: with five pages, activePage 0 shows Skip and Next, and activePage 4 shows Back
		// and Done.
		if (activePage == 0)
		{
			buttonLeft.setText(getString(R.string.button_skip));
		}
		else
		{
			buttonLeft.setText(getString(R.string.button_back));
		}

		if (activePage == (fragments.size() - 1))
		{
			buttonRight.setText(getString(R.string.button_done));
		}
		else
		{
			buttonRight.setText(getString(R.string.button_next));
		}
	}

	//endregion

	//region Notifications CTA

	void ShowNotificationsSettings()
	{
		// Opens the system screen where the user grants notification listener access.
		Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);
	}

	//endregion

	//region Applications CTA

	void ShowApplicationsSettings()
	{
		startActivity(new Intent(this, Applications.class));
	}

	//endregion

	//region Location CTA

	void ShowLocationSettingsDialog()
	{
		// Text comes from LocaleUtil's context so the dialog follows the app's language; the
		// positive button runs ShowLocationSettings and the negative one does nothing.
		AlertDialogUtil.Show(
			this,
			LocaleUtil.getContext().getString(R.string.alert_location_header),
			LocaleUtil.getContext().getString(R.string.alert_location_body),
			LocaleUtil.getContext().getString(R.string.alert_positive),   this::ShowLocationSettings,
			LocaleUtil.getContext().getString(R.string.alert_negative),   this::DenyLocationSettings,
			null,
			null
		);
	}

	/**
	 * Returns Unit so the method reference fits the Kotlin function type AlertDialogUtil.Show
	 * takes.
	 */
	Unit ShowLocationSettings()
	{
		PermissionUtil.requestPermission(this, PermissionUtil.PERMISSION_LOCATION);
		return Unit.INSTANCE;
	}

	Unit DenyLocationSettings()
	{
		return Unit.INSTANCE;
	}

	//endregion

	//region UI Events

	void OnButtonClick(View view)
	{
		switch (view.getId())
		{
			case R.id.button_cta_notifcations:
			{
				ShowNotificationsSettings();

				break;
			}
			case R.id.button_cta_applications:
			{
				ShowApplicationsSettings();

				break;
			}
			case R.id.button_cta_location:
			{
				ShowLocationSettingsDialog();

				break;
			}
			case R.id.button_left :
			{
				// UpdateLastPage runs first so the skip lands on the final page that matches the
				// current error state, and the last index is read after that swap.
				if (viewpager.getCurrentItem() == 0)
				{
					UpdateLastPage();

					viewpager.setCurrentItem(Onboarding.fragments.size() - 1, true);

					AnalyticsUtil.OnboardingSkipEvent();
				}
				else
				{
					viewpager.setCurrentItem(viewpager.getCurrentItem() - 1, true);
				}

				break;
			}
			case R.id.button_right:
			{
				// On the final page, where the label reads Done, this opens Home instead of
				// paging.
				if (activePage == (fragments.size() - 1))
				{
					startActivity(new Intent(this, Home.class));
				}
				else
				{
					viewpager.setCurrentItem(viewpager.getCurrentItem() + 1, true);
				}

				break;
			}
		}
	}

	View.OnClickListener OnCTAClick(AbstractOnboardingPage pageFragment)
	{
		// The listener picks its action by comparing the captured page with the stored fields by
		// reference, so a page not matched here does nothing. The location page requests the
		// permission directly, without ShowLocationSettingsDialog.
		return (View v) ->
		{
			if (pageFragment == onboardingNotifications)
			{
				ShowNotificationsSettings();
			}
			else if (pageFragment == onboardingApplications)
			{
				ShowApplicationsSettings();
			}
			else if (pageFragment == onboardingLocation)
			{
				ShowLocationSettings();
			}
			else if (pageFragment == onboardingDozeMode)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);

					// The package: URI names this app as the one to exempt from battery
					// optimisations.
					intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));

					startActivity(intent);
				}
			}
		};
	}

	//endregion

	//region Animations

	void StartPageAnimationDelayed(int delay)
	{
		// The Handler binds to the calling thread's looper, the main thread here; a delay of 0
		// still runs only after the current callback returns.
		new Handler().postDelayed(this::StartPageAnimation, delay);
	}

	void StartPageAnimation()
	{
		// Bounds check because the page list can be swapped or cleared between posting and
		// running.
		if (activePage < fragments.size() && fragments.get(activePage) != null)
		{
			fragments.get(activePage).setPageVisible(true);
		}
	}

	void StopPreviousPageAnimation()
	{
		// Hides previousPage only when it is a valid index different from activePage.
		if (activePage != previousPage && previousPage >= 0 && previousPage < fragments.size() && fragments.get(previousPage) != null)
		{
			fragments.get(previousPage).setPageVisible(false);
		}
	}

	//endregion

	//region View Pager Events

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		// position is the left of the two visible pages, and positionOffset runs from 0 to 1
		// towards the right one. For example, halfway from page 1 to page 2 gives position 1 and
		// offset 0.5, so background 2 is raised to the front at alpha 0.5. On the last page there
		// is no right background and nothing changes.
		int rightPosition = position + 1;

		if (rightPosition < backgrounds.size())
		{
			int invisiblePosition = (rightPosition < backgrounds.size() ? rightPosition : position);

			pageBackgrounds.bringChildToFront(backgrounds.get(invisiblePosition));

			backgrounds.get(invisiblePosition).setAlpha(Math.abs(positionOffset));
		}

		// activePage follows the scroll's left index, so on a backward swipe it moves to the
		// earlier page as soon as dragging starts; once scrolling is idle it equals the settled
		// page.
		if (activePage != position)
		{
			previousPage = activePage;
			activePage   = position;
		}
	}

	/**
	 * Page tracking happens in onPageScrolled instead.
	 */
	@Override
	public void onPageSelected(int position) { }

	@Override
	public void onPageScrollStateChanged(int state)
	{
		// Work is done only after the pager settles, so lists are swapped and buttons relabelled
		// between swipes, not during them.
		if (state == ViewPager.SCROLL_STATE_IDLE)
		{
			UpdateLastPage();

			UpdateButtons();

			// If last page is selected, ensure all backgrounds are visible

			if (activePage == fragments.size() - 1)
			{
				// Example: with five backgrounds, indexes 0 to 2 become fully opaque and the last
				// two are left as they are.
				for (int i = 0, size = backgrounds.size() - 2; i < size; i ++)
				{
					backgrounds.get(i).setAlpha(1.0f);
				}

				// Adjust page indexes to stop animation in all pages

				int tempPreviousPage = previousPage;

				// previousPage steps through every page before the last one, hiding each. The real
				// value is then restored.
				for (previousPage = 0; previousPage < activePage; previousPage++)
					StopPreviousPageAnimation();

				previousPage = tempPreviousPage;
			}
			else
			{
				StopPreviousPageAnimation();
			}

			// Runs after the stop calls, so the newly active page is shown after the earlier ones
			// are hidden.
			StartPageAnimationDelayed(0);

			// Log page to analytics

			Class pageType = fragments.get(activePage).getClass();

			// Only these six page types log an event; the doze page sends none.
			if (pageType == OnboardingFeature.class)
			{
				AnalyticsUtil.OnboardingPageEvent("page_feature");
			}
			else if (pageType == OnboardingNotifications.class)
			{
				AnalyticsUtil.OnboardingPageEvent("page_notifications");
			}
			else if (pageType == OnboardingApplications.class)
			{
				AnalyticsUtil.OnboardingPageEvent("page_applications");
			}
			else if (pageType == OnboardingLocation.class)
			{
				AnalyticsUtil.OnboardingPageEvent("page_location");
			}
			else if (pageType == OnboardingReady.class)
			{
				AnalyticsUtil.OnboardingPageEvent("page_complete");
			}
			else if (pageType == OnboardingDiscover.class)
			{
				AnalyticsUtil.OnboardingPageEvent("page_complete_error");
			}
		}
	}

	//endregion

	//region Inner Classes

	class OnboardingPagerAdapter extends FragmentStatePagerAdapter
	{
		OnboardingPagerAdapter(FragmentManager fm)
		{
			// With this behaviour only the visible page is resumed, while the others go no further
			// than started.
			super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		OnboardingPagerAdapter(FragmentManager fm, int behavior)
		{
			super(fm, behavior);
		}

		@Override
		public Fragment getItem(int position)
		{
			// Returns the stored instances rather than new ones, so each position maps to the
			// object kept in fragments.
			return fragments.get(position);
		}

		@Override
		public int getCount()
		{
			return fragments.size();
		}

		@Override
		public int getItemPosition(Object object)
		{
			// Force refresh, otherwise doesn't update when fragments change

			return POSITION_NONE;
		}
	}

	//endregion
}
