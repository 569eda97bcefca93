/*
 * Captures a list of machine traits and compares them with a stored copy. `capturar` hashes six
 * values in a fixed order into `name=hex` strings, and `serializar` joins them into one text for
 * storage. `coincidencias` later counts how many freshly captured strings still appear in that
 * text. The installation GUID lives in a file that is created on first use, so that component
 * stays stable until the file is removed.
 */
package com.garrirex.sabal.licensing;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Huella del equipo: varios componentes independientes (GUID de instalación, nombre del equipo,
 * sistema, usuario, tarjeta de red, procesadores), cada uno como {@code nombre=resumen}. Una
 * licencia exige que coincidan al menos tres, de modo que cambiar una pieza no la invalida pero
 * copiarla a otra máquina sí.
 */
public final class HuellaDispositivo {

    /**
     * Hashed values are hex, so this separator can appear only if it is part of a component name,
     * and none of the fixed names contains it.
     */
    private static final String SEPARADOR = ";";

    private HuellaDispositivo() {}

    /**
     * Always returns six components in the same order. Each value passes through `componente`, so
     * raw host, user or network values never appear in the result.
     */
    public static List<String> capturar(Path archivoGuid) {
        List<String> componentes = new ArrayList<>();
        componentes.add(componente("instalacion", guidDeInstalacionCrudo(archivoGuid)));
        componentes.add(componente("equipo", nombreDelEquipo()));
        // A missing system property is concatenated as the text "null" rather than failing.
        componentes.add(componente("sistema", System.getProperty("os.name") + "/" + System.getProperty("os.arch")));
        componentes.add(componente("usuario", System.getProperty("user.name")));
        componentes.add(componente("red", direccionFisica()));
        // The value is the processor count the JVM reports, so a container or VM limit changes
        // this component.
        componentes.add(componente("procesadores", String.valueOf(Runtime.getRuntime().availableProcessors())));
        return componentes;
    }

    public static String serializar(List<String> componentes) {
        // The result holds no count or version; `coincidencias` splits it back on the same
        // separator.
        return String.join(SEPARADOR, componentes);
    }

    /** Cuántos componentes actuales figuran en la huella serializada. */
    public static int coincidencias(String huellaSerializada, List<String> actual) {
        // A blank or null stored value, or a null current list, counts as zero matches.
        if (huellaSerializada == null || huellaSerializada.isBlank() || actual == null) {
            return 0;
        }
        Set<String> base = new HashSet<>(Arrays.asList(huellaSerializada.split(SEPARADOR)));
        // Duplicates in the current list count once. For example, if the host name and network
        // address changed but the other four components did not, the result is 4.
        return (int) actual.stream().distinct().filter(base::contains).count();
    }

    /** El GUID de esta instalación; se crea la primera vez que se pide. */
    public static String guidDeInstalacionCrudo(Path archivoGuid) {
        try {
            if (Files.exists(archivoGuid)) {
                // Surrounding whitespace is stripped when read, and a file that is empty or holds
                // only whitespace is treated as if it were missing.
                String guid = Files.readString(archivoGuid).strip();
                if (!guid.isEmpty()) {
                    return guid;
                }
            }
            String nuevo = UUID.randomUUID().toString();
            // The path is made absolute first so that a relative file name still has a parent
            // directory to create.
            Files.createDirectories(archivoGuid.toAbsolutePath().getParent());
            // The new value is written without a newline; a later read strips any whitespace
            // anyway.
            Files.writeString(archivoGuid, nuevo);
            return nuevo;
        } catch (IOException e) {
            throw new UncheckedIOException("No se pudo leer ni crear el identificador de instalación: " + e.getMessage(), e);
        }
    }

    private static String componente(String nombre, String valor) {
        try {
            // `String.valueOf` turns a null value into the text "null" before hashing, so a null
            // never throws here.
            byte[] resumen = MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(valor).getBytes(StandardCharsets.UTF_8));
            // Keeps only the first 8 bytes of the SHA-256 digest, which gives 16 hex characters
            // after the name and `=`.
            return nombre + "=" + HexFormat.of().formatHex(resumen, 0, 8);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String nombreDelEquipo() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            // A host-name lookup failure becomes a fixed value, so the component still matches on
            // the next capture that fails the same way.
            return "desconocido";
        }
    }

    /** La dirección física de la primera interfaz de red que la tenga, en orden de nombre. */
    private static String direccionFisica() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            // Interfaces are sorted by name because enumeration order is not guaranteed; without
            // the sort the chosen address could change between runs.
            interfaces.sort((a, b) -> a.getName().compareTo(b.getName()));
            for (NetworkInterface ni : interfaces) {
                // Loopback interfaces are skipped, and a null or empty hardware address moves on
                // to the next interface.
                byte[] mac = ni.isLoopback() ? null : ni.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    return HexFormat.of().formatHex(mac);
                }
            }
        } catch (IOException | RuntimeException e) {
            // sin red legible el componente queda "ninguna"
        }
        // Reached when no interface has an address or enumeration failed, so all such machines
        // share this component.
        return "ninguna";
    }
}
