package com.garrirex.sabal.api.contabilidad;

import com.garrirex.sabal.api.soporte.Dialecto;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * Verificación de la cadena de hash al arrancar: al iniciar la API, recorre
 * *todos* los ejercicios abiertos y verifica la cadena de comprobantes de cada
 * uno, marcándola si corresponde.
 *
 * <p>Así, una edición o borrado directo en la base de datos (con
 * {@code sqlite3} u otra herramienta) se detecta apenas se reinicia la API,
 * sin necesitar que un usuario interactúe con ella primero.
 *
 * <p>Un fallo ahí no debe tirar abajo el arranque entero de la API, así que
 * cada ejercicio se verifica dentro de su propio try/catch.
 */
@Component
public final class VerificadorCadenaAlArrancar implements ApplicationRunner {

    private final DataSource dataSource;
    private final Dialecto dialecto;

    public VerificadorCadenaAlArrancar(DataSource dataSource, Dialecto dialecto) {
        this.dataSource = dataSource;
        this.dialecto = dialecto;
    }

    @Override
    public void run(ApplicationArguments args) {
        // A single service instance is reused across all open periods; it holds only the data
        // source and dialect given here.
        var verificador = new CadenaHashComprobantesService(dataSource, dialecto);
        // The list is fully read and its connection closed before any verification starts, so each
        // check opens its own connection.
        for (var ejercicio : ejerciciosAbiertos()) {
            try {
                verificador.verificarYMarcarSiCorresponde(
                        ejercicio.entidadId(), ejercicio.ejercicioId());
            } catch (RuntimeException ignorado) {
                // No tirar abajo el arranque completo por un solo fallo puntual.
            }
        }
    }

    private List<EjercicioAbierto> ejerciciosAbiertos() {
        var resultado = new ArrayList<EjercicioAbierto>();
        // Only periods with state 'abierto' are checked; closed ones are never verified at
        // startup.
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(
                     "SELECT id, entidad_id FROM ejercicios WHERE estado = 'abierto'");
             var rs = ps.executeQuery()) {
            while (rs.next()) {
                // Column order matters: the record takes the entity id first, then the period id,
                // matching the call to the verifier.
                resultado.add(new EjercicioAbierto(rs.getString("entidad_id"), rs.getString("id")));
            }
        } catch (SQLException ignorado) {
            // Si la consulta falla, se devuelve lo leído hasta entonces y el
            // arranque sigue.
        }
        return resultado;
    }

    private record EjercicioAbierto(String entidadId, String ejercicioId) {
    }
}
