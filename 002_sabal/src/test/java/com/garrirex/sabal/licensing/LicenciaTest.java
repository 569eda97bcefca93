/*
 * Checks licence handling on an engine shared by the first two tests. A licence file with the
 * right fingerprint and installation id but a forged signature installs yet never validates, so
 * grace and the one-entity limit still apply. Files encrypted for another installation are
 * refused, and fingerprint matching counts equal fields. The third test uses its own engine and
 * moves the problem date back by SQL to walk a new installation from 15 days of grace into
 * read-only mode. cifrar builds licence files in the format the engine reads.
 */
package com.garrirex.sabal.licensing;

import static com.garrirex.sabal.MotorSabal.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.MotorSabal;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Una instalación nueva corre sin licencia: ningún archivo hecho fuera del fabricante la valida. */
class LicenciaTest {

    private static MotorSabal motor;

    @BeforeAll
    static void arrancar() {
        motor = MotorSabal.arrancar();
        motor.ponerEnMarcha(2026);
    }

    @AfterAll
    static void detener() throws Exception {
        motor.close();
    }

    @Test
    void unaLicenciaConFirmaFalsaSeInstalaPeroNoValidaYSigueLaGracia() throws Exception {
        String huella = ok(motor.get("/api/licencia/huella")).get("huella").asText();
        String guid = Files.readString(motor.datos.resolve("instalacion.id")).strip();
        // Fingerprint and installation id match this engine, so the signature is the only thing
        // wrong.
        LicenciaFirmada falsa = new LicenciaFirmada("L-1", "La Ceiba SRL", "12345678901", huella, guid,
                "completa", 5, 3, List.of("contabilidad"), LocalDate.now(), LocalDate.now().plusYears(1), 15,
                Base64.getEncoder().encodeToString(new byte[64]));
        // Installing succeeds even though the file does not validate.
        ok(motor.post("/api/licencia/instalar", Map.of("contenidoLic", cifrar(LicenciaJson.aJson(falsa), guid))));

        JsonNode estado = ok(motor.get("/api/licencia/estado?entidadNombre=La%20Ceiba%20SRL"));
        assertFalse(estado.get("valida").asBoolean());
        assertEquals("FIRMA_INVALIDA", estado.get("motivo").asText());
        // With no valid licence the installation stays in its grace period.
        assertTrue(estado.get("enGracia").asBoolean());
        // Sin licencia válida sigue el límite de una entidad, diga lo que diga el archivo.
        assertEquals(409, motor.post("/api/entidades", Map.of("nombre", "Otra", "tipoEntidad", "mipyme",
                "anioEjercicio", 2026)).estado());

        // El código de baja de la licencia instalada va firmado con la clave propia de esta instalación.
        JsonNode baja = MotorSabal.JSON.readTree(ok(motor.post("/api/licencia/generar-codigo-baja", Map.of()))
                .get("codigoDeBaja").asText());
        // The deregistration code names this installation and the installed licence id.
        assertEquals(guid, baja.get("instalacionId").asText());
        assertEquals("L-1", baja.get("licenciaId").asText());
        CodigoDeBaja codigo = new CodigoDeBaja(guid, "L-1", "La Ceiba SRL", LocalDate.parse(baja.get("fecha").asText()),
                baja.get("clavePublicaInstalacion").asText(), baja.get("firma").asText());
        // The signature checks out against the installation's public key carried in the code.
        assertTrue(FirmaDigital.verificar(codigo.canonicoSinFirma(), codigo.firma(), codigo.clavePublicaInstalacion()));
        // Changing the licence id in the signed text makes the same signature fail.
        assertFalse(FirmaDigital.verificar(codigo.canonicoSinFirma().replace("L-1", "L-9"), codigo.firma(),
                codigo.clavePublicaInstalacion()));
        assertTrue(Files.exists(motor.datos.resolve("instalacion.clave")));
    }

    @Test
    void unArchivoDeOtraInstalacionSeRechazaYUnaHuellaAjenaNoAlcanza() {
        MotorSabal.Respuesta r = motor.post("/api/licencia/instalar",
                Map.of("contenidoLic", cifrar("{\"licenciaId\":\"L-2\"}", "otra-instalacion")));
        assertEquals(400, r.estado());
        assertTrue(r.error().contains("no corresponde a esta instalación"), r.error());

        List<String> actual = List.of("instalacion=a", "equipo=b", "sistema=c", "usuario=d", "red=e", "procesadores=f");
        String otroEquipo = "instalacion=x;equipo=y;sistema=c;usuario=z;red=w;procesadores=f";
        // Only sistema and procesadores match, so the count is 2.
        assertEquals(2, HuellaDispositivo.coincidencias(otroEquipo, actual));
        String mismaMaquinaConOtraRed = "instalacion=a;equipo=b;sistema=c;usuario=d;red=nueva;procesadores=f";
        // Only red differs, so 5 of the 6 fields match.
        assertEquals(5, HuellaDispositivo.coincidencias(mismaMaquinaConOtraRed, actual));
    }

    @Test
    void unaInstalacionNuevaPasaDeLaGraciaASoloLectura() throws Exception {
        // Motor propio: el filtro guarda el estado de licencia un minuto tras la primera escritura.
        try (MotorSabal nuevo = MotorSabal.arrancar()) {
            nuevo.ponerEnMarcha(2026);
            JsonNode estado = ok(nuevo.get("/api/licencia/estado?entidadNombre=La%20Ceiba%20SRL"));
            assertEquals("sin_licencia", estado.get("motivo").asText());
            // A new installation starts with 15 days of grace.
            assertEquals(15, estado.get("diasDeGraciaRestantes").asInt());
            // With no licence installed there is nothing to deregister, so the request is refused
            // with 409.
            assertEquals(409, nuevo.post("/api/licencia/generar-codigo-baja", Map.of()).estado());

            // A problem dated 15 days ago leaves 0 days remaining but still in grace.
            atrasarProblema(nuevo, 15);
            estado = ok(nuevo.get("/api/licencia/estado?entidadNombre=La%20Ceiba%20SRL"));
            assertTrue(estado.get("enGracia").asBoolean());
            assertEquals(0, estado.get("diasDeGraciaRestantes").asInt());

            // One day more and the installation becomes read-only.
            atrasarProblema(nuevo, 16);
            estado = ok(nuevo.get("/api/licencia/estado?entidadNombre=La%20Ceiba%20SRL"));
            assertTrue(estado.get("soloLectura").asBoolean());
            MotorSabal.Respuesta escritura = nuevo.post("/api/series-documento",
                    Map.of("entidadId", nuevo.entidad, "tipoDocumento", "factura", "serie", "A"));
            // Writes are refused with 402 while reads still answer 200.
            assertEquals(402, escritura.estado());
            assertTrue(escritura.error().contains("solo lectura"), escritura.error());
            assertEquals(200, nuevo.get("/api/series-documento?entidadId=" + nuevo.entidad).estado());
        }
    }

    private static void atrasarProblema(MotorSabal m, int dias) throws Exception {
        try (Connection conn = m.jdbc();
             PreparedStatement ps = conn.prepareStatement("UPDATE estado_licencia SET problema_desde = ? WHERE id = 1")) {
            ps.setString(1, LocalDate.now().minusDays(dias).toString());
            ps.executeUpdate();
        }
    }

    /** El formato de licencia.lic: AES-GCM con la clave SHA-256 del GUID de la instalación. */
    private static String cifrar(String texto, String guid) {
        try {
            // A 12-byte random IV and a 128-bit tag; the 32-byte SHA-256 digest gives an AES-256
            // key. The result is the IV followed by the ciphertext with its tag, in base64.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                    .digest(guid.getBytes(StandardCharsets.UTF_8)), "AES"), new GCMParameterSpec(128, iv));
            byte[] cifrado = c.doFinal(texto.getBytes(StandardCharsets.UTF_8));
            byte[] todo = Arrays.copyOf(iv, iv.length + cifrado.length);
            System.arraycopy(cifrado, 0, todo, iv.length, cifrado.length);
            return Base64.getEncoder().encodeToString(todo);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
