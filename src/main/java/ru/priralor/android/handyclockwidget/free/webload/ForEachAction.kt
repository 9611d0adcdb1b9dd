/*
 * Runs its child actions once for each item the parent action produced, and picks how to iterate
 * by the parent's type: search matches, table rows, JSON array entries or JSON object keys. Any
 * other parent throws. mIsBreak is checked before each item, so setting it while one item is
 * parsed skips the rest. Under a search parent, exec lets the children run only when that search
 * found something.
 */
package ru.priralor.android.handyclockwidget.free.webload

import java.io.IOException
import java.text.ParseException
import java.util.concurrent.ExecutionException

import org.json.JSONException
import org.jsoup.nodes.Element

internal class ForEachAction(mNode: Element, mParentAction: BaseAction, mAccount: AccountWebParser) : BaseAction(mNode, mParentAction, mAccount) {
    var mIsBreak = false
    override fun exec(contentPar: String): String {
        if (mParentAction is SearchAction)
            mCanProcessChildren = mParentAction.mIsFound
        return contentPar
    }

    @Throws(IOException::class, InterruptedException::class, ParseException::class, ExecutionException::class, JSONException::class)
    override fun parse(contentPar: String) {
        if (mParentAction is SearchAction && mParentAction.mResultList != null) {
            mIsBreak = false
            for (s in mParentAction.mResultList!!) {
                if ( mIsBreak  )
                    break
                if (mParser.mDebug)
                    log("foreach item: ${s.value}" )
                super.parse(s.value)
            }
        }
        else if (mParentAction is TableAction && mParentAction.mResultList != null){
            // The lazy, non-greedy group also spans tabs and newlines, which . alone does not
            // match; "<td>a</td><td>b</td>" yields two matches, one per cell.
            val regExp = Regex("<td((.|\\t|\\n|\\s)*?)</td>")
            val status = StatusText.mStatus.Start("Foreach", false)
            try {
                mIsBreak = false
                for (s in mParentAction.mResultList!!) {
                    if ( mIsBreak  )
                        break
                    if (mParser.mDebug)
                        log("foreach item: ${s.value}" )
                    // Rows with no cell are skipped. mResultTDList holds the current row's cells
                    // while its children run and is cleared after the last row, but an exception
                    // that leaves the loop skips that clearing; finally still ends the status
                    // entry.
                    mParser.mResultTDList = regExp.findAll(s.value)
                    if (mParser.mResultTDList!!.any()) {
                        super.parse(s.value)
                    }
                }
                mParser.mResultTDList = null
            } finally {
                StatusText.mStatus.End(status)
            }
        }
        else if (mParentAction is JSONArrayAction ) {
            if (mParentAction.mResultList != null) {
                mIsBreak = false
                // an item that is not a JSON object is parsed as its string value, which then stays for later items
                var itemContent = contentPar
                for (i in 0 until mParentAction.mResultList!!.length())
                    if ( mIsBreak  )
                        break
                    else {
                        try {
                            // Only an object entry updates mJSONObject; for any other entry the
                            // previous object stays in place.
                            mJSONObject = mParentAction.mResultList!!.getJSONObject(i)
                        }
                        catch (e: Exception){
                            itemContent = mParentAction.mResultList!!.getString(i)
                        }
                        if (mParser.mDebug)
                            log("foreach json array item: ${mJSONObject}")
                        super.parse(itemContent)
                    }

            }
        } else if (mParentAction is JSONAction) {
            val jsonObjectToEnum = mParentAction.mJSONObject!!
            mIsBreak = false
            for (key in jsonObjectToEnum.keys()) {
                if ( mIsBreak  )
                    break
                // Every value must be a JSON object, since getJSONObject throws otherwise; the
                // key, not the value, is passed as the children's content.
                mJSONObject = jsonObjectToEnum.getJSONObject(key)
                if (mParser.mDebug)
                    log("foreach json item: $mJSONObject")
                super.parse(key)
            }

        }
        else
            throw Exception("Search or Table or JSON or JSONArray action is required as parent of foreach ")
    }

}
