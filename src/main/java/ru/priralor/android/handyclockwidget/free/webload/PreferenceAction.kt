/*
 * Returns the parser property stored under this node's Name(), first storing the default attribute
 * there when the key is absent; a null stored value comes back as an empty string.
 */
package ru.priralor.android.handyclockwidget.free.webload

import org.jsoup.nodes.Element

class PreferenceAction( mNode: Element, mParentAction: BaseAction, mAccount: AccountWebParser): BaseAction( mNode, mParentAction, mAccount) {
    override fun exec(contentPar: String): String {
        val default = attr("default", "", true, true )
        if ( !mParser.mPropertyMap.containsKey( Name() ) )
            mParser.mPropertyMap.put( Name(), default )
        val value = mParser.mPropertyMap[Name()]
        return if ( value == null ) "" else value
    }
}
