package com.samsung.intrafficreply.fragments

import android.view.View
import androidx.fragment.app.Fragment

/**
 * [Fragment] used as different pages for onboarding
 */
abstract class AbstractOnboardingPage : Fragment() {

    /**
     * Returns if the current page is visible
     */
    abstract fun pageVisible(): Boolean

    /**
     * Sets the page visibility
     */
    abstract fun setPageVisible(pageVisible: Boolean)

    /**
     * Click listener for the Call-To-Action button on the page, null by default
     */
    open var clickCTA: View.OnClickListener? = null
}
