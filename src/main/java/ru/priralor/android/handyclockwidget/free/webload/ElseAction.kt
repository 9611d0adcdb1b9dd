/*
 * Valid only under a search or JSON action: it checks the parent's type and throws otherwise, then
 * sets mCanProcessChildren and passes the content on unchanged.
 */
package ru.priralor.android.handyclockwidget.free.webload

import org.jsoup.nodes.Element

internal class ElseAction(mNode: Element, mParentAction: BaseAction, mAccount: AccountWebParser) : BaseAction(mNode, mParentAction, mAccount) {
    override fun exec(contentPar: String): String {
        if (mParentAction !is SearchAction && mParentAction !is JSONAction)
            throw Exception("Search action required as parent of else")
        mCanProcessChildren = true
        return contentPar
    }

}
