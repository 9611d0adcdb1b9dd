/*
 * Narrows content either by a start/end marker pair or by a regular expression. It records whether
 * anything matched in mIsFound and mCanProcessChildren, and it returns the narrowed or rewritten
 * text.
 */
package ru.priralor.android.handyclockwidget.free.webload

import kotlin.sequences.Sequence
import kotlin.text.MatchResult
import kotlin.text.Regex
import org.jsoup.nodes.Element

class SearchAction( mNode: Element, mParentAction: BaseAction, mAccount: AccountWebParser): BaseAction( mNode, mParentAction, mAccount) {
    var mIsFound = false
    var mResultList: Sequence<MatchResult>? = null
    override fun exec(contentPar: String): String {
        mIsFound = false
        // Line breaks become spaces, so markers and patterns can span lines.
        var result = getContentEncoded(contentPar).replace("\n", " ").replace("\r", " ")

        val start = attr("start", "", true, true )
        val end = attr("end", "", true, true )
        val regEx = attr("regex", "", true, true )
        val group = attr("group", "0", true, true ).toInt()
        val replace = attr("replace", "", true, true  )
        if ( start.isNotEmpty() && end.isNotEmpty() ) {
            val posStart = result.indexOf( start )
            val posEnd = result.indexOf( end, posStart + start.length )
            if ( posStart != -1 && posEnd != -1) {
                // The slice keeps the start marker and drops the end one: in a<b>x</b>c, <b> sits
                // at 1 and </b> is found from 4 at 5, giving <b>x.
                val substr = result.substring(posStart, posEnd)
                if (substr.isNotEmpty()) {
                    mIsFound = true
                    result = substr
                }
            }
        } else if ( regEx.isNotEmpty() ) {
            val searcher = Regex( regEx  )
            mIsFound = searcher.containsMatchIn( result )
            // With a replace attribute every match is replaced, and mIsFound still shows whether
            // any match existed.
            if ( mNode.hasAttr("replace") ) {
                result = result.replace( searcher, replace )
            } else {
                mResultList = searcher.findAll( result )
                if ( mResultList?.count()!! > 0 )
                    if ( group == 0 )
                        // Only the first match is used; group 0 takes the whole match, and any
                        // other group throws if it did not take part.
                        result = mResultList!!.first().value
                    else
                        result = mResultList!!.first().groups[group]!!.value
            }
        }
        // With no markers and no regex, mIsFound stays false and the flattened text is returned.
        mCanProcessChildren = mIsFound
        if (mParser.mDebug) {
            if (mIsFound) {
                log("found!")
                log(result)
            } else
                log("not found :(")
        }
        return result;
    }
}
