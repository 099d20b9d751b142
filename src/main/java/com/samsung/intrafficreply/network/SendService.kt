/*
 * Each map entry becomes one URL-encoded form field POSTed to FEEDBACK_URL. The returned Call
 * sends nothing until executed or enqueued.
 */
package com.samsung.intrafficreply.network

import com.samsung.intrafficreply.constants.FeedbackGoogleForms
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface SendService {
    @FormUrlEncoded
    @POST(FeedbackGoogleForms.FEEDBACK_URL)
    fun uploadFeedBack(@FieldMap fields: Map<String, String>): Call<Void>
}
