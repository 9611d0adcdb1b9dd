/*
 * Finds table rows in page content for child actions, passing the content itself through
 * unchanged.
 */
package ru.priralor.android.handyclockwidget.free.webload

import kotlin.sequences.Sequence
import kotlin.text.MatchResult

import org.jsoup.nodes.Element

class TableAction(
    mNode: Element,
    mParentAction: BaseAction,
    mAccount: AccountWebParser
) : BaseAction(mNode, mParentAction, mAccount) {
    var mResultList: Sequence<MatchResult>? = null
    override fun exec(contentPar: String): String {
        // Each match is one table row
        mResultList = "<tr((.|\\t|\\n|\\s)*?)</tr>".toRegex().findAll(contentPar)
        // Content with no closing row tag yields zero matches, so the flag becomes false.
        mCanProcessChildren = mResultList!!.count() > 0
        return contentPar
    }
}
