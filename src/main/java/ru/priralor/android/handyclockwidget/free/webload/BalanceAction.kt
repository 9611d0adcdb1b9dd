/*
 * Turns a parsed page node into one account balance. It strips HTML entities from the balance name
 * and value, reads optional attributes and reformats date values. It then registers the result on
 * the parser's account together with the previously stored text value.
 */
package ru.priralor.android.handyclockwidget.free.webload

import java.text.SimpleDateFormat

import org.jsoup.nodes.Element

import ru.priralor.android.handyclockwidget.free.Global

internal class BalanceAction : BaseAction {

    constructor(mNode: Element, mParentAction: BaseAction, mAccount: AccountWebParser) : super(mNode, mParentAction, mAccount)

    /**
     * Replaces five named entities with plain characters, e.g. "&laquo;Cash&raquo;&nbsp;5" becomes
     * "\"Cash\" 5".
     */
    fun removeDecode(value: String): String {
        return value.replace("&laquo;", "\"").replace("&raquo;", "\"").replace("&nbsp;", " ").replace("&mdash;", "-").replace("&ndash;", "-")
    }

    override fun exec(contentPar: String): String {
        val id: String
        val type: String
        var value: String
        var oldTextValue: String
        val name = removeDecode(Name())
        id = attr("id", name, true, true)
        value = removeDecode(getContentEncoded(contentPar))
        oldTextValue = ""
        val units = attr("units", "", false, true)
        type = attr("type", "", false, false)
        val fractional = attr("fractional", "true", false, false)// Balance with decimal part
        val options = attr("options", "", false, false) // user defined options
        // A sort attribute that is not a number throws NumberFormatException.
        var sortOrder: Int = attr("sort", "0", false, true).trim().toInt()
        if (mParser.mDebug)
            log(name + " = " + value + " " + units)

        val oldValue = Global.GetPrefString(WebLoadAccountList.BALANCE_PREFIX + name)
        val format = attr("format", "", false, false)
        if ((type == "date")) {
            // Parses the value with the node's own format pattern and rewrites it in the common
            // date-time format; a value that cannot be parsed throws.
            value = SimpleDateFormat(WebLoadAccountList.DATE_TIME_FORMAT).format(SimpleDateFormat(format).parse(value)!!)
        }

        // The previous text is recovered only from a stored value that contains the separator.
        if (oldValue.contains(WebLoadAccountList.SEP))
            oldTextValue = Global.GetWebLoadAccountList().Balance(mParser.mAccount, oldValue).TextValue
        if (sortOrder == 0)
            // Post-increment: this balance takes the current counter value, and the next balance
            // without a sort order gets one more.
            sortOrder = mParser.mMaxBalanceSortOrder++
        mParser.mAccount.addBalance(id, name, value, oldTextValue, units, type, fractional, sortOrder, options)
        // Returns the input unchanged so following actions see the same content.
        return contentPar
    }
}
