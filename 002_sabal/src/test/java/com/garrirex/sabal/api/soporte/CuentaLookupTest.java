/*
 * Checks account lookup on a raw JDBC connection against the entity set up by ponerEnMarcha.
 * exigir resolves a code or throws, porCodigo returns an Optional, and sugerir proposes nearby
 * accounts for a code it cannot resolve.
 */
package com.garrirex.sabal.api.soporte;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrirex.sabal.MotorSabal;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CuentaLookupTest {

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
    void encuentraPorCodigoPorRangoYPorCodigoDentroDelRango() throws Exception {
        try (Connection conn = motor.jdbc()) {
            // A range code, a code inside that range, and the range written with spaces all
            // resolve to the same account.
            String caja = CuentaLookup.exigir(conn, motor.entidad, "101-108");
            assertEquals(caja, CuentaLookup.exigir(conn, motor.entidad, "103"));
            assertEquals(caja, CuentaLookup.exigir(conn, motor.entidad, "101 - 108"));
            String mercancias = CuentaLookup.exigir(conn, motor.entidad, "194");
            assertTrue(!mercancias.equals(caja));
            // The range 405-415 and the code 410 inside it give the same account, whichever method
            // is used.
            assertEquals(CuentaLookup.exigir(conn, motor.entidad, "405-415"),
                    CuentaLookup.porCodigo(conn, motor.entidad, "410").orElseThrow());
        }
    }

    @Test
    void unCodigoAjenoAlClasificadorSeRechazaYDejaSugerencias() throws Exception {
        try (Connection conn = motor.jdbc()) {
            // 210 resolves to no account, and the exception names the code.
            IllegalStateException e = assertThrows(IllegalStateException.class,
                    () -> CuentaLookup.exigir(conn, motor.entidad, "210"));
            assertTrue(e.getMessage().contains("210"));
            // Lookup is scoped by entity, so another entity id finds nothing.
            assertTrue(CuentaLookup.porCodigo(conn, "otra-entidad", "101-108").isEmpty());
            // For the unknown code 1105 the suggestions include the range 109-119.
            List<CuentaLookup.SugerenciaCuenta> sugerencias = CuentaLookup.sugerir(conn, motor.entidad, "1105");
            assertTrue(sugerencias.stream().anyMatch(s -> s.codigo().equals("109-119")), sugerencias::toString);
        }
    }
}
