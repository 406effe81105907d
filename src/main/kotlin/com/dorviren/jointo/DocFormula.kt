/*
 * Evaluates a table-cell formula by recursive descent over one shared cursor. eval strips an
 * optional leading '=' and hands the text to a Parser whose expr, term and atom methods each read
 * from pos and leave it just after what they consumed. Precedence comes from how the calls nest:
 * expr sums terms, term multiplies atoms, and atom reads a number, an identifier, a signed value
 * or a parenthesized value, plus an optional percent sign. Values stay BigDecimal throughout, and
 * unknown identifiers and division by zero both yield zero.
 */
package com.dorviren.jointo

import androidx.compose.runtime.internal.StabilityInferred
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Tablo hücresi formül yorumlayıcısı. `=EXPR` (önde `=` opsiyonel);
 * operatörler + − * / (× ÷ de); parantez; sonek %; tanımlayıcılar `vars` ile çözülür
 * (bilinmeyen → 0). Sıfıra bölme 0 verir.
 */
object DocFormula {

    /**
     * Raised for malformed input such as a missing operand, a missing closing parenthesis or an
     * unexpected character.
     */
    class Err(msg: String) : Exception(msg)

    /** @param expr `=` opsiyonel ham formül. @param vars tanımlayıcı → değer (null = 0). */
    fun eval(expr: String, vars: (String) -> BigDecimal?): BigDecimal {
        val p = Parser(expr.trim().removePrefix("="), vars)
        val v = p.expr()
        p.ws()
        if (p.pos < p.s.length && p.s[p.pos] != ')') throw Err("fazla karakter: '${p.s.substring(p.pos)}'")
        return v
    }

    private class Parser(val s: String, val vars: (String) -> BigDecimal?) {
        var pos = 0
        fun ws() { while (pos < s.length && s[pos].isWhitespace()) pos++ }

        /**
         * Operators are applied left to right. For 2+3*4, term returns 2 and stops at '+', then
         * the next term reads 3*4 = 12, giving 14.
         */
        fun expr(): BigDecimal {
            var v = term()
            while (true) {
                ws()
                if (pos >= s.length) return v
                when (s[pos]) {
                    '+' -> { pos++; v = v.add(term()) }
                    '-' -> { pos++; v = v.subtract(term()) }
                    else -> return v
                }
            }
        }

        fun term(): BigDecimal {
            var v = atom()
            while (true) {
                ws()
                if (pos >= s.length) return v
                when (s[pos]) {
                    '*', '×' -> { pos++; v = v.multiply(atom()) }
                    '/', '÷' -> {
                        pos++
                        val d = atom()
                        // Quotients keep ten decimal places rounded half up, so 1/3 gives
                        // 0.3333333333.
                        v = if (d.signum() == 0) BigDecimal.ZERO else v.divide(d, 10, RoundingMode.HALF_UP)
                    }
                    else -> return v
                }
            }
        }

        fun atom(): BigDecimal {
            ws()
            if (pos >= s.length) throw Err("eksik ifade")
            val c = s[pos]
            var v: BigDecimal = when {
                c == '(' -> {
                    pos++
                    val inner = expr()
                    ws()
                    if (pos >= s.length || s[pos] != ')') throw Err("')' eksik")
                    pos++
                    inner
                }
                // The sign binds tighter than the percent suffix: -2% reads 2% as 0.02 and then
                // negates it to -0.02.
                c == '-' -> { pos++; atom().negate() }
                c == '+' -> { pos++; atom() }
                c.isDigit() || c == '.' -> {
                    val st = pos
                    while (pos < s.length && (s[pos].isDigit() || s[pos] == '.')) pos++
                    BigDecimal(s.substring(st, pos))
                }
                c.isLetter() || c == '_' -> {
                    val st = pos
                    while (pos < s.length && (s[pos].isLetterOrDigit() || s[pos] == '_')) pos++
                    vars(s.substring(st, pos)) ?: BigDecimal.ZERO
                }
                else -> throw Err("beklenmeyen '$c'")
            }
            ws()
            // Percent applies only to the atom just read, so 50% is 0.5 and 200*50% is 100.
            if (pos < s.length && s[pos] == '%') { pos++; v = v.divide(BigDecimal(100)) }
            return v
        }
    }
}
