/*
 * Stores the resolved name and value (or the input) as a cookie in the parser's shared map,
 * passing input through unchanged.
 */
package ru.priralor.android.handyclockwidget.free.webload

import org.jsoup.nodes.Element

class CookieAction(mNode: Element, mParentAction: BaseAction, mAccount: AccountWebParser ): BaseAction(mNode, mParentAction, mAccount)
{
    public override fun exec(contentPar: String): String {
        mParser.mCookiesMap[Name()] = attr("value", contentPar, false, true)
        return contentPar
    }
}
