/*
 * Builds and reads the JSON text of a signed license using only the JDK. canonicoSinFirma writes
 * the fields in a fixed order with no whitespace, so the same license always yields the same text
 * to sign or verify. aJson adds the signature as a final field. parsear goes the other way with
 * regular expressions rather than a full parser: it gathers quoted-string fields and integer
 * fields by name, reads the modulos array, and checks the required fields before building the
 * record.
 */
package com.garrirex.sabal.licensing;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * La forma canónica de una licencia: la firma se genera y se verifica sobre
 * EXACTAMENTE los mismos bytes. Sin librerías, solo el JDK.
 */
public final class LicenciaJson {

    /**
     * Keys are letters only; the value may contain backslash escapes, so an escaped quote does not
     * end the match.
     */
    private static final Pattern CAMPO_STRING =
            Pattern.compile("\"([a-zA-Z]+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern CAMPO_ENTERO =
            Pattern.compile("\"([a-zA-Z]+)\"\\s*:\\s*(-?\\d+)");
    private static final Pattern CAMPO_LISTA =
            Pattern.compile("\"modulos\"\\s*:\\s*\\[([^]]*)]");

    private LicenciaJson() {}

    /** El JSON de la licencia SIN el campo "firma" — el contenido que se firma/verifica. */
    public static String canonicoSinFirma(LicenciaFirmada l) {
        StringBuilder sb = new StringBuilder("{");
        campoString(sb, "licenciaId", l.licenciaId());
        campoString(sb, "entidadNombre", l.entidadNombre());
        // A null NIT is signed as an empty string; parsear then reads it back as "" rather than
        // null.
        campoString(sb, "entidadNit", l.entidadNit() == null ? "" : l.entidadNit());
        campoString(sb, "fingerprint", l.fingerprint());
        campoString(sb, "instalacionId", l.instalacionId());
        campoString(sb, "modo", l.modo());
        campoEntero(sb, "maxUsuarios", l.maxUsuarios());
        campoEntero(sb, "maxEntidades", l.maxEntidades());
        sb.append("\"modulos\":[");
        for (int i = 0; i < l.modulos().size(); i++) {
            if (i > 0) sb.append(",");
            // Module names keep their list order, so reordering them changes the signed text.
            sb.append('"').append(escapar(l.modulos().get(i))).append('"');
        }
        sb.append("],");
        campoString(sb, "emitida", l.emitida().toString());
        campoString(sb, "vence", l.vence().toString());
        campoEntero(sb, "graciaDias", l.graciaDias());
        // Every helper appends a trailing comma, so removing the last one closes the object
        // validly, e.g. ..."graciaDias":15}.
        sb.setLength(sb.length() - 1);     // quita la última coma
        sb.append("}");
        return sb.toString();
    }

    /** El JSON completo de la licencia, con la firma incluida. */
    public static String aJson(LicenciaFirmada l) {
        String sinFirma = canonicoSinFirma(l);
        // Replaces the closing brace with the firma field, so everything before it matches the
        // canonical text.
        return sinFirma.substring(0, sinFirma.length() - 1)
                + ",\"firma\":\"" + escapar(l.firma()) + "\"}";
    }

    /** Lee una licencia firmada desde su JSON. Falla con un mensaje claro ante campos obligatorios faltantes. */
    public static LicenciaFirmada parsear(String json) {
        Map<String, String> strings = new HashMap<>();
        Matcher ms = CAMPO_STRING.matcher(json);
        while (ms.find()) strings.put(ms.group(1), desescapar(ms.group(2)));

        Map<String, Integer> enteros = new HashMap<>();
        Matcher me = CAMPO_ENTERO.matcher(json);
        while (me.find()) enteros.put(me.group(1), Integer.parseInt(me.group(2)));

        List<String> modulos = new ArrayList<>();
        Matcher ml = CAMPO_LISTA.matcher(json);
        if (ml.find()) {
            String contenido = ml.group(1).trim();
            if (!contenido.isEmpty()) {
                for (String parte : contenido.split(",")) {
                    // Strips one leading and one trailing quote from each element before
                    // unescaping.
                    modulos.add(desescapar(parte.trim().replaceAll("^\"|\"$", "")));
                }
            }
        }

        // Only string fields are required. Missing integers fall back to the defaults below:
        // maxUsuarios 0, maxEntidades 1 and graciaDias 15.
        requerir(strings, "licenciaId");
        requerir(strings, "entidadNombre");
        requerir(strings, "fingerprint");
        requerir(strings, "instalacionId");
        requerir(strings, "modo");
        requerir(strings, "emitida");
        requerir(strings, "vence");
        requerir(strings, "firma");

        return new LicenciaFirmada(
                strings.get("licenciaId"),
                strings.get("entidadNombre"),
                strings.get("entidadNit"),
                strings.get("fingerprint"),
                strings.get("instalacionId"),
                strings.get("modo"),
                enteros.getOrDefault("maxUsuarios", 0),
                enteros.getOrDefault("maxEntidades", 1),
                modulos,
                LocalDate.parse(strings.get("emitida")),
                LocalDate.parse(strings.get("vence")),
                enteros.getOrDefault("graciaDias", 15),
                strings.get("firma"));
    }

    private static void requerir(Map<String, String> strings, String campo) {
        if (!strings.containsKey(campo)) {
            throw new IllegalArgumentException(
                    "El archivo de licencia no tiene el campo obligatorio '" + campo + "'.");
        }
    }

    private static void campoString(StringBuilder sb, String nombre, String valor) {
        sb.append('"').append(nombre).append("\":\"").append(escapar(valor)).append("\",");
    }

    private static void campoEntero(StringBuilder sb, String nombre, int valor) {
        sb.append('"').append(nombre).append("\":").append(valor).append(",");
    }

    private static String escapar(String s) {
        // Backslashes are doubled first so the ones added before quotes are not doubled again; for
        // example, a"b becomes a\"b.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String desescapar(String s) {
        // Reverses escapar by undoing the quotes first and then the doubled backslashes.
        return s.replace("\\\"", "\"").replace("\\\\", "\\");
    }
}
