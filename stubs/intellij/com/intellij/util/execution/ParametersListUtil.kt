/* Stand-in for the IntelliJ Platform (the host program, which no registry serves): only what the plugin calls. */
package com.intellij.util.execution

object ParametersListUtil {
    /** Splits a command line as a shell would: blanks separate, quotes keep together, a backslash escapes. */
    fun parse(text: String): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var quote: Char? = null
        var any = false
        var i = 0
        while (i < text.length) {
            val c = text[i++]
            when {
                c == '\\' && i < text.length && quote != '\'' -> { cur.append(text[i++]); any = true }
                quote != null -> if (c == quote) quote = null else cur.append(c)
                c == '"' || c == '\'' -> { quote = c; any = true }
                c.isWhitespace() -> { if (any) out += cur.toString(); cur.setLength(0); any = false }
                else -> { cur.append(c); any = true }
            }
        }
        if (any) out += cur.toString()
        return out
    }
}
