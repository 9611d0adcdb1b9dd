/*
 * Sets its ForEachAction parent's mIsBreak flag and returns an empty result; any other direct
 * parent makes exec throw.
 */
package ru.priralor.android.handyclockwidget.free.webload

import org.jsoup.nodes.Element

class BreakAction(mNode: Element, mParentAction: BaseAction?, mAccount: AccountWebParser) : BaseAction(mNode, mParentAction, mAccount)
{
    public override fun exec(contentPar: String): String {
        if ( mParentAction !is ForEachAction )
            throw Exception("Foreach action is required as parent of break")
        mParentAction.mIsBreak = true
        return ""
    }
}
