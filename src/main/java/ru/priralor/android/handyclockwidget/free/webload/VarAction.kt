/*
 * Computes a variable's value from this action's content and attributes and stores it in the
 * parser's variable map under Name(), while returning the incoming content unchanged so the
 * surrounding action chain sees the same text. The value passes through up to three optional steps
 * in fixed order: a date step that parses or derives a calendar date, shifts it by day_offset and
 * formats it back; an arithmetic "function" step; and a trim. It is then either stored or appended
 * to the variable's existing value.
 */
package ru.priralor.android.handyclockwidget.free.webload

import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONException
import org.jsoup.nodes.Element

class VarAction(mNode: Element, mParentAction: BaseAction, mAccount: AccountWebParser) : BaseAction(mNode, mParentAction, mAccount) {
    @Throws(IOException::class, ParseException::class, JSONException::class)
    override fun exec(contentPar: String): String {
        // content is the working value that later steps overwrite, while contentPar is kept
        // untouched for the return value.
        var content = getContentEncoded(contentPar)
        val date = attr("date", "", false, true)
        if (date.length > 0) {
            val calendar = Calendar.getInstance()
            val format = attr("format", "", false, false)
            // "date" takes the date from content using format; month_start and month_end keep
            // today's month and move the day to its first or last day; any other non-empty value
            // keeps the current moment. Example: in a 30-day month, month_end with day_offset "-1"
            // gives day 29.
            when (date) {
                "date" -> {
                    val df = SimpleDateFormat(format, Locale.US)
                    calendar.timeInMillis = df.parse(content)!!.time
                }
                "month_start" -> calendar[Calendar.DAY_OF_MONTH] = calendar.getActualMinimum(Calendar.DAY_OF_MONTH)
                "month_end" -> calendar[Calendar.DAY_OF_MONTH] = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
            }
            // day_offset defaults to "0"; a non-integer value throws NumberFormatException.
            calendar.add(Calendar.DAY_OF_MONTH, attr("day_offset", "0", false, true).toInt())
            // The special format "mills" yields epoch milliseconds as text instead of a
            // SimpleDateFormat pattern.
            if (format == "mills")
                content = calendar.timeInMillis.toString()
            else {
                content = SimpleDateFormat(format, Locale.US).format(Date(calendar.timeInMillis))
            }
        }
        val function = attr("function", "", false, false)
        if (function.length > 0) {
            val ss = function.split(",")
            // The function attribute must be exactly "name,arg"; any other number of parts skips
            // this step, and arg has variables substituted by replaceVarData.
            if (ss.size == 2) {
                val name = ss[0]
                val arg = replaceVarData(ss[1], true, "function")
                val value = content.trim()
                when (name) {
                    // sum padded with zeros to at least four digits
                    "add" -> content = String.format("%04d", value.toLong() + arg.toLong())
                    "mult" -> content = (value.toFloat() * arg.toFloat()).toString()
                    "add_int" -> content = (value.toLong() + arg.toLong()).toString()
                    "add_float" -> content = (value.toFloat() + arg.toFloat()).toString()
                }
            }
        }
        val trim = attr("trim", "false", false, false)
        if (trim == "true")
            content = content.trim()
        val addToOldValue = attr("addtovalue", "false", false, false)
        // With addtovalue "true" the content is appended to the stored value, and a missing
        // variable counts as empty.
        if (addToOldValue == "true")
            mParser.mVarMap[Name()] = (mParser.mVarMap[Name()] ?: "") + content
        else
            mParser.mVarMap[Name()] = content
        if (mParser.mDebug)
            log(Name() + "=\"" + mParser.mVarMap[Name()] + "\"")
        return contentPar
    }

}
