/*
 * Steps a JSON cursor: with no name attribute it parses the incoming text into mJSONObject,
 * otherwise it moves into the named child object, and the content always passes through unchanged.
 */
package ru.priralor.android.handyclockwidget.free.webload

import org.json.JSONException
import org.json.JSONObject
import org.jsoup.nodes.Element

class JSONAction( mNode: Element, mParentAction: BaseAction, mAccount: AccountWebParser): BaseAction( mNode, mParentAction, mAccount) {
    override fun exec(contentPar: String): String {
        try {
            if ( !mNode.hasAttr( "name" ) ) {
                mJSONObject = JSONObject(contentPar)
                return contentPar
            } else {
                val name = this.attr( "name", "", false, true )
                // isNull is true for a missing key or a JSON null, so {"a":null} with name a
                // clears mCanProcessChildren and keeps mJSONObject as it was.
                mCanProcessChildren = !mJSONObject!!.isNull( name )
                if ( mCanProcessChildren )
                    mJSONObject = mJSONObject!!.optJSONObject( name )
                return contentPar
            }
        } catch (e: JSONException) {
            // Parse errors are only logged when check is exactly false.
            if ( attr( "check", "true" , false, false ) != "false" )
                throw e
            else
                log( "check = false => ignore exception $e" )
        }
        return contentPar
    }
}
