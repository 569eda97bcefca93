/*
 * Walks through installation steps in order on one engine, with each step relying on state left by
 * the earlier ones. The first test creates the first user and leaves a session token in
 * `motor.token`. The second creates the only entity and stores its id in `motor.entidad`, and
 * `puesta` keeps the setup response so the period ids can be reused later. Later tests add users
 * and two-step login (which replaces the token), then document series, CSV import and export, the
 * account chart editor and the setup wizard, which reduces the active chart. The last tests check
 * voucher chain integrity after a direct database edit, module processing state and the error for
 * a malformed body.
 */
package com.garrirex.sabal.api;

import static com.garrirex.sabal.MotorSabal.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.MotorSabal;
import com.garrirex.sabal.api.seguridad.TotpService;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Los trabajos de puesta en marcha, en el orden en que los hace quien instala el programa. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PuestaEnMarchaTest {

    /**
     * `duena` holds the first user's id and `puesta` the entity setup response; both are filled by
     * early ordered tests and read by later ones.
     */
    private static MotorSabal motor;
    private static String duena;
    private static JsonNode puesta;

    @BeforeAll
    static void arrancar() {
        motor = MotorSabal.arrancar();
    }

    @AfterAll
    static void detener() throws Exception {
        motor.close();
    }

    @Test
    @Order(1)
    void primerUsuarioLoginYCierreDeSesion() {
        // No user exists yet, so creating the first one below succeeds without a session token.
        assertFalse(ok(motor.get("/api/auth/estado")).get("usuariosExisten").asBoolean());
        duena = ok(motor.post("/api/usuarios", Map.of("nombreUsuario", "duena", "nombreCompleto", "Dueña",
                "contrasena", "Clave-segura-1", "requiereCambioClave", false))).get("id").asText();
        assertTrue(ok(motor.get("/api/auth/estado")).get("usuariosExisten").asBoolean());

        // A wrong password gives 401 with a generic message that does not say which field was
        // wrong.
        MotorSabal.Respuesta mala = motor.post("/api/auth/login", Map.of("nombreUsuario", "duena", "contrasena", "otra"));
        assertEquals(401, mala.estado());
        assertEquals("Usuario o contraseña incorrectos.", mala.error());
        assertEquals(401, motor.get("/api/usuarios").estado());

        // The token is stored on the engine, which later requests carry; logging out makes it stop
        // working (401). The second login leaves a live token for the rest of the class.
        motor.token = ok(motor.post("/api/auth/login", Map.of("nombreUsuario", "duena",
                "contrasena", "Clave-segura-1"))).get("token").asText();
        assertEquals(200, motor.get("/api/usuarios").estado());
        ok(motor.post("/api/auth/logout", Map.of("token", motor.token)));
        assertEquals(401, motor.get("/api/usuarios").estado());
        motor.token = ok(motor.post("/api/auth/login", Map.of("nombreUsuario", "duena",
                "contrasena", "Clave-segura-1"))).get("token").asText();
    }

    @Test
    @Order(2)
    void puestaEnMarchaConClasificadorEjercicioYConsultas() {
        // Setting up the entity creates the 2026 fiscal year with 12 monthly periods and imports
        // more than 50 accounts.
        puesta = ok(motor.post("/api/entidades", Map.of("nombre", "La Ceiba SRL", "nit", "12345678901",
                "tipoEntidad", "mipyme", "monedaBase", "CUP", "anioEjercicio", 2026)));
        motor.entidad = puesta.get("entidadId").asText();
        assertEquals(12, puesta.get("periodoIdPorMes").size());
        assertTrue(puesta.get("cuentasImportadas").asInt() > 50);
        // Sin licencia, una sola entidad.
        MotorSabal.Respuesta segunda = motor.post("/api/entidades", Map.of("nombre", "Otra", "tipoEntidad", "mipyme",
                "anioEjercicio", 2026));
        assertEquals(409, segunda.estado());
        assertTrue(segunda.error().contains("máximo de 1 entidad"), segunda.error());

        assertEquals("La Ceiba SRL", ok(motor.get("/api/entidades")).get(0).get("nombre").asText());
        JsonNode cuentas = ok(motor.get("/api/cuentas?entidadId=" + motor.entidad));
        assertEquals(puesta.get("cuentasImportadas").asInt(), cuentas.size());
        JsonNode ejercicios = ok(motor.get("/api/ejercicios?entidadId=" + motor.entidad));
        assertEquals(2026, ejercicios.get(0).get("anio").asInt());
        assertEquals(12, ok(motor.get("/api/periodos?ejercicioId=" + puesta.get("ejercicioId").asText())).size());
        assertTrue(ok(motor.get("/api/unidades-medida")).size() > 5);
    }

    @Test
    @Order(3)
    void usuariosRolesYVerificacionEnDosPasos() throws Exception {
        ok(motor.post("/api/usuarios/" + duena + "/roles", Map.of("entidadId", motor.entidad, "rol", "propietario")));
        // The accountant must change the password on first login and only gets the `consultor`
        // role; the username `conta` is unique, so a second user with it gets 409.
        String contador = ok(motor.post("/api/usuarios", Map.of("nombreUsuario", "conta", "nombreCompleto", "Contador",
                "contrasena", "Otra-clave-2", "requiereCambioClave", true))).get("id").asText();
        ok(motor.post("/api/usuarios/" + contador + "/roles", Map.of("entidadId", motor.entidad, "rol", "consultor")));
        assertEquals(409, motor.post("/api/usuarios", Map.of("nombreUsuario", "conta", "nombreCompleto", "X",
                "contrasena", "x", "requiereCambioClave", false)).estado());
        assertEquals(2, ok(motor.get("/api/usuarios")).size());

        // Starting two-step login returns a QR code as Base64 PNG, checked here to decode as an
        // image, and the Base32 secret.
        JsonNode inicio = ok(motor.post("/api/usuarios/" + duena + "/totp/iniciar", Map.of()));
        byte[] png = Base64.getDecoder().decode(inicio.get("qrPngBase64").asText());
        assertNotNull(ImageIO.read(new ByteArrayInputStream(png)));
        String secreto = inicio.get("secretoBase32").asText();
        assertEquals(400, motor.post("/api/usuarios/" + duena + "/totp/confirmar", Map.of("codigo", "000000")).estado());
        // `TotpService` is used locally to compute the current code from the same secret, just as
        // an authenticator app would; confirming returns 10 backup codes.
        TotpService totp = new TotpService();
        JsonNode respaldo = ok(motor.post("/api/usuarios/" + duena + "/totp/confirmar",
                Map.of("codigo", totp.codigoActual(secreto))));
        assertEquals(10, respaldo.get("codigosDeRespaldo").size());

        // With two-step login on, the password alone only yields a pending token. The final token
        // comes from `/login/totp` with a valid code and replaces the one from the first test.
        JsonNode paso1 = ok(motor.post("/api/auth/login", Map.of("nombreUsuario", "duena", "contrasena", "Clave-segura-1")));
        assertTrue(paso1.get("requiereTotp").asBoolean());
        String pendiente = paso1.get("tokenPendienteTotp").asText();
        assertEquals(401, motor.post("/api/auth/login/totp", Map.of("tokenPendienteTotp", pendiente,
                "codigo", "000000")).estado());
        motor.token = ok(motor.post("/api/auth/login/totp", Map.of("tokenPendienteTotp", pendiente,
                "codigo", totp.codigoActual(secreto)))).get("token").asText();
        assertTrue(ok(motor.get("/api/usuarios/" + duena + "/totp")).get("habilitado").asBoolean());
    }

    @Test
    @Order(4)
    void seriesDeDocumentosYCodificadoresEnCsv() {
        Map<String, String> serie = Map.of("entidadId", motor.entidad, "tipoDocumento", "factura", "serie", "A");
        ok(motor.post("/api/series-documento", serie));
        // Each call takes the next number of the series, starting at 1; creating the same type and
        // series twice is refused with 409.
        assertEquals(1, ok(motor.post("/api/series-documento/siguiente-numero", serie)).get("numero").asInt());
        assertEquals(2, ok(motor.post("/api/series-documento/siguiente-numero", serie)).get("numero").asInt());
        assertEquals(409, motor.post("/api/series-documento", serie).estado());

        // Header plus three rows: the second row's name holds a comma and is quoted, and the third
        // has an empty name. So 2 rows are inserted and 1 error is reported.
        String csv = "nombre,nit,es_persona_juridica,activo\nCliente Uno,111,1,1\n\"Dos, S.A.\",222,1,1\n,333,0,1\n";
        JsonNode importado = ok(motor.post("/api/codificadores/clientes/csv", Map.of("entidadId", motor.entidad,
                "contenidoCsvBase64", Base64.getEncoder().encodeToString(csv.getBytes(StandardCharsets.UTF_8)))));
        assertEquals(2, importado.get("filasInsertadas").asInt());
        assertEquals(1, importado.get("errores").size());
        String exportado = new String(Base64.getDecoder().decode(ok(motor.get("/api/codificadores/clientes/csv?entidadId="
                + motor.entidad)).get("contenidoCsvBase64").asText()), StandardCharsets.UTF_8);
        // The export quotes the name again because it contains a comma, which keeps the CSV
        // readable on re-import.
        assertTrue(exportado.contains("\"Dos, S.A.\",222"), exportado);
        // Only known codifiers have CSV endpoints; "bancos" gives 400.
        MotorSabal.Respuesta desconocido = motor.get("/api/codificadores/bancos/csv?entidadId=" + motor.entidad);
        assertEquals(400, desconocido.estado());
        assertTrue(desconocido.error().startsWith("Codificador desconocido"));
    }

    @Test
    @Order(5)
    void editorDelClasificadorDeCuentas() {
        // A user-defined account; posting the same code again gives 409.
        Map<String, Object> cuenta = Map.of("entidadId", motor.entidad, "codigo", "750-01", "nombre", "Representación",
                "naturaleza", "deudora", "clase", "nominal_deudora", "requiereSubcuentaObligatoria", false,
                "permiteMovimiento", true);
        String propia = ok(motor.post("/api/clasificador/cuentas", cuenta)).get("id").asText();
        assertEquals(409, motor.post("/api/clasificador/cuentas", cuenta).estado());

        Map<String, String> ids = new HashMap<>();
        for (JsonNode c : ok(motor.get("/api/clasificador/cuentas?entidadId=" + motor.entidad))) {
            ids.put(c.get("codigo").asText(), c.get("id").asText());
        }
        // 440-449 comes with five subaccounts and does not accept another (409), while 101-108
        // goes from two to three.
        assertEquals(5, ok(motor.get("/api/clasificador/cuentas/" + ids.get("440-449") + "/subcuentas")).size());
        assertEquals(409, motor.post("/api/clasificador/subcuentas", Map.of("cuentaId", ids.get("440-449"),
                "codigo", "99", "nombre", "Propia")).estado());
        ok(motor.post("/api/clasificador/subcuentas", Map.of("cuentaId", ids.get("101-108"), "codigo", "03",
                "nombre", "Caja chica")));
        assertEquals(3, ok(motor.get("/api/clasificador/cuentas/" + ids.get("101-108") + "/subcuentas")).size());

        // A deactivated account disappears from the default listing and only shows with
        // `incluirInactivas=true`.
        ok(motor.post("/api/clasificador/cuentas/" + propia + "/activa", Map.of("activa", false)));
        assertFalse(ok(motor.get("/api/clasificador/cuentas?entidadId=" + motor.entidad)).toString().contains("750-01"));
        assertTrue(ok(motor.get("/api/clasificador/cuentas?entidadId=" + motor.entidad + "&incluirInactivas=true"))
                .toString().contains("750-01"));
    }

    @Test
    @Order(6)
    void asistenteDeInstalacion() {
        String e = motor.entidad;
        assertFalse(ok(motor.get("/api/asistente/verificacion?entidadId=" + e)).get("todoListo").asBoolean());
        // Activating `puntoventa` also turns on `inventarios`, which is why `inventarios` cannot
        // then be deactivated: the 409 names the module that depends on it.
        JsonNode activados = ok(motor.post("/api/asistente/modulos/activar", Map.of("entidadId", e,
                "modulo", "puntoventa", "usuarioId", duena)));
        assertTrue(activados.toString().contains("inventarios"), activados.toString());
        MotorSabal.Respuesta desactivar = motor.post("/api/asistente/modulos/desactivar", Map.of("entidadId", e,
                "modulo", "inventarios", "usuarioId", duena));
        assertEquals(409, desactivar.estado());
        assertTrue(desactivar.error().contains("puntoventa"));

        assertEquals(6, ok(motor.get("/api/asistente/perfiles")).size());
        // Applying the GASTRONOMIA profile turns on cost accounting and creates four cost centers.
        ok(motor.post("/api/asistente/perfiles/aplicar", Map.of("entidadId", e, "perfil", "GASTRONOMIA", "usuarioId", duena)));
        assertTrue(ok(motor.get("/api/asistente/modulos?entidadId=" + e)).get("costos").asBoolean());
        assertEquals(4, ok(motor.get("/api/costos/centros-costo?entidadId=" + e)).size());

        // Advancing from step 1 lands on step 2; skipping to step 9 gives 400.
        assertEquals(2, ok(motor.post("/api/asistente/avanzar", Map.of("entidadId", e, "paso", 1))).get("pasoActual").asInt());
        assertEquals(400, motor.post("/api/asistente/saltar", Map.of("entidadId", e, "paso", 9)).estado());
        JsonNode recomendado = ok(motor.get("/api/asistente/clasificador-recomendado?tipoEntidad=mipyme"));
        int activas = ok(motor.post("/api/asistente/clasificador-recomendado/aplicar",
                Map.of("entidadId", e, "tipoEntidad", "mipyme"))).get("cuentasActivadas").asInt();
        assertEquals(recomendado.size(), activas);
        assertEquals(activas, ok(motor.get("/api/cuentas?entidadId=" + e)).size());
        assertTrue(ok(motor.get("/api/asistente/verificacion?entidadId=" + e)).get("todoListo").asBoolean());
    }

    @Test
    @Order(7)
    void integridadDeLaCadenaDeComprobantes() throws Exception {
        Map<String, String> ids = new HashMap<>();
        for (JsonNode c : ok(motor.get("/api/cuentas?entidadId=" + motor.entidad))) {
            ids.put(c.get("codigo").asText(), c.get("id").asText());
        }
        // The `ids` map is rebuilt from the current active chart because the wizard has just
        // changed it. The 5000.00 voucher is then posted so the chain has a link to verify.
        String comprobante = ok(motor.post("/api/comprobantes", Map.of("entidadId", motor.entidad,
                "ejercicioId", puesta.get("ejercicioId").asText(),
                "periodoId", puesta.get("periodoIdPorMes").get("1").asText(), "fecha", "2026-01-10",
                "tipo", "diario", "concepto", "Aporte inicial", "origenModulo", "contabilidad", "lineas", List.of(
                        Map.of("cuentaId", ids.get("101-108"), "debito", "5000.00"),
                        Map.of("cuentaId", ids.get("613-619"), "credito", "5000.00"))))).get("id").asText();
        ok(motor.post("/api/comprobantes/" + comprobante + "/asentar", Map.of("asentadoPor", "duena")));
        assertTrue(ok(motor.get("/api/contabilidad/integridad?entidadId=" + motor.entidad)).get("intacta").asBoolean());

        // Both sides are rewritten straight in the database to 50.00, so the entry still balances.
        // The integrity check must therefore catch the change without relying on debit ≠ credit,
        // and report this voucher as the first broken one.
        try (Connection conn = motor.jdbc(); Statement st = conn.createStatement()) {
            st.executeUpdate("UPDATE asientos SET debito = '50.00' WHERE debito > 0");
            st.executeUpdate("UPDATE asientos SET credito = '50.00' WHERE credito > 0");
        }
        JsonNode rota = ok(motor.get("/api/contabilidad/integridad?entidadId=" + motor.entidad));
        assertFalse(rota.get("intacta").asBoolean());
        assertEquals(comprobante, rota.get("primerComprobanteRoto").asText());
    }

    @Test
    @Order(8)
    void estadoDeUnSubsistema() {
        String consulta = "/api/subsistemas/estado?entidadId=" + motor.entidad + "&modulo=inventarios";
        // A module starts as `sin_iniciar`. Starting it with the March period moves it to
        // `procesando`, dated the first day of that period, and a second start gets 409.
        assertEquals("sin_iniciar", ok(motor.get(consulta)).get("estado").asText());
        Map<String, String> iniciar = Map.of("entidadId", motor.entidad, "modulo", "inventarios",
                "periodoId", puesta.get("periodoIdPorMes").get("3").asText(), "iniciadoPor", "duena");
        ok(motor.post("/api/subsistemas/iniciar-procesamiento", iniciar));
        JsonNode estado = ok(motor.get(consulta));
        assertEquals("procesando", estado.get("estado").asText());
        assertEquals("2026-03-01", estado.get("fechaProcesamiento").asText());
        assertEquals(409, motor.post("/api/subsistemas/iniciar-procesamiento", iniciar).estado());
    }

    @Test
    @Order(9)
    void unCuerpoMalFormadoLlegaComoErrorLegible() {
        // The body is cut off mid-object, so it cannot be parsed; the response must be a 400 with
        // a readable message rather than a raw parser error.
        MotorSabal.Respuesta r = motor.postTexto("/api/series-documento", "{\"entidadId\": ");
        assertEquals(400, r.estado());
        assertTrue(r.error().startsWith("La solicitud no tiene el formato esperado"), r.error());
    }
}
