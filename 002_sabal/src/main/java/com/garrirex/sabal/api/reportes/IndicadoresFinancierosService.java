/*
 * Computes financial ratios for one entity and fiscal year. Values are picked by exact label from
 * the two statements built by EstadoFinancieroService, and inventory, cost of sales and
 * receivables are read straight from account balances. Each ratio goes through dividir or a
 * guarded division, which yields null instead of throwing when an input is missing or a divisor is
 * zero. The two statements load balances internally and this class loads them again, so one
 * calcular call queries balances three times.
 */
package com.garrirex.sabal.api.reportes;

import com.garrirex.sabal.api.contabilidad.BalanceComprobacionService;
import com.garrirex.sabal.api.soporte.Dialecto;
import com.garrirex.sabal.core.dinero.Dinero;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

public final class IndicadoresFinancierosService {

    /**
     * Matched as exact string keys against SaldoCuenta.codigo. Codes absent from the balance add
     * CERO.
     */
    private static final Set<String> CODIGOS_INVENTARIO =
            Set.of("183", "186", "188", "189", "194", "195", "205-207", "208", "209");
    private static final String CODIGO_COSTO_VENTAS = "814-817";
    private static final String CODIGO_CXC = "135-139";

    private final EstadoFinancieroService estadoFinancieroService;
    private final BalanceComprobacionService balanceService;

    public IndicadoresFinancierosService(DataSource dataSource, Dialecto dialecto) {
        this.estadoFinancieroService = new EstadoFinancieroService(dataSource, dialecto);
        // This is a second balance service, separate from the one inside estadoFinancieroService.
        this.balanceService = new BalanceComprobacionService(dataSource, dialecto);
    }

    public Indicadores calcular(String entidadId, String ejercicioId) {
        EstadoFinancieroService.Reporte situacion =
                estadoFinancieroService.calcularEstadoSituacion(entidadId, ejercicioId);
        EstadoFinancieroService.Reporte resultado =
                estadoFinancieroService.calcularEstadoResultado(entidadId, ejercicioId);

        // Labels must equal the mapping's etiqueta character for character, including case and
        // accents. A mismatch returns null, and that null carries through to a null ratio.
        Dinero activosCirculantes = situacion.valorDe("Total Activos Circulantes");
        Dinero pasivosCirculantes = situacion.valorDe("Total Pasivos Circulantes");
        Dinero totalActivos = situacion.valorDe("TOTAL ACTIVOS");
        Dinero totalPasivos = situacion.valorDe("TOTAL PASIVOS");
        Dinero capitalContable = situacion.valorDe("TOTAL CAPITAL CONTABLE");
        Dinero resultadoPeriodo = resultado.valorDe("RESULTADO DEL PERÍODO (999)");
        Dinero totalIngresos = resultado.valorDe("TOTAL INGRESOS");

        Map<String, Dinero> saldoPorCodigo = new HashMap<>();
        for (BalanceComprobacionService.SaldoCuenta s : balanceService.calcular(entidadId, ejercicioId)) {
            saldoPorCodigo.put(s.codigo(), s.saldo());
        }

        Dinero inventarioTotal = Dinero.CERO;
        for (String codigo : CODIGOS_INVENTARIO) {
            inventarioTotal = inventarioTotal.mas(saldoPorCodigo.getOrDefault(codigo, Dinero.CERO));
        }
        Dinero costoVentas = saldoPorCodigo.getOrDefault(CODIGO_COSTO_VENTAS, Dinero.CERO);
        Dinero cuentasPorCobrar = saldoPorCodigo.getOrDefault(CODIGO_CXC, Dinero.CERO);

        BigDecimal liquidezCorriente = dividir(activosCirculantes, pasivosCirculantes);
        BigDecimal endeudamiento = dividir(totalPasivos, totalActivos);
        BigDecimal rentabilidadSobrePatrimonio = dividir(resultadoPeriodo, capitalContable);

        // Becomes null when every inventory code sums to zero.
        BigDecimal rotacionInventario = dividir(costoVentas, inventarioTotal);

        // Revenue is spread over 365 days at 6 decimals. 365000 gives 1000.000000, and receivables
        // of 45000 then give 45.0 days, rounded HALF_UP to 1 decimal.
        BigDecimal ventaDiariaPromedio = totalIngresos == null ? null
                : totalIngresos.comoBigDecimal().divide(BigDecimal.valueOf(365), 6, RoundingMode.HALF_UP);
        BigDecimal antiguedadCarteraDias = (cuentasPorCobrar != null && ventaDiariaPromedio != null
                && ventaDiariaPromedio.compareTo(BigDecimal.ZERO) != 0)
                ? cuentasPorCobrar.comoBigDecimal().divide(ventaDiariaPromedio, 1, RoundingMode.HALF_UP)
                : null;

        return new Indicadores(liquidezCorriente, endeudamiento, rentabilidadSobrePatrimonio,
                rotacionInventario, antiguedadCarteraDias);
    }

    /**
     * compareTo treats 0 and 0.00 alike as a zero divisor. Results have 4 decimals, HALF_UP: 150 /
     * 100 gives 1.5000.
     */
    private BigDecimal dividir(Dinero numerador, Dinero denominador) {
        if (numerador == null || denominador == null) return null;
        BigDecimal den = denominador.comoBigDecimal();
        if (den.compareTo(BigDecimal.ZERO) == 0) return null;
        return numerador.comoBigDecimal().divide(den, 4, RoundingMode.HALF_UP);
    }

    /**
     * Any field is null when its inputs were missing or its divisor was zero.
     */
    public record Indicadores(
            BigDecimal liquidezCorriente,
            BigDecimal endeudamiento,
            BigDecimal rentabilidadSobrePatrimonio,
            BigDecimal rotacionInventario,
            BigDecimal antiguedadCarteraDias
    ) {}
}
