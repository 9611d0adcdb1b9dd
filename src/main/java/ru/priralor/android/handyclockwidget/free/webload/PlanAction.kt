/*
 * Hands the result of getContentEncoded for the incoming text to the account's setPlan and returns
 * the original content unchanged.
 */
package ru.priralor.android.handyclockwidget.free.webload

import org.jsoup.nodes.Element

class PlanAction( mNode: Element, mParentAction: BaseAction, mAccount: AccountWebParser): BaseAction( mNode, mParentAction, mAccount) {
    override fun exec(contentPar: String): String {
        mParser.mAccount.setPlan( getContentEncoded(contentPar) )
        return contentPar
    }
}
