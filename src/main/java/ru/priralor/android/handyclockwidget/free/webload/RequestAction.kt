/*
 * Performs one HTTP request described by the node. The url, header and param children, payload,
 * timeout and redirect mode feed Connection.loadWebContent, and the response body becomes the
 * returned content. Response headers are kept on the parser, and a status entry stays open while
 * the page loads.
 */
package ru.priralor.android.handyclockwidget.free.webload

import org.jsoup.nodes.Element
import ru.priralor.android.handyclockwidget.free.DebugApp
import ru.priralor.android.handyclockwidget.free.Prefs

class RequestAction( mNode: Element, mParentAction: BaseAction, mAccount: AccountWebParser): BaseAction( mNode, mParentAction, mAccount) {
    override fun exec(contentPar: String): String {
        val url = attr("url", "", true, true)
        val manual_redirect = attr("manual_redirect", "false", true, false) == "true"
        val headers = HashMap<String, String>()
        val params = HashMap<String, String>()
        for (header in mNode.children()) {
            if (header.tagName() == "header") {
                val name = attr(header, "name", "", false, true)
                val value = attr(header, "value", "", false, true)
                headers[name] = value
                if ( mParser.mDebug )
                    log("header: $name=$value")
            }
            if ( header.tagName() == "param")
                params[attr(header, "name", "", true, true)] = attr(header, "value", "", false, true)
        }
        val id = StatusText.mStatus.Start("Loading web page", false)
        var postData: String? = attr("payload", "", true, true)
        var timeout = attr( "timeout", Prefs.mConnectionTimeout.toString(), false, true ).toInt()
        // The attribute can only raise the timeout: with a preference of 30 and timeout=10 the
        // result is 30, and a non-numeric value makes toInt throw.
        timeout = timeout.coerceAtLeast( Prefs.mConnectionTimeout )
        if ( mParser.mDebug )
            log("timeout: $timeout")
        if ( postData.isNullOrEmpty() ) {
            postData = ""
            for ((key, value) in params )
                // With no payload, params are joined as key=value& in HashMap order, so a=1 and
                // b=2 give a=1&b=2& with a trailing ampersand.
                postData += "$key=$value&"
            // No payload and no params leave postData null.
            if ( postData.isNullOrEmpty() )
                postData = null
        }
        if ( mParser.mDebug )
            log("postData:$postData")
        try {
            // toFileName runs on every request, so the log counter advances even when no log file
            // is written.
            var fileName = AccountWebParser.mLogDir + toFileName( url )
            val result = Connection.loadWebContent( url, postData, headers, manual_redirect, timeout )
            mParser.mResponseHeaders = result.mResponseHeaders
            if ( mParser.mDebug )
                log("response code: ${result.mResponseCode}")
            if ( mParser.mLogFile != null )
                DebugApp.CreateFile( null, fileName, result.mContent )
            if ( mParser.mDebug )
                log(fileName)
            // An error text fails the action only when required is exactly true; otherwise the
            // content is returned despite the error.
            if (attr("required", "", true, false) == "true" && result.mErrorText.isNotEmpty())
                throw Exception(" ${result.mErrorText}, Response code = ${result.mResponseCode} ")
            // A 404 clears mCanProcessChildren, but its body is still returned.
            if ( result.mResponseCode == 404 )
                mCanProcessChildren = false
            return result.mContent
        } finally {
            StatusText.mStatus.End(id)
        }
    }
    private fun toFileName( link: String ): String {
        mParser.mLogFileNum++
        return "${mParser.mLogFileNum}_" + link.replace("/", "_").replace(":", "") + ".html"
    }
}
