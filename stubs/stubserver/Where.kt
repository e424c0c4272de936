/*
 * Part of the portal and mission server replacement (stubs/stubserver, not the real products):
 * a small SQL-92 where-clause parser and evaluator for feature layer queries. It handles what the
 * app builds: `1=1`, `field = 'x'`, `field = 12`, comparisons, `IN (...)`, `IS [NOT] NULL`,
 * `LIKE`, `BETWEEN`, `AND`/`OR`/`NOT`, parentheses and `timestamp '...'`/`date '...'` literals.
 */
package stubserver

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** A parsed where clause: evaluates against one feature's attributes (field names case-insensitive). */
class Where private constructor(private val root: Node) {

    fun matches(attributes: Map<String, Any?>): Boolean {
        val lower = attributes.mapKeys { it.key.lowercase() }
        return truth(root.eval(lower))
    }

    private sealed class Node {
        abstract fun eval(attrs: Map<String, Any?>): Any?
    }

    private class Literal(val value: Any?) : Node() {
        override fun eval(attrs: Map<String, Any?>) = value
    }

    private class FieldRef(val name: String) : Node() {
        override fun eval(attrs: Map<String, Any?>): Any? {
            if (!attrs.containsKey(name)) throw IllegalArgumentException("Invalid field: $name")
            return attrs[name]
        }
    }

    private class Call(val name: String, val arg: Node) : Node() {
        override fun eval(attrs: Map<String, Any?>): Any? {
            val v = arg.eval(attrs) ?: return null
            // Only UPPER and LOWER are evaluated; any other function name throws at evaluation,
            // unlike SQL-92, which also defines functions such as CHAR_LENGTH.
            return when (name) {
                "upper" -> v.toString().uppercase()
                "lower" -> v.toString().lowercase()
                else -> throw IllegalArgumentException("Unsupported function: $name")
            }
        }
    }

    private class Binary(val op: String, val left: Node, val right: Node) : Node() {
        override fun eval(attrs: Map<String, Any?>): Any? = when (op) {
            "and" -> truth(left.eval(attrs)) && truth(right.eval(attrs))
            "or" -> truth(left.eval(attrs)) || truth(right.eval(attrs))
            else -> {
                val a = left.eval(attrs)
                val b = right.eval(attrs)
                if (a == null || b == null) false
                else {
                    val c = compare(a, b)
                    when (op) {
                        "=" -> c == 0
                        "<>", "!=" -> c != 0
                        "<" -> c < 0
                        ">" -> c > 0
                        "<=" -> c <= 0
                        ">=" -> c >= 0
                        else -> throw IllegalArgumentException("Unsupported operator: $op")
                    }
                }
            }
        }
    }

    private class Not(val inner: Node) : Node() {
        /**
         * NOT uses two-valued logic here: a comparison with a null operand gives false, so NOT
         * (field = 1) matches a feature whose field is null, whereas SQL-92 treats that comparison
         * as unknown and NOT leaves the row out.
         */
        override fun eval(attrs: Map<String, Any?>) = !truth(inner.eval(attrs))
    }

    private class InList(val subject: Node, val values: List<Node>, val negated: Boolean) : Node() {
        override fun eval(attrs: Map<String, Any?>): Any? {
            val v = subject.eval(attrs) ?: return false
            val found = values.any { val o = it.eval(attrs); o != null && compare(v, o) == 0 }
            return found != negated
        }
    }

    private class IsNull(val subject: Node, val negated: Boolean) : Node() {
        override fun eval(attrs: Map<String, Any?>) = (subject.eval(attrs) == null) != negated
    }

    private class Like(val subject: Node, pattern: String, val negated: Boolean) : Node() {
        private val regex = Regex(buildString {
            pattern.forEach { ch ->
                when (ch) {
                    '%' -> append(".*")
                    '_' -> append('.')
                    else -> append(Regex.escape(ch.toString()))
                }
            }
        }, RegexOption.DOT_MATCHES_ALL)

        override fun eval(attrs: Map<String, Any?>): Any? {
            val v = subject.eval(attrs) ?: return false
            return regex.matches(v.toString()) != negated
        }
    }

    private class Between(val subject: Node, val low: Node, val high: Node, val negated: Boolean) : Node() {
        override fun eval(attrs: Map<String, Any?>): Any? {
            val v = subject.eval(attrs) ?: return false
            val lo = low.eval(attrs) ?: return false
            val hi = high.eval(attrs) ?: return false
            return (compare(v, lo) >= 0 && compare(v, hi) <= 0) != negated
        }
    }

    private class Parser(text: String) {
        private val tokens = tokenize(text)
        private var pos = 0

        fun parse(): Node {
            if (tokens.isEmpty()) return Literal(true)
            val node = orExpr()
            if (pos != tokens.size) throw IllegalArgumentException("Unexpected '${tokens[pos].text}' in where clause")
            return node
        }

        private fun peekWord(vararg words: String): Boolean =
            pos < tokens.size && tokens[pos].kind == Kind.WORD && tokens[pos].text.lowercase() in words

        private fun peekSymbol(vararg symbols: String): Boolean =
            pos < tokens.size && tokens[pos].kind == Kind.SYMBOL && tokens[pos].text in symbols

        private fun next(): Token {
            if (pos >= tokens.size) throw IllegalArgumentException("Incomplete where clause")
            return tokens[pos++]
        }

        private fun expectSymbol(symbol: String) {
            val t = next()
            if (t.kind != Kind.SYMBOL || t.text != symbol) throw IllegalArgumentException("Expected '$symbol' but found '${t.text}'")
        }

        private fun orExpr(): Node {
            var left = andExpr()
            while (peekWord("or")) { next(); left = Binary("or", left, andExpr()) }
            return left
        }

        private fun andExpr(): Node {
            var left = notExpr()
            while (peekWord("and")) { next(); left = Binary("and", left, notExpr()) }
            return left
        }

        private fun notExpr(): Node {
            if (peekWord("not")) { next(); return Not(notExpr()) }
            return predicate()
        }

        private fun predicate(): Node {
            if (peekSymbol("(")) {
                // A parenthesised boolean expression (operands never start with '(')
                next()
                val inner = orExpr()
                expectSymbol(")")
                return inner
            }
            val subject = operand()
            var negated = false
            if (peekWord("not")) { next(); negated = true }
            return when {
                peekWord("in") -> {
                    next(); expectSymbol("(")
                    val values = mutableListOf(operand())
                    while (peekSymbol(",")) { next(); values.add(operand()) }
                    expectSymbol(")")
                    InList(subject, values, negated)
                }
                // LIKE takes no ESCAPE clause here, unlike SQL-92: a following ESCAPE word is left
                // unconsumed and parse() throws on it, so % and _ can never be matched literally.
                peekWord("like") -> {
                    next()
                    val t = next()
                    if (t.kind != Kind.STRING) throw IllegalArgumentException("LIKE needs a string pattern")
                    Like(subject, t.text, negated)
                }
                peekWord("between") -> {
                    next()
                    val low = operand()
                    if (!peekWord("and")) throw IllegalArgumentException("BETWEEN needs AND")
                    next()
                    Between(subject, low, operand(), negated)
                }
                peekWord("is") -> {
                    next()
                    var isNot = false
                    if (peekWord("not")) { next(); isNot = true }
                    if (!peekWord("null")) throw IllegalArgumentException("IS needs NULL")
                    next()
                    IsNull(subject, isNot)
                }
                !negated && peekSymbol("=", "<>", "!=", "<", ">", "<=", ">=") -> Binary(next().text, subject, operand())
                else -> throw IllegalArgumentException("Expected a comparison in where clause")
            }
        }

        private fun operand(): Node {
            val t = next()
            return when (t.kind) {
                Kind.NUMBER -> Literal(t.text.toDouble())
                Kind.STRING -> Literal(t.text)
                Kind.SYMBOL -> if (t.text == "-" && pos < tokens.size && tokens[pos].kind == Kind.NUMBER) {
                    Literal(-next().text.toDouble())
                } else throw IllegalArgumentException("Unexpected '${t.text}' in where clause")
                Kind.WORD -> {
                    val word = t.text.lowercase()
                    when {
                        (word == "timestamp" || word == "date") && pos < tokens.size && tokens[pos].kind == Kind.STRING ->
                            Literal(parseDate(next().text).toDouble())
                        word == "null" -> Literal(null)
                        peekSymbol("(") -> {
                            next()
                            val arg = operand()
                            expectSymbol(")")
                            Call(word, arg)
                        }
                        else -> FieldRef(word)
                    }
                }
            }
        }
    }

    private enum class Kind { WORD, NUMBER, STRING, SYMBOL }

    private data class Token(val kind: Kind, val text: String)

    companion object {
        fun parse(text: String?): Where = Where(Parser(text ?: "").parse())

        private fun truth(v: Any?): Boolean = when (v) {
            is Boolean -> v
            null -> false
            is Number -> v.toDouble() != 0.0
            else -> v.toString().isNotEmpty()
        }

        private fun compare(a: Any, b: Any): Int {
            val x = asNumber(a)
            val y = asNumber(b)
            // Two strings that both parse as numbers compare numerically, so '5' < '10' is true
            // here, while SQL-92 compares character strings character by character and puts '10'
            // first.
            if (x != null && y != null) return x.compareTo(y)
            return a.toString().compareTo(b.toString())
        }

        private fun asNumber(v: Any): Double? = when (v) {
            is Number -> v.toDouble()
            is Boolean -> if (v) 1.0 else 0.0
            else -> v.toString().toDoubleOrNull()
        }

        private fun parseDate(text: String): Long {
            val t = text.trim()
            return runCatching {
                LocalDateTime.parse(t, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.SSS]")).toInstant(ZoneOffset.UTC).toEpochMilli()
            }.recoverCatching {
                LocalDate.parse(t).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
            }.getOrElse { throw IllegalArgumentException("Invalid date literal '$text'") }
        }

        private fun tokenize(text: String): List<Token> {
            val out = mutableListOf<Token>()
            var i = 0
            while (i < text.length) {
                val c = text[i]
                when {
                    c.isWhitespace() -> i++
                    c == '\'' -> {
                        val sb = StringBuilder()
                        i++
                        while (true) {
                            if (i >= text.length) throw IllegalArgumentException("Unterminated string in where clause")
                            if (text[i] == '\'') {
                                if (i + 1 < text.length && text[i + 1] == '\'') { sb.append('\''); i += 2; continue }
                                i++
                                break
                            }
                            sb.append(text[i++])
                        }
                        out.add(Token(Kind.STRING, sb.toString()))
                    }
                    c.isDigit() || (c == '.' && i + 1 < text.length && text[i + 1].isDigit()) -> {
                        val start = i
                        while (i < text.length && (text[i].isDigit() || text[i] == '.' || text[i] == 'e' || text[i] == 'E')) i++
                        out.add(Token(Kind.NUMBER, text.substring(start, i)))
                    }
                    c.isLetter() || c == '_' || c == '"' -> {
                        if (c == '"') {
                            val end = text.indexOf('"', i + 1)
                            if (end < 0) throw IllegalArgumentException("Unterminated identifier in where clause")
                            out.add(Token(Kind.WORD, text.substring(i + 1, end)))
                            i = end + 1
                        } else {
                            val start = i
                            while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '_' || text[i] == '.')) i++
                            out.add(Token(Kind.WORD, text.substring(start, i)))
                        }
                    }
                    else -> {
                        val two = if (i + 1 < text.length) text.substring(i, i + 2) else ""
                        if (two == "<>" || two == "!=" || two == "<=" || two == ">=") {
                            out.add(Token(Kind.SYMBOL, two)); i += 2
                        } else if (c in "=<>(),-") {
                            out.add(Token(Kind.SYMBOL, c.toString())); i++
                        } else throw IllegalArgumentException("Unexpected character '$c' in where clause")
                    }
                }
            }
            return out
        }
    }
}
