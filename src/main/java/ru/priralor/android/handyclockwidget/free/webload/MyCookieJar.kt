package ru.priralor.android.handyclockwidget.free.webload

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class MyCookieJar : CookieJar {
    private var cookies: List<Cookie>? = emptyList()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Each response replaces the whole list, so requests carry only the matching cookies
        // from the latest response.
        this.cookies = cookies
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return cookies?.filter { it.matches(url) } ?: ArrayList()
    }
}
