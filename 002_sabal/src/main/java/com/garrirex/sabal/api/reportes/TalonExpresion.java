/*
 * Evaluates talón formulas over BigDecimal by recursive descent. Addition and subtraction bind
 * looser than multiplication and division, while unary minus and parentheses are handled at the
 * factor level. References of the form F followed by digits are looked up in the map of values
 * computed so far. evaluar builds a one-shot instance whose pos cursor walks the
 * whitespace-stripped text and rejects any leftover characters. validarReferencias is a separate
 * static check of the raw formula against the set of codes already available.
 */
package com.garrirex.sabal.api.reportes;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Evaluador de fórmulas de talón (operadores + - * /, paréntesis y referencias F seguidas de dígitos). Sin eval ni scripts. */
final class TalonExpresion {

    /**
     * The whitespace-free formula. pos is the cursor into it, shared and advanced by all three
     * parse methods.
     */
    private final String texto;
    private final Map<String, BigDecimal> valoresPrevios;
    private int pos;

    private TalonExpresion(String texto, Map<String, BigDecimal> valoresPrevios) {
        // Removing whitespace lets "F1 + 2" parse as "F1+2"; it also means "1 2" is read as 12.
        this.texto = texto.replaceAll("\\s+", "");
        this.valoresPrevios = valoresPrevios;
    }

    static BigDecimal evaluar(String formula, Map<String, BigDecimal> valoresPrevios) {
        TalonExpresion ev = new TalonExpresion(formula, valoresPrevios);
        BigDecimal resultado = ev.parsearExpresion();
        // Parsing stops at the first character no rule accepts. For "2)", it stops at the ')' and
        // this check rejects the formula.
        if (ev.pos != ev.texto.length()) {
            throw new IllegalArgumentException("Expresión de talón inválida (sobran caracteres): " + formula);
        }
        return resultado;
    }

    /** Verifica que toda referencia Fxxx en la fórmula ya tenga valor calculado (evita dependencias circulares/adelante). */
    static void validarReferencias(String formula, Set<String> codigosDisponibles) {
        // The greedy match reads "F12" as the single reference F12, not as F1 followed by 2.
        Matcher m = Pattern.compile("F\\d+").matcher(formula);
        while (m.find()) {
            String ref = m.group();
            if (!codigosDisponibles.contains(ref)) {
                throw new IllegalArgumentException("La fórmula '" + formula + "' referencia '" + ref
                        + "', que no existe o no está calculada todavía en este talón (no se permiten referencias hacia adelante ni circulares).");
            }
        }
    }

    private BigDecimal parsearExpresion() {
        BigDecimal valor = parsearTermino();
        // The loop makes the operators left-associative: "10-3-2" gives 5.
        while (pos < texto.length() && (texto.charAt(pos) == '+' || texto.charAt(pos) == '-')) {
            char op = texto.charAt(pos++);
            BigDecimal siguiente = parsearTermino();
            valor = op == '+' ? valor.add(siguiente) : valor.subtract(siguiente);
        }
        return valor;
    }

    private BigDecimal parsearTermino() {
        BigDecimal valor = parsearFactor();
        while (pos < texto.length() && (texto.charAt(pos) == '*' || texto.charAt(pos) == '/')) {
            char op = texto.charAt(pos++);
            BigDecimal siguiente = parsearFactor();
            // Division keeps 6 decimal places, rounding HALF_UP, so 1/3 gives 0.333333; division
            // by zero throws ArithmeticException. Multiplication stays exact.
            valor = op == '*' ? valor.multiply(siguiente) : valor.divide(siguiente, 6, RoundingMode.HALF_UP);
        }
        return valor;
    }

    private BigDecimal parsearFactor() {
        if (pos >= texto.length()) {
            throw new IllegalArgumentException("Expresión de talón incompleta.");
        }
        // Recursion allows stacked signs ("--2" gives 2), and the minus binds tighter than '*', so
        // "-2*3" is (-2)*3.
        if (texto.charAt(pos) == '-') {
            pos++;
            return parsearFactor().negate();
        }
        if (texto.charAt(pos) == '(') {
            pos++;
            BigDecimal valor = parsearExpresion();
            if (pos >= texto.length() || texto.charAt(pos) != ')') {
                throw new IllegalArgumentException("Falta ')' en la expresión de talón.");
            }
            pos++;
            return valor;
        }
        if (texto.charAt(pos) == 'F') {
            int inicio = pos++;
            while (pos < texto.length() && Character.isDigit(texto.charAt(pos))) {
                pos++;
            }
            // An 'F' with no digits after it yields the code "F", which is still looked up in the
            // map.
            String codigo = texto.substring(inicio, pos);
            BigDecimal valor = valoresPrevios.get(codigo);
            if (valor == null) {
                throw new IllegalArgumentException("La expresión referencia '" + codigo + "', sin valor calculado todavía.");
            }
            return valor;
        }
        int inicio = pos;
        // The scan accepts any mix of digits and dots; for a string like "1.2.3", the BigDecimal
        // constructor then throws NumberFormatException.
        while (pos < texto.length() && (Character.isDigit(texto.charAt(pos)) || texto.charAt(pos) == '.')) {
            pos++;
        }
        if (pos == inicio) {
            // This is also reached for letters other than 'F' and for a ')' that appears where a
            // value is expected.
            throw new IllegalArgumentException("Carácter inesperado en la expresión de talón: '" + texto.charAt(pos) + "'.");
        }
        return new BigDecimal(texto.substring(inicio, pos));
    }
}
