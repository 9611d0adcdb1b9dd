/*
 * Runs one element of a jsoup-parsed script tree and recursively turns each child element into an
 * action subclass chosen by its tag name. parse resolves the node's "value" attribute through
 * replaceVarData and passes it to exec, which subclasses override. It stores the result in the
 * parser's shared variable map under the "var" attribute, then hands that result to every child as
 * its input. Shared state lives in mParser: the variable, property, header and cookie maps and the
 * debug flag. mJSONObject and the parent's loop, array or search results also feed placeholder
 * substitution.
 */
package ru.priralor.android.handyclockwidget.free.webload

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.Locale
import java.util.regex.Pattern

import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.parser.Parser

/*
Attributes:
encode - can be htmlRemove, htmlEncode, null
value - node value, will be used in current_var
 */
open class BaseAction(var mNode: Element, val mParentAction: BaseAction?, internal val mParser: AccountWebParser) {
    var mJSONObject: JSONObject? = null // received during parsing from a parent (possibly anscestor) account parsing action
    /**
     * When false, only "else" children get an action. When true, every listed tag except "else"
     * does.
     */
    var mCanProcessChildren = true
    /**
     * Grows by two spaces per ancestor, so a grandchild of the root logs with four spaces.
     */
    internal val mIndent: String = if ( mParentAction != null ) "  " + mParentAction.mIndent else ""
    /**
     * Matches any ${a.b} placeholder. It is used to skip substitution when none is present and to
     * detect placeholders still unresolved afterwards.
     */
    private val VAR = Regex("\\\$\\{.+\\..+\\}")                  //${var.CO2=1} or ${class.isHide=1}
    private val RANDOM_STRING_RX = Pattern.compile("\\\$\\{random_string.(\\d+)\\}")

    /**
     * Empty when the node has no "name" attribute; otherwise logged and variable-substituted.
     */
    protected fun Name(): String = attr("name", "", true, true)
    /**
     * Rebuilds only the opening tag, with attribute values unescaped, for the debug log; for
     * example <request url="x">.
     */
    private fun getXML(node: Element): String {
        var xml = "<" + node.tagName()
        for (attribute in node.attributes())
            xml += " " + attribute.key + "=\"" + attribute.value + "\""
        return xml + ">"
    }

    /**
     * The value attribute is substituted, or contentPar is used unchanged when it is absent. Then
     * encode="htmlRemove" strips tags ("<b>5</b>" gives "5") and encode="htmlEncode" form-encodes
     * ("a b" gives "a+b").
     */
    protected fun getContentEncoded(contentPar: String): String {
        var result = attr("value", contentPar, false, true)

        val encode = attr("encode", "", false, false)

        if ( encode == "htmlRemove" )
            result = result.replace("<.*?>".toRegex(), "")
        if ( encode == "htmlEncode" )
            result = URLEncoder.encode(result, StandardCharsets.UTF_8.toString())
        return result
    }

    open fun parse(contentPar: String) {

        // A cancelled refresh stops before exec, so no variable is set and no child runs.
        if ( WebLoadAccountList.isCancelRefresh() )
            return

        if ( mParser.mDebug )
            log("--------------------------------------------")

        if ( mParser.mDebug )
            log(getXML(mNode))

        // Propagate the parent's JSON object to children, unless child is ForEachAction,
        // i.e. has it's own object
        if (mParentAction != null && mParentAction.mJSONObject != null && this !is ForEachAction)
            mJSONObject = mParentAction.mJSONObject

        var result = ""

        // The required flag is read outside the try, and its exception is handled by the same
        // catch as any other failure.
        val required = attr("required", "", true, false) == "true"
        try {

            // ExecuteAction receives its raw input; other actions take the substituted value
            // attribute, falling back to contentPar when it is absent.
            val value = if ( (this is ExecuteAction) )
                    contentPar
                else
                    attr("value", contentPar, true, true)
            val currentVar = attr("var", "", true, false)
            // An empty resolved value, such as "#none#", also falls back to contentPar.
            result = exec(if ( value.isNotEmpty() ) value else contentPar)
            if ( currentVar.isNotEmpty() ) {
                // Writing into the shared map makes the result available as ${var.name} to every
                // later action through replaceVarData.
                mParser.mVarMap[currentVar] = result
                if ( mParser.mDebug )
                    log(currentVar + "=\"" + mParser.mVarMap[currentVar] + "\"")
            }

            if ( required && result.isEmpty() )
                throw Exception("Node " + mNode.tagName() + " is required")

            // Children run in document order, and each receives this node's result as its input.
            for (child in mNode.children()) {
                val action = when {
                    (!mCanProcessChildren) && (child.tagName() == "else") -> ElseAction(child,this, mParser)
                    mCanProcessChildren && (child.tagName() == "request") -> RequestAction(child,this, mParser)
                    mCanProcessChildren && (child.tagName() == "cookie") -> CookieAction(child,this, mParser)
                    mCanProcessChildren && (child.tagName() == "search") -> SearchAction(child,this, mParser)
                    mCanProcessChildren && (child.tagName() == "table") -> TableAction(child,this, mParser)
                    mCanProcessChildren && (child.tagName() == "for") -> ForAction(child,this, mParser)
                    mCanProcessChildren && (child.tagName() == "foreach") -> ForEachAction(child,this, mParser)
                    mCanProcessChildren && (child.tagName() == "break") -> BreakAction(child,this, mParser)
                    mCanProcessChildren && (child.tagName() == "balance") -> BalanceAction(child,this, mParser)
                    mCanProcessChildren && (child.tagName() == "var") -> VarAction(child,this, mParser)
                    mCanProcessChildren && (child.tagName() == "toast") -> ToastAction(child,this, mParser)
                    mCanProcessChildren && (child.tagName() == "execute") -> ExecuteAction(child,this, mParser)
                    mCanProcessChildren && (child.tagName() == "exception") -> ExceptionAction(child,this, mParser)
                    mCanProcessChildren && (child.tagName() == "preference") -> PreferenceAction(child,this, mParser)
                    mCanProcessChildren && (child.tagName() == "json") -> JSONAction(child,this, mParser)
                    mCanProcessChildren && (child.tagName() == "jsonarray") -> JSONArrayAction(child,this, mParser)
                    mCanProcessChildren && (child.tagName() == "plan") -> PlanAction(child,this, mParser)
                    mCanProcessChildren && (child.tagName() == "location") -> LocationAction(child,this, mParser)
                    else -> {
                        // header, param and callback children are read by other actions, so they
                        // are not reported as unknown here.
                        if ( mCanProcessChildren && mParser.mDebug )
                            if ((child.tagName() != "header") &&
                                    (child.tagName() != "param") &&
                                    (child.tagName() != "callback") )
                                log("Unknown tag " + child.tagName())
                        null
                    }
                }
                action?.parse(result)
            }
        }
        catch (ex: Exception) {
            // The error is swallowed only when check="false" and the node is a Balance, Var or
            // Execute action. Every other case rethrows, which also skips the remaining children.
            if ( (attr("check", "true", false, false) != "false" ) ||
                (this !is BalanceAction && this !is VarAction && this !is ExecuteAction) )
                throw ex
            else
                log("Not required => ignore error: " + ex)
        }

        if ( mParser.mDebug )
            log("</" + mNode.tagName() + ">")
    }

    fun attr(attr: String, defaultValue: String, log: Boolean, checkVars: Boolean): String {
        return attr(mNode, attr, defaultValue, log, checkVars)
    }
    /**
     * An absent attribute returns defaultValue without substitution. A present attribute, even an
     * empty one, is substituted when checkVars is set.
     */
    fun attr(node: Element, attr: String, defaultValue: String, log: Boolean, checkVars: Boolean): String {

        if (!node.hasAttr(attr)) return defaultValue else {
            var value = node.attr(attr)
            if ( checkVars )
                value = replaceVarData(value, log, attr)
            return value
        }
    }

    /**
     * Substitutions apply in a fixed order: for-loop value, var, property, response header, fixed
     * provider/account/callback keys, random strings, JSON fields, JSON array items, then search
     * results.
     */
    fun replaceVarData(data: String, log: Boolean, attr: String): String {

        // "#none#" is the way to write an explicitly empty value.
        if ( data == "#none#" )
            return ""

        // Turns the two characters backslash and n into a real newline.
        var result = data.replace("\\n", "\n")

        // Only a direct ForAction parent supplies ${for.name}.
        if ( mParentAction is ForAction )
            result = result.replace("\${for." + mParentAction.mVarName + "}", mParentAction.mVarValue.toString())


        // ${result.1} and ${json.x} also match VAR, so this early return fires only when no dotted
        // placeholder remains at all.
        if ( !VAR.containsMatchIn(result) )
            return result

        for (varName in mParser.mVarMap.keys)
                result = result.replace("\${var.$varName}", mParser.mVarMap[varName]!!)

        for (varName in mParser.mPropertyMap.keys)
            result = result.replace("\${property.$varName}", mParser.mPropertyMap[varName.lowercase()]!!)

        for (varName in mParser.mResponseHeaders.keys)
            result = result.replace("\${responce_header.$varName}", mParser.mResponseHeaders[varName]!!)

        result = result.replace("\${provider.url}", mParser.mProviderUrl)
        result = result.replace("\${provider.lang}", Locale.getDefault().language)
        // toString on a missing map entry yields the text "null".
        result = result.replace("\${account.login}", mParser.mPropertyMap["login"].toString())
        result = result.replace("\${account.password}", mParser.mPropertyMap["password"].toString())
        result = result.replace("\${account.caption}", mParser.mAccount.Caption)
        result = result.replace("\${callback.param1}", mParser.mCallBackParam1)
        result = result.replace("\${callback.param2}", mParser.mCallBackParam2)
            // Each ${random_string.N} becomes a random string of length N
            val matcher = RANDOM_STRING_RX.matcher(result)
            while ( matcher.find()){
                val randomStrToReplace = matcher.group(0)
                val randomStrLen = matcher.group(1)
                result = result.replaceFirst( randomStrToReplace , generateRandomString(randomStrLen.toInt()) )
            }



        // A JSON null becomes an empty string; other values use their string form, so {"a":1}
        // turns ${json.a} into "1".
        if ( mJSONObject != null )
            for (i in 0 until mJSONObject!!.length()) {
                val name = mJSONObject!!.names().getString(i)
                result = result.replace("\${json.$name}", if ( mJSONObject!!.isNull(name ) ) "" else mJSONObject!!.optString(name))
            }


        // Array items are numbered from 1: element 0 fills ${json_array_item.1}.
        var i = 0
        if ( mParentAction is JSONArrayAction )
            for (index in 0 until mParentAction.mResultList!!.length()) {
                i++
                result = result.replace("\${json_array_item.$i}", mParentAction.mResultList!!.getString(i-1))
            }

        // The parser-wide TD list takes precedence over a parent search. Only the first
        // ${result.i} found in the text is replaced, using that match re-serialized by jsoup's XML
        // parser.
        if ( mParser.mResultTDList != null ) {
            var foundMathResult: MatchResult? = null
            i = 0
            for (item in mParser.mResultTDList!!) {
                i++
                if ( result.contains("\${result.$i}") ) {
                    foundMathResult = item
                    break
                }
            }
            if ( foundMathResult != null ) {
                result = result.replace("\${result.$i}", Jsoup.parse(foundMathResult.value, "", Parser.xmlParser()).html())
            }
        }
        else if ( mParentAction is SearchAction && mParentAction.mResultList != null ) {
            i = 0
            for (item in mParentAction.mResultList!!) {
                i++
                result = result.replace("\${result.$i}", item.value)
            }
            i = 0
            for (value in mParentAction.mResultList!!.first()!!.groupValues) {
                result = result.replace("\${group." + i + "}", value)
                i++
            }
        }



        if ( mParser.mDebug && log )
            log(attr + "=" + result)


        // Leftovers are checked only for attributes the node really has. default_var_value
        // replaces every remaining placeholder, so ${var.missing} with default "0" gives "0".
        // Otherwise the method throws unless check="false".
        if ( mNode.hasAttr(attr) && VAR.containsMatchIn(result) ) {
            if ( mNode.hasAttr("default_var_value") )
                result = result.replace(VAR, attr("default_var_value", "", false, true) )
            else if ( attr("check", "true", false, false) != "false" )
                throw Exception("var failed: $result")
        }
        return result
    }

    /**
     * Draws from the 62 letters and digits; zero or a negative length gives "".
     */
    fun generateRandomString( len: Int ): String {
        val charList = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        val secureRandom = SecureRandom()
        val sb = StringBuilder()
        for (i in 0 until len) {
            sb.append(charList[secureRandom.nextInt(charList.size)])
        }
        return sb.toString()
    }

    /**
     * Newlines are escaped so each log entry stays on one line, prefixed by the nesting indent.
     */
    fun log(text_: String) {
        val text = text_.replace("\n", "\\n")
        mParser.log(mIndent + text)
    }

    /**
     * The default exec passes input through, so plain container nodes only forward content to
     * their children.
     */
    open fun exec(contentPar: String): String = contentPar

}
