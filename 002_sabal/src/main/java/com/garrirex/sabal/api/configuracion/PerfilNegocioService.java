/*
 * Applies a business profile to an entity in three steps. It records the profile name on the
 * entity row, then activates each module the profile lists through ActivacionModulosService.
 * Finally it creates the suggested cost centres through CostoProduccionService, skipping names
 * that already exist, so applying the same profile twice adds no centre.
 */
package com.garrirex.sabal.api.configuracion;

import com.garrirex.sabal.api.costos.CostoProduccionService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.sql.DataSource;

/**
 * Aplica un perfil de negocio a una entidad: enciende sus módulos (con sus dependencias), crea los
 * centros de costo que sugiere y deja anotado el perfil en la entidad.
 */
public final class PerfilNegocioService {

    private final DataSource dataSource;
    private final ActivacionModulosService activacion;
    private final CostoProduccionService costos;

    public PerfilNegocioService(DataSource dataSource) {
        this.dataSource = dataSource;
        this.activacion = new ActivacionModulosService(dataSource);
        this.costos = new CostoProduccionService(dataSource);
    }

    public void aplicar(String entidadId, PerfilNegocio perfil, String usuarioId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE entidades SET perfil_negocio = ? WHERE id = ?")) {
            ps.setString(1, perfil.name());
            ps.setString(2, entidadId);
            // Zero updated rows means no entity with that id. The IllegalArgumentException is not
            // caught by the SQLException handler, and it stops the method before any module or
            // centre is touched.
            if (ps.executeUpdate() == 0) {
                throw new IllegalArgumentException("No existe la entidad " + entidadId);
            }
        } catch (SQLException e) {
            throw new RuntimeException("No se pudo aplicar el perfil: " + e.getMessage(), e);
        }
        for (Modulo modulo : perfil.modulos()) {
            activacion.activar(entidadId, modulo, usuarioId);
        }
        // Un centro ya existente con el mismo nombre no se repite al aplicar el perfil otra vez.
        Set<String> nombres = new HashSet<>();
        Set<String> codigos = new HashSet<>();
        for (CostoProduccionService.CentroCostoRegistro c : costos.listarCentrosCosto(entidadId)) {
            nombres.add(c.nombre());
            codigos.add(c.codigo());
        }
        int numero = 1;
        for (String nombre : perfil.centrosDeCostoSugeridos()) {
            // Set.add returns false for a name already present, whether it came from the existing
            // centres or appeared earlier in the suggested list.
            if (nombres.add(nombre)) {
                // Codes are the first free CCnn numbers, scanning up from where the last one was
                // found: with CC01 and CC03 taken, two new centres get CC02 and then CC04.
                while (codigos.contains(String.format("CC%02d", numero))) {
                    numero++;
                }
                String codigo = String.format("CC%02d", numero);
                codigos.add(codigo);
                costos.crearCentroCosto(entidadId, codigo, nombre);
            }
        }
    }
}
