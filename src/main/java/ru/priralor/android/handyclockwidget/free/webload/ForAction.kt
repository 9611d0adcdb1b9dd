/*
 * Repeats its children over an inclusive integer range. parse reads the start, end and
 * variable-name attributes, then sets mVarName and mVarValue before each inherited parse of the
 * same content.
 */
package ru.priralor.android.handyclockwidget.free.webload

import java.io.IOException
import java.text.ParseException
import java.util.concurrent.ExecutionException

import org.json.JSONException
import org.jsoup.nodes.Element

internal class ForAction (mNode: Element, mParentAction: BaseAction, mAccount: AccountWebParser) : BaseAction(mNode, mParentAction, mAccount) {
    var mIsBreak = false
    var mVarValue = 0
    var mVarName = ""

    @Throws(IOException::class, InterruptedException::class, ParseException::class, ExecutionException::class, JSONException::class)
    override fun parse(contentPar: String) {
        val start = attr("start", "1", false, true).toInt()
        val end = attr("end", "", false, true).toInt()
        mVarName = attr("i", "i", false, true)
        // Example: start 1 and end 3 run the body three times, with mVarValue 1, 2 and 3; an end
        // below start runs it zero times, and a non-numeric end makes toInt throw
        // NumberFormatException.
        for (i in start..end) {
            mVarValue = i
            if (mParser.mDebug)
                log("for item: $mVarName = $mVarValue")
            super.parse(contentPar)
        }
    }

    override fun exec(contentPar: String): String {
        return contentPar
    }

}
