/*
 * OkHttp interceptor that adds HTTP Basic credentials, the OCS request header and a JSON Accept
 * header to every outgoing request, then passes it down the chain.
 */
package com.norlenix.android.api

import android.util.Base64
import okhttp3.Interceptor
import okhttp3.Response

class NextcloudAuthInterceptor(
    private val login: String,
    private val appPassword: String
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val credentials = "$login:$appPassword"
        // NO_WRAP keeps the Base64 output on one line, because a line break inside a header value
        // would make the header invalid.
        val basicAuth = "Basic " + Base64.encodeToString(
            credentials.toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP
        )
        val request = chain.request().newBuilder()
            .header("Authorization", basicAuth)
            .header("OCS-APIREQUEST", "true")
            .header("Accept", "application/json")
            .build()
        return chain.proceed(request)
    }
}
