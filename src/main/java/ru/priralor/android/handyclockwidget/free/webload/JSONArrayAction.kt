/*
 * Selects a JSON array into mResultList, either parsed from the incoming text or taken from the
 * named key of the current mJSONObject, and passes the content through unchanged.
 */
package ru.priralor.android.handyclockwidget.free.webload

import org.json.JSONArray
import org.jsoup.nodes.Element

class JSONArrayAction( mNode: Element, mParentAction: BaseAction, mAccount: AccountWebParser): BaseAction(mNode, mParentAction, mAccount) {
    var mResultList: JSONArray? = null
    override fun exec(contentPar: String): String {
        if (mNode.hasAttr("name")) {
            val name = this.attr("name", "", false, true)
            // has is true even for a JSON null, and then optJSONArray leaves mResultList null.
            mCanProcessChildren = mJSONObject!!.has(name)
            if (mCanProcessChildren)
                mResultList = mJSONObject!!.optJSONArray(name)
            return contentPar
        } else {
            mResultList = JSONArray(contentPar)
            return contentPar
        }
    }
}
