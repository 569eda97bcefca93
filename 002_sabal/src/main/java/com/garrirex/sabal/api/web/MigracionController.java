/*
 * Takes Excel workbooks sent as Base64 text in JSON and passes the decoded bytes to
 * MigracionExcelService, built from the DataSource and Dialecto. Opening-balance imports also take
 * a fiscal year, period, date, the user running the import and an optional manual mapping, and
 * return the service's result. Customer and supplier imports reply with the count of imported
 * rows, and a GET lists the entity's earlier migration reports.
 */
package com.garrirex.sabal.api.web;

import com.garrirex.sabal.api.migracion.MigracionExcelService;
import com.garrirex.sabal.api.soporte.Dialecto;

import java.time.LocalDate;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Endpoints de migración desde Excel. */
@RestController
@RequestMapping("/api/migracion")
public class MigracionController {

    private final MigracionExcelService servicio;

    public MigracionController(DataSource dataSource, Dialecto dialecto) {
        this.servicio = new MigracionExcelService(dataSource, dialecto);
    }

    public record SolicitudSaldosIniciales(
            String entidadId, String ejercicioId, String periodoId,
            String archivoBase64, String fecha, String importadoPor,
            Map<String, String> mapeoManual) {}

    @PostMapping("/saldos-iniciales")
    public MigracionExcelService.ResultadoSaldosIniciales saldosIniciales(@RequestBody SolicitudSaldosIniciales s) {
        // Base64.getDecoder accepts only the basic alphabet with no line breaks; any other
        // character throws IllegalArgumentException, and a null field throws NullPointerException.
        byte[] contenido = Base64.getDecoder().decode(s.archivoBase64());
        // An omitted mapping becomes an empty map, so the service never receives null for it.
        Map<String, String> mapeoManual = s.mapeoManual() == null ? Map.of() : s.mapeoManual();
        return servicio.importarSaldosIniciales(s.entidadId(), s.ejercicioId(), s.periodoId(),
                contenido, LocalDate.parse(s.fecha()), s.importadoPor(), mapeoManual);
    }

    @GetMapping("/reportes")
    public List<MigracionExcelService.ReporteMigracion> reportes(@RequestParam String entidadId) {
        return servicio.listarReportes(entidadId);
    }

    public record SolicitudCatalogo(String entidadId, String archivoBase64) {}

    @PostMapping("/clientes")
    public Map<String, Integer> clientes(@RequestBody SolicitudCatalogo s) {
        // The file is decoded inline with the same basic decoder, and the row count is returned
        // under "filasImportadas".
        return Map.of("filasImportadas",
                servicio.importarClientes(s.entidadId(), Base64.getDecoder().decode(s.archivoBase64())));
    }

    @PostMapping("/proveedores")
    public Map<String, Integer> proveedores(@RequestBody SolicitudCatalogo s) {
        // Same flow as the customer import, calling the supplier import instead.
        return Map.of("filasImportadas",
                servicio.importarProveedores(s.entidadId(), Base64.getDecoder().decode(s.archivoBase64())));
    }
}
