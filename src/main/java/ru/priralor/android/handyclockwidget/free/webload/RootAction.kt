/*
 * Top action, accepting a null parent; in debug mode it logs the account ID and provider type, and
 * it returns the content unchanged.
 */
package ru.priralor.android.handyclockwidget.free.webload

import org.jsoup.nodes.Element

class RootAction( mNode: Element, mParentAction: BaseAction?, mAccount: AccountWebParser): BaseAction( mNode, mParentAction, mAccount) {
    override fun exec(contentPar: String): String {
        if (mParser.mDebug)
            log("AccountWebParser.parse( ${mParser.mAccount.ID}, ${mParser.mAccount.ProviderType} )")
        return contentPar
    }
}
