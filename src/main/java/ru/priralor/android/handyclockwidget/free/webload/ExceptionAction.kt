/*
 * Turns a script node into a failure: in debug mode it logs the input, stores the
 * getContentEncoded text through setErrorText, then throws that text, so exec never returns
 * normally.
 */
package ru.priralor.android.handyclockwidget.free.webload

import java.io.IOException

import org.json.JSONException
import org.jsoup.nodes.Element

internal class ExceptionAction(mNode: Element, mParentAction: BaseAction?, mAccount: AccountWebParser) : BaseAction(mNode, mParentAction, mAccount) {
    @Throws(IOException::class, JSONException::class)
    override fun exec(contentPar: String): String {
        if (mParser.mDebug)
            log (contentPar)
        val exceptionText = getContentEncoded(contentPar)
        mParser.mAccount.setErrorText(exceptionText)
        throw Exception(exceptionText)

    }
}
