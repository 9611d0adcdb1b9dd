package ru.priralor.android.handyclockwidget.free.webload

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import ru.priralor.android.handyclockwidget.free.RequestResult

/**
 * HTTP through okhttp. Every request goes through one client, so the cookies MyCookieJar keeps
 * from a response go with the requests after it. Timeouts are in milliseconds.
 */
class Connection(url: String, timeout: Int) {
    private val mResponse: Response = client(timeout, false).newCall(Request.Builder().url(url).build()).execute()

    /**
     * The body of a GET that follows redirects; an error status throws, as HttpURLConnection does.
     */
    val inputStream: InputStream
        get() {
            if (!mResponse.isSuccessful)
                throw IOException("HTTP ${mResponse.code} ${mResponse.message}")
            return mResponse.body!!.byteStream()
        }

    fun disconnect() {
        mResponse.close()
    }

    companion object {
        private val mClient = OkHttpClient.Builder().cookieJar(MyCookieJar()).build()

        private fun client(timeout: Int, manualRedirect: Boolean): OkHttpClient =
            mClient.newBuilder()
                .connectTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
                .readTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
                .followRedirects(!manualRedirect)
                .followSslRedirects(!manualRedirect)
                .build()

        /**
         * A GET, or a POST of postData (form-encoded unless the headers give a Content-Type).
         * Nothing throws: a failed request leaves code 0, empty content and the exception as
         * error text; a status of 400 or more keeps its content and sets the error text.
         */
        fun loadWebContent(url: String, postData: String?, headers: HashMap<String, String>?, manualRedirect: Boolean, timeout: Int): RequestResult {
            val result = RequestResult()
            result.mContent = ""
            result.mErrorText = ""
            try {
                val request = Request.Builder().url(url)
                if (headers != null)
                    for ((name, value) in headers)
                        request.header(name, value)
                if (postData != null) {
                    val type = headers?.entries?.firstOrNull { it.key.equals("Content-Type", true) }?.value
                    request.post(postData.toByteArray().toRequestBody((type ?: "application/x-www-form-urlencoded").toMediaTypeOrNull()))
                }
                client(timeout, manualRedirect).newCall(request.build()).execute().use { response ->
                    result.mResponseCode = response.code
                    for ((name, value) in response.headers)
                        result.mResponseHeaders[name] = value
                    result.mContent = response.body!!.string()
                    if (response.code >= 400)
                        result.mErrorText = "HTTP ${response.code} ${response.message}".trim()
                    result.mDebugText = "${response.request.method} ${response.request.url}\n${response.code} ${response.message}\n${response.headers}"
                }
            } catch (e: Exception) {
                result.mErrorText = e.toString()
                result.mDebugText = e.toString() + "\n"
            }
            return result
        }
    }
}
