/*
 * Runs a stored callback. The param1 and param2 attributes are written to the parser first, so
 * they are in place when the mCallbackMap entry named by the value attribute is parsed as a child
 * of this action. A missing entry makes the !! throw, and the content is returned unchanged.
 */
package ru.priralor.android.handyclockwidget.free.webload

import java.io.IOException
import java.text.ParseException
import java.util.concurrent.ExecutionException

import org.json.JSONException
import org.jsoup.nodes.Element

internal class ExecuteAction(mNode: Element, mParentAction: BaseAction,mAccount: AccountWebParser) : BaseAction(mNode, mParentAction, mAccount) {
    @Throws(IOException::class, InterruptedException::class, ParseException::class, ExecutionException::class, JSONException::class)
    override fun exec(contentPar: String): String {
        mParser.mCallBackParam1 = attr("param1", "", false, true)
        mParser.mCallBackParam2 = attr("param2", "", false, true)
        val code = mParser.mCallbackMap[attr("value", "", false, true)]!!
        BaseAction (code, this, mParser).parse(contentPar)
        return contentPar
    }

}
