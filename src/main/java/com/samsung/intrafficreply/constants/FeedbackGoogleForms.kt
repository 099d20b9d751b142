package com.samsung.intrafficreply.constants

/**
 * Defines constants for Online feedback form.
 */
object FeedbackGoogleForms {
    /**
     * Url of page where form is hosted.
     */
    const val BASE_URL = "https://docs.google.com/"
    /**
     * Relative url of feedback form.
     */
    const val FEEDBACK_URL =
        "/forms/d/e/FORM_ID_PLACEHOLDER/formResponse"
    // <editor-fold desc="Form field identifiers">
    const val FIELD_EMAIL: String = "entry.943528219"
    /**
     * Each value is the form's input name that the matching answer is posted under; the values
     * must match the form.
     */
    const val FIELD_NAME: String = "entry.905900224"
    const val FIELD_FEEDBACK: String = "entry.2121775982"
    const val FIELD_APP_VERSION: String = "entry.1556124308"
    const val FIELD_APP_LANGUAGE_USER: String = "entry.687493439"
    const val FIELD_APP_LANGUAGE_DEVICE: String = "entry.478755674"
    const val FIELD_APP_SETTINGS: String = "entry.954641759"
    const val FIELD_DEVICE_METADATA: String = "entry.1662115524"
    const val FIELD_APP_FIRST_INSTALLED: String = "entry.510645955"

    const val FIELD_DEVICE: String = "entry.1366371345"
    const val FIELD_DEVICE_OS: String = "entry.160843869"

    const val FIELD_DEVICE_SCREEN_SIZE: String = "entry.1458048202"
    // </editor-fold>
}
