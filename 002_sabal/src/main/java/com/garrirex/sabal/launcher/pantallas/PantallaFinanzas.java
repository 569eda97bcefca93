/*
 * JavaFX screen for the finance subsystem that builds five non-closable tabs (bank accounts, cash
 * boxes, receivables collection, bank credits, and reconciliation/revaluation) and sends what the
 * user enters to a REST backend through the inherited api() client. Every handler reads the active
 * entity, fiscal year, period and user from Contexto.INSTANCIA and posts a flat Map of strings. It
 * turns the JSON reply into a label text or an info dialog, and sends any RuntimeException to
 * mostrarError. The constructor must build the whole layout first, because alNuevo, alBuscar and
 * menuProceso use the widget fields the builders assign. Several combos are filled from GET
 * endpoints and reloaded after a successful post, so their options reflect the server state.
 */
package com.garrirex.sabal.launcher.pantallas;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.desktop.ApiClient;
import com.garrirex.sabal.desktop.Contexto;
import com.garrirex.sabal.desktop.SubsistemaBaseController;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * Ejecución y control de Finanzas: cuentas bancarias, cajas con sus
 * movimientos y arqueo (3.1), conciliación bancaria (3.2), cobro de
 * facturas (3.3), alta de crédito bancario con su cronograma (3.6) y el
 * devengo de intereses de una cuota, y la revalorización multimoneda de
 * cuentas bancarias (3.7).
 */
public final class PantallaFinanzas extends SubsistemaBaseController {

    // --- Cuenta bancaria ---
    private ComboBox<String> banco;
    private TextField numeroCuenta, cuentaContable;
    private ComboBox<String> moneda;
    private CheckBox esFiscal;
    /**
     * Set only after a successful post; on failure the error goes to mostrarError and this label
     * keeps its previous text.
     */
    private Label resultadoCuenta;
    /**
     * Kept as a field so menuProceso can fire it; the same is true of arquear and aplicarCobro.
     */
    private Button crearCuentaBancaria;

    // --- Caja: alta ---
    private TextField codigoCaja, nombreCaja, cuentaCaja;
    private Label resultadoCaja;
    private Button crearCaja;
    // --- Caja: movimiento ---
    private ComboBox<OpcionConId> cajaMovimiento;
    private ComboBox<String> tipoMovimiento;
    private TextField montoMovimiento, cuentaContrapartida, conceptoMovimiento;
    private Label resultadoMovimiento;
    /**
     * Its handler refuses to post until a caja is picked in cajaMovimiento.
     */
    private Button registrarMovimiento;
    // --- Arqueo (3.1) ---
    private ComboBox<OpcionConId> cajaArqueo;
    private TextField saldoContado, cuentaDiferencia;
    private Label resultadoArqueo;
    /**
     * Fired both from its own grid and from the "Arquear caja" menu item, so both paths go through
     * the same validation.
     */
    private Button arquear;

    // --- Cobros (3.3) ---
    private ComboBox<OpcionConId> facturaCobroId;
    private TextField montoCobro;
    private ComboBox<String> medioCobro;
    private ComboBox<OpcionConId> cajaCobro;
    private ComboBox<OpcionConId> cuentaBancariaCobro;
    private Label resultadoCobro;
    private Button aplicarCobro;
    /**
     * Shows the same receivables list that fills facturaCobroId, but as a text dialog rather than
     * selectable options.
     */
    private Button verAntiguedadCxC;

    // --- Créditos bancarios (3.6) ---
    private ComboBox<String> tipoCredito;
    private TextField contraparteCredito;
    private ComboBox<String> monedaCredito;
    private TextField montoCredito, tasaCredito;
    private TextField plazoCredito, cuentaPrincipalCredito;
    private Label resultadoCredito;
    private Button registrarCredito;
    // --- Devengo de intereses de una cuota ---
    private ComboBox<OpcionConId> creditoParaDevengar;
    /**
     * Its options depend on creditoParaDevengar: the listener in construirCreditos reloads them
     * whenever the selected credit changes.
     */
    private ComboBox<OpcionConId> cuotaDevengarId;
    private Button devengarCuota;

    // --- Conciliación (3.2) ---
    private ComboBox<OpcionConId> cuentaBancariaConciliacion;
    private Label resultadoConciliacion;
    private Button verTransito;

    // --- Revalorización (3.7) ---
    private ComboBox<OpcionConId> cuentaBancariaRevalorizar;
    private TextField saldoMonedaOriginal, nuevaTasa;
    private Label resultadoRevalorizacion;
    private Button revalorizar;

    /**
     * construirContenido runs before anything else so that every widget field is non-null before
     * the overridden hooks or menu actions can touch them. Entity name and user come from the
     * shared context at construction time, and the two middle context slots are passed as empty
     * strings.
     */
    public PantallaFinanzas(ApiClient api) {
        super(api);
        establecerContenido(construirContenido());
        establecerContexto(
                Contexto.INSTANCIA.entidadNombreProperty().get(),
                "", "",
                Contexto.INSTANCIA.usuarioProperty().get());
    }

    /**
     * Each builder assigns its own group of fields as a side effect, so the order of the calls
     * inside addAll only sets the order of the tabs.
     */
    private VBox construirContenido() {
        TabPane pestanas = new TabPane();
        pestanas.getTabs().addAll(
                new Tab("Cuenta bancaria", construirFormularioCuentaBancaria()),
                new Tab("Caja", construirCaja()),
                new Tab("Cobros (CxC)", construirCobros()),
                new Tab("Créditos bancarios", construirCreditos()),
                new Tab("Conciliación / Revalorización", construirConciliacion())
        );
        // Tabs cannot be closed, so all five forms stay reachable, including the three whose
        // buttons the Proceso menu fires.
        pestanas.getTabs().forEach(t -> t.setClosable(false));
        return new VBox(pestanas);
    }

    /**
     * Builds the bank-account registration form and its submit handler; no combo here depends on
     * the server.
     */
    private GridPane construirFormularioCuentaBancaria() {
        banco = new ComboBox<>();
        banco.getItems().addAll("BANDEC", "BPA", "BM", "BFI", "BICSA");
        numeroCuenta = new TextField();
        moneda = new ComboBox<>();
        // CUP is set right after the options are installed and is also the value alNuevo restores.
        instalarComboFiltrable(moneda, java.util.List.of("CUP", "MLC", "USD", "EUR"));
        moneda.setValue("CUP");
        cuentaContable = new TextField();
        cuentaContable.setPromptText("código, p.ej. 109-119 (opcional, la exige conciliación/revalorización)");
        esFiscal = new CheckBox("Es la cuenta bancaria fiscal de la entidad (3.9)");
        resultadoCuenta = new Label();
        resultadoCuenta.setWrapText(true);
        crearCuentaBancaria = new Button("Registrar cuenta bancaria");
        crearCuentaBancaria.setOnAction(e -> {
            try {
                // Map.of rejects null values with a NullPointerException, so a null bank is
                // replaced by an empty string here. A null entity id or currency is not replaced;
                // the exception it raises lands in the catch below. An empty account code is sent
                // as an empty string.
                Map<String, Serializable> body = Map.of("entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                        "bancoCodigo", banco.getValue() == null ? "" : banco.getValue(),
                        "numeroCuenta", numeroCuenta.getText(),
                        "moneda", moneda.getValue(),
                        "esFiscal", esFiscal.isSelected(),
                        "cuentaContableCodigo", cuentaContable.getText());
                // The reply body is ignored; success is inferred only from the call not throwing.
                api().post("/api/cuentas-bancarias", body);
                resultadoCuenta.setText("Cuenta bancaria registrada.");
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        GridPane grid = new GridPane();
        grid.setPadding(new Insets(16));
        grid.setHgap(10);
        grid.setVgap(10);
        // fila counts rows as they are added; the last addRow uses it without incrementing because
        // no row follows.
        int fila = 0;
        grid.addRow(fila++, new Label("Banco:"), banco);
        grid.addRow(fila++, new Label("Número de cuenta:"), numeroCuenta);
        grid.addRow(fila++, new Label("Moneda:"), moneda);
        grid.addRow(fila++, new Label("Cuenta contable:"), cuentaContable);
        grid.addRow(fila++, esFiscal);
        grid.addRow(fila++, crearCuentaBancaria);
        grid.addRow(fila, resultadoCuenta);
        return grid;
    }

    /**
     * Builds three independent sub-forms on one tab: creating a caja, posting an income or expense
     * voucher, and counting cash. Each sub-form gets its own caja combo from construirComboCaja,
     * so choosing a caja in one does not change the others.
     */
    private VBox construirCaja() {
        codigoCaja = new TextField();
        codigoCaja.setPromptText("101");
        nombreCaja = new TextField();
        nombreCaja.setPromptText("Caja Chica");
        cuentaCaja = new TextField();
        cuentaCaja.setPromptText("cuenta contable, p.ej. 101-108");
        resultadoCaja = new Label();
        crearCaja = new Button("Crear caja");
        crearCaja.setOnAction(e -> {
            try {
                // No reply field is read; the confirmation below echoes the code and name as they
                // are in the text fields after the post returns.
                api().post("/api/cajas", Map.of(
                        "entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                        "codigo", codigoCaja.getText(),
                        "nombre", nombreCaja.getText(),
                        "cuentaCodigo", cuentaCaja.getText()));
                resultadoCaja.setText("Caja creada: " + codigoCaja.getText() + " — " + nombreCaja.getText());
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        GridPane gridAlta = new GridPane();
        gridAlta.setHgap(10);
        gridAlta.setVgap(8);
        gridAlta.addRow(0, new Label("Código:"), codigoCaja, new Label("Nombre:"), nombreCaja);
        gridAlta.addRow(1, new Label("Cuenta contable:"), cuentaCaja, crearCaja);
        gridAlta.addRow(2, resultadoCaja);

        // --- Movimiento de caja (comprobante de ingreso/egreso) ---
        cajaMovimiento = construirComboCaja();
        tipoMovimiento = new ComboBox<>();
        tipoMovimiento.getItems().addAll("INGRESO", "EGRESO");
        tipoMovimiento.setValue("INGRESO");
        montoMovimiento = new TextField();
        cuentaContrapartida = new TextField();
        cuentaContrapartida.setPromptText("cuenta contrapartida, p.ej. 900-913");
        conceptoMovimiento = new TextField();
        resultadoMovimiento = new Label();
        registrarMovimiento = new Button("Registrar movimiento");
        registrarMovimiento.setOnAction(e -> {
            // A null result stops the handler before any request is built, so nothing is posted
            // without a selected caja.
            String cajaIdSel = idSeleccionadoOError(cajaMovimiento, "una caja");
            if (cajaIdSel == null) { return; }
            try {
                // Exactly ten pairs, the most Map.of accepts; adding a field here needs
                // Map.ofEntries. The amount is sent as the raw text typed by the user and the date
                // as today's ISO date, so the server does the parsing.
                JsonNode resp = api().post("/api/cajas/movimientos", Map.of(
                        "entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                        "cajaId", cajaIdSel,
                        "tipo", tipoMovimiento.getValue(),
                        "monto", montoMovimiento.getText(),
                        "cuentaContrapartidaCodigo", cuentaContrapartida.getText(),
                        "ejercicioId", Contexto.INSTANCIA.ejercicioIdProperty().get(),
                        "periodoId", Contexto.INSTANCIA.periodoIdProperty().get(),
                        "fecha", LocalDate.now().toString(),
                        "concepto", conceptoMovimiento.getText(),
                        "asentadoPor", Contexto.INSTANCIA.usuarioProperty().get()));
                // The voucher label is derived from the reply's comprobanteId field through
                // etiquetaComprobante.
                resultadoMovimiento.setText("Movimiento asentado. Comprobante "
                        + etiquetaComprobante(resp, "comprobanteId"));
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        GridPane gridMov = new GridPane();
        gridMov.setHgap(10);
        gridMov.setVgap(8);
        gridMov.addRow(0, new Label("Caja:"), cajaMovimiento, new Label("Tipo:"), tipoMovimiento);
        gridMov.addRow(1, new Label("Monto:"), montoMovimiento, new Label("Contrapartida:"), cuentaContrapartida);
        gridMov.addRow(2, new Label("Concepto:"), conceptoMovimiento, registrarMovimiento);
        gridMov.addRow(3, resultadoMovimiento);

        // --- Arqueo (3.1) ---
        cajaArqueo = construirComboCaja();
        saldoContado = new TextField();
        cuentaDiferencia = new TextField();
        cuentaDiferencia.setPromptText("cuenta para la diferencia (solo si la hay)");
        resultadoArqueo = new Label();
        resultadoArqueo.setWrapText(true);
        arquear = new Button("Arquear (3.1)");
        arquear.setOnAction(e -> {
            // Same guard as the movement handler: without a selected caja nothing is sent.
            String cajaIdSel = idSeleccionadoOError(cajaArqueo, "una caja");
            if (cajaIdSel == null) { return; }
            try {
                // No entity id is sent; the caja id identifies what is counted. An empty
                // difference account goes as an empty string, which the prompt describes as the
                // case with no difference.
                JsonNode resp = api().post("/api/cajas/arquear", Map.of(
                        "cajaId", cajaIdSel,
                        "fecha", LocalDate.now().toString(),
                        "saldoContado", saldoContado.getText(),
                        "cuentaDiferenciaCodigo", cuentaDiferencia.getText() == null ? "" : cuentaDiferencia.getText(),
                        "ejercicioId", Contexto.INSTANCIA.ejercicioIdProperty().get(),
                        "periodoId", Contexto.INSTANCIA.periodoIdProperty().get(),
                        "arqueadoPor", Contexto.INSTANCIA.usuarioProperty().get()));
                // JsonNode.get returns null for a missing field, so a reply without saldoEsperado,
                // saldoContado or diferencia throws a NullPointerException. The catch shows that
                // exception as an error. The three values are shown as the server formatted them.
                resultadoArqueo.setText("Esperado: " + resp.get("saldoEsperado").asText()
                        + "  Contado: " + resp.get("saldoContado").asText()
                        + "  Diferencia: " + resp.get("diferencia").asText());
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        GridPane gridArqueo = new GridPane();
        gridArqueo.setHgap(10);
        gridArqueo.setVgap(8);
        gridArqueo.addRow(0, new Label("Caja:"), cajaArqueo, new Label("Saldo contado:"), saldoContado);
        gridArqueo.addRow(1, new Label("Cuenta diferencia:"), cuentaDiferencia, arquear);
        gridArqueo.addRow(2, resultadoArqueo);

        // Spacing of 16 separates the three sub-forms, with a title label above each grid.
        VBox contenedor = new VBox(16,
                new Label("Alta de caja"), gridAlta,
                new Separator(),
                new Label("Comprobante de ingreso/egreso"), gridMov,
                new Separator(),
                new Label("Arqueo"), gridArqueo);
        contenedor.setPadding(new Insets(12));
        return contenedor;
    }

    /**
     * Builds the receivables tab. The cash/bank switch decides which destination combo is visible
     * and which one the submit handler validates and sends.
     */
    private VBox construirCobros() {
        facturaCobroId = new ComboBox<>();
        facturaCobroId.setPromptText("Factura emitida a crédito con saldo pendiente");
        // Called right after facturaCobroId is created, so the combo holds the pending invoices as
        // soon as the tab exists.
        cargarFacturasCobroPendientesEnCombo();
        montoCobro = new TextField();
        medioCobro = new ComboBox<>();
        medioCobro.getItems().addAll("efectivo", "banco");
        medioCobro.setValue("efectivo");
        // Una sola fila para el destino del cobro: el label se queda fijo y el
        // widget cambia entre ComboBox de caja y ComboBox de cuenta bancaria
        // según el medio elegido.
        cajaCobro = construirComboCaja();
        cuentaBancariaCobro = construirComboCuentaBancaria();
        // The listener below fires only on later changes, so the starting visibility must be set
        // here to match the "efectivo" default. setManaged(false) also takes the hidden combo out
        // of the grid layout.
        cuentaBancariaCobro.setVisible(false);
        cuentaBancariaCobro.setManaged(false);
        medioCobro.valueProperty().addListener((obs, anterior, actual) -> {
            // Any value other than "efectivo", null included, shows the bank-account combo and
            // hides the caja combo.
            boolean esEfectivo = "efectivo".equals(actual);
            cajaCobro.setVisible(esEfectivo);
            cajaCobro.setManaged(esEfectivo);
            cuentaBancariaCobro.setVisible(!esEfectivo);
            cuentaBancariaCobro.setManaged(!esEfectivo);
        });
        resultadoCobro = new Label();
        resultadoCobro.setWrapText(true);
        aplicarCobro = new Button("Aplicar cobro (3.3)");
        aplicarCobro.setOnAction(e -> {
            // The payment method is read at click time, so the destination that is checked matches
            // the combo visible at that moment.
            boolean esEfectivo = "efectivo".equals(medioCobro.getValue());
            // Checks run in order: invoice first, then only the destination for the chosen method.
            // A selection left in the hidden combo is never read and never raises an error.
            String facturaIdSel = idSeleccionadoOError(facturaCobroId, "una factura");
            if (facturaIdSel == null) { return; }
            String cajaIdSel = esEfectivo ? idSeleccionadoOError(cajaCobro, "una caja") : null;
            if (esEfectivo && cajaIdSel == null) { return; }
            String cuentaIdSel = esEfectivo ? null : idSeleccionadoOError(cuentaBancariaCobro, "una cuenta bancaria");
            if (!esEfectivo && cuentaIdSel == null) { return; }
            try {
                // Ten pairs, the Map.of limit. The unused destination goes as an empty string
                // because Map.of rejects null.
                JsonNode resp = api().post("/api/cobros", Map.of(
                        "entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                        "facturaId", facturaIdSel,
                        "fecha", LocalDate.now().toString(),
                        "monto", montoCobro.getText(),
                        "medio", medioCobro.getValue(),
                        "cajaId", esEfectivo ? cajaIdSel : "",
                        "cuentaBancariaId", esEfectivo ? "" : cuentaIdSel,
                        "ejercicioId", Contexto.INSTANCIA.ejercicioIdProperty().get(),
                        "periodoId", Contexto.INSTANCIA.periodoIdProperty().get(),
                        "asentadoPor", Contexto.INSTANCIA.usuarioProperty().get()));
                resultadoCobro.setText("Cobro aplicado. Comprobante "
                        + etiquetaComprobante(resp, "comprobanteId"));
                // Reloaded only after a successful post, so the balance shown for each invoice
                // reflects the payment just applied.
                cargarFacturasCobroPendientesEnCombo();
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        verAntiguedadCxC = new Button("Ver antigüedad de saldos");
        verAntiguedadCxC.setOnAction(e -> {
            try {
                // Same endpoint that fills facturaCobroId; here the entries become text instead of
                // selectable options.
                JsonNode vencidos = api().get("/api/cobros/antiguedad?entidadId="
                        + Contexto.INSTANCIA.entidadIdProperty().get());
                // An empty array has no elements, so the user sees an info message instead of a
                // header with no rows.
                if (!vencidos.elements().hasNext()) {
                    mostrarInfo("No hay facturas con saldo pendiente.");
                    return;
                }
                StringBuilder texto = new StringBuilder("Antigüedad de saldos (3.3):\n");
                for (JsonNode v : vencidos) {
                    // Each entry becomes one line; for example cliente "A", saldo "1200.00" and
                    // diasVencido 45 give "A — saldo 1200.00   (45 días)".
                    texto.append("\n").append(v.get("cliente").asText())
                            .append(" — saldo ").append(v.get("saldo").asText())
                            .append("   (").append(v.get("diasVencido").asLong()).append(" días)");
                }
                mostrarInfo(texto.toString());
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        GridPane grid = new GridPane();
        grid.setPadding(new Insets(16));
        grid.setHgap(10);
        grid.setVgap(10);
        int fila = 0;
        grid.addRow(fila++, new Label("Factura:"), facturaCobroId);
        grid.addRow(fila++, new Label("Monto:"), montoCobro, new Label("Medio:"), medioCobro);
        // Both destination combos share this row; at any moment only one is visible and managed.
        grid.addRow(fila++, new Label("Caja / Cuenta bancaria:"), cajaCobro, cuentaBancariaCobro);
        grid.addRow(fila++, aplicarCobro, verAntiguedadCxC);
        grid.addRow(fila, resultadoCobro);

        VBox contenedor = new VBox(10, grid);
        contenedor.setPadding(new Insets(12));
        return contenedor;
    }

    /**
     * Recarga {@link #facturaCobroId} con las facturas emitidas a crédito con
     * saldo pendiente de la entidad activa.
     */
    private void cargarFacturasCobroPendientesEnCombo() {
        // Cleared first, so an entity that is not set or a failed request leaves an empty list
        // rather than stale invoices.
        facturaCobroId.getItems().clear();
        String entidadId = Contexto.entidadIdActual();
        if (entidadId == null || entidadId.isBlank()) {
            return;
        }
        try {
            // Each element becomes an option whose id is facturaId, with the same label format the
            // aging dialog uses; the id is what the cobro handler posts.
            for (JsonNode v : api().get("/api/cobros/antiguedad?entidadId=" + entidadId)) {
                facturaCobroId.getItems().add(new OpcionConId(v.get("facturaId").asText(),
                        v.get("cliente").asText() + " — saldo " + v.get("saldo").asText()
                                + " (" + v.get("diasVencido").asLong() + " días)"));
            }
        } catch (RuntimeException ex) {
            mostrarError(ex.getMessage());
        }
    }

    /**
     * Builds the credit tab: registering a credit, whose schedule the server generates, and
     * accruing interest on one instalment chosen through two linked combos.
     */
    private VBox construirCreditos() {
        tipoCredito = new ComboBox<>();
        tipoCredito.getItems().addAll("recibido", "otorgado");
        tipoCredito.setValue("recibido");
        contraparteCredito = new TextField();
        contraparteCredito.setPromptText("banco / contraparte");
        monedaCredito = new ComboBox<>();
        instalarComboFiltrable(monedaCredito, java.util.List.of("CUP", "MLC", "USD", "EUR"));
        monedaCredito.setValue("CUP");
        montoCredito = new TextField();
        tasaCredito = new TextField();
        tasaCredito.setPromptText("tasa anual, p.ej. 12.00");
        plazoCredito = new TextField();
        plazoCredito.setPromptText("plazo en meses");
        cuentaPrincipalCredito = new TextField();
        cuentaPrincipalCredito.setPromptText("470-479 (recibido) o 142 (otorgado)");
        resultadoCredito = new Label();
        resultadoCredito.setWrapText(true);
        registrarCredito = new Button("Registrar crédito y generar cronograma (3.6)");
        registrarCredito.setOnAction(e -> {
            try {
                // Integer.parseInt throws NumberFormatException on an empty or non-numeric term,
                // and the catch shows that as an error. The term is sent as an int, while amount
                // and rate are sent as text.
                api().post("/api/creditos", Map.of(
                        "entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                        "tipo", tipoCredito.getValue(),
                        "contraparte", contraparteCredito.getText(),
                        "moneda", monedaCredito.getValue(),
                        "monto", montoCredito.getText(),
                        "tasaAnual", tasaCredito.getText(),
                        "plazoMeses", Integer.parseInt(plazoCredito.getText()),
                        "fechaOtorgamiento", LocalDate.now().toString(),
                        "cuentaPrincipalCodigo", cuentaPrincipalCredito.getText()));
                // Example: "recibido", "BANDEC", "10000" and CUP produce "Crédito recibido
                // registrado: BANDEC (10000 CUP)".
                resultadoCredito.setText("Crédito " + tipoCredito.getValue() + " registrado: "
                        + contraparteCredito.getText() + " (" + montoCredito.getText()
                        + " " + monedaCredito.getValue() + ")");
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        GridPane gridAlta = new GridPane();
        gridAlta.setHgap(10);
        gridAlta.setVgap(8);
        gridAlta.addRow(0, new Label("Tipo:"), tipoCredito, new Label("Contraparte:"), contraparteCredito);
        gridAlta.addRow(1, new Label("Moneda:"), monedaCredito, new Label("Monto:"), montoCredito);
        gridAlta.addRow(2, new Label("Tasa anual %:"), tasaCredito, new Label("Plazo (meses):"), plazoCredito);
        gridAlta.addRow(3, new Label("Cuenta principal:"), cuentaPrincipalCredito, registrarCredito);
        gridAlta.addRow(4, resultadoCredito);

        // --- Devengo de intereses de una cuota ---
        creditoParaDevengar = new ComboBox<>();
        creditoParaDevengar.setPromptText("Crédito");
        // Filled once when the tab is built.
        cargarCreditosEnCombo(creditoParaDevengar);
        cuotaDevengarId = new ComboBox<>();
        cuotaDevengarId.setPromptText("Cuota pendiente de devengar");
        // Selecting a credit reloads its pending instalments; clearing the selection passes null,
        // which empties the instalment combo.
        creditoParaDevengar.valueProperty().addListener((obs, anterior, actual) ->
                cargarCuotasPendientesEnCombo(cuotaDevengarId, actual == null ? null : actual.id()));
        devengarCuota = new Button("Devengar interés de la cuota");
        devengarCuota.setOnAction(e -> {
            // The selected instalment id alone identifies what is accrued, and it goes into the
            // URL path.
            String cuotaIdSel = idSeleccionadoOError(cuotaDevengarId, "una cuota");
            if (cuotaIdSel == null) { return; }
            try {
                // The body carries only the fiscal year, period and user; the server is given no
                // amount.
                JsonNode resp = api().post("/api/creditos/cuotas/" + cuotaIdSel + "/devengar",
                        Map.of("ejercicioId", Contexto.INSTANCIA.ejercicioIdProperty().get(),
                                "periodoId", Contexto.INSTANCIA.periodoIdProperty().get(),
                                "asentadoPor", Contexto.INSTANCIA.usuarioProperty().get()));
                mostrarInfo("Interés devengado. Comprobante "
                        + etiquetaComprobante(resp, "comprobanteId"));
                // Reloaded for the credit still selected, so the instalment just accrued, now
                // marked devengada, drops out of the list.
                cargarCuotasPendientesEnCombo(cuotaDevengarId,
                        creditoParaDevengar.getValue() == null ? null
                                : creditoParaDevengar.getValue().id());
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        GridPane gridDevengo = new GridPane();
        gridDevengo.setHgap(10);
        gridDevengo.setVgap(8);
        gridDevengo.addRow(0, new Label("Crédito:"), creditoParaDevengar);
        gridDevengo.addRow(1, new Label("Cuota:"), cuotaDevengarId, devengarCuota);

        VBox contenedor = new VBox(16,
                new Label("Alta de crédito bancario"), gridAlta,
                new Separator(),
                new Label("Devengo de intereses"), gridDevengo);
        contenedor.setPadding(new Insets(12));
        return contenedor;
    }

    /**
     * Recarga {@code combo} con los créditos de la entidad activa.
     */
    private void cargarCreditosEnCombo(ComboBox<OpcionConId> combo) {
        // Cleared before the entity check, so with no active entity the combo ends up empty.
        combo.getItems().clear();
        String entidadId = Contexto.entidadIdActual();
        if (entidadId == null || entidadId.isBlank()) {
            return;
        }
        try {
            // Option ids come from the credit's id field; the label joins type, counterpart,
            // amount and status.
            for (JsonNode c : api().get("/api/creditos?entidadId=" + entidadId)) {
                combo.getItems().add(new OpcionConId(c.get("id").asText(),
                        c.get("tipo").asText() + " — " + c.get("contraparte").asText()
                                + " (" + c.get("monto").asText() + ", " + c.get("estado").asText() + ")"));
            }
        } catch (RuntimeException ex) {
            mostrarError(ex.getMessage());
        }
    }

    /**
     * Recarga {@code combo} con las cuotas todavía sin devengar de {@code creditoId}.
     */
    private void cargarCuotasPendientesEnCombo(ComboBox<OpcionConId> combo, String creditoId) {
        // Cleared first; a null or blank credit id, which the selection listener passes when the
        // credit combo is emptied, leaves the instalment list empty.
        combo.getItems().clear();
        if (creditoId == null || creditoId.isBlank()) {
            return;
        }
        try {
            for (JsonNode c : api().get("/api/creditos/" + creditoId + "/cronograma")) {
                // Instalments whose devengada flag is true are skipped, so only instalments still
                // to accrue can be chosen.
                if (c.get("devengada").asBoolean()) {
                    continue;
                }
                // For example numero 3 with interes "150.00" gives "Cuota 3 — vence " followed by
                // the due date, then "(interés 150.00)".
                combo.getItems().add(new OpcionConId(c.get("id").asText(),
                        "Cuota " + c.get("numero").asInt() + " — vence "
                                + c.get("fechaVencimiento").asText()
                                + " (interés " + c.get("interes").asText() + ")"));
            }
        } catch (RuntimeException ex) {
            mostrarError(ex.getMessage());
        }
    }

    /**
     * Builds the tab with the in-transit lookup for a bank account and the multi-currency
     * revaluation form, each with its own bank-account combo.
     */
    private VBox construirConciliacion() {
        cuentaBancariaConciliacion = construirComboCuentaBancaria();
        resultadoConciliacion = new Label();
        resultadoConciliacion.setWrapText(true);
        verTransito = new Button("Ver partidas en tránsito (3.2)");
        verTransito.setOnAction(e -> {
            String cuentaIdSel = idSeleccionadoOError(cuentaBancariaConciliacion, "una cuenta bancaria");
            if (cuentaIdSel == null) { return; }
            try {
                // The selected account id goes as a query parameter; the reply is read as an array
                // of movements.
                JsonNode movimientos = api().get("/api/conciliacion/transito?cuentaBancariaId="
                        + cuentaIdSel);
                if (!movimientos.elements().hasNext()) {
                    mostrarInfo("No hay partidas en tránsito para esa cuenta.");
                    return;
                }
                StringBuilder texto = new StringBuilder("Partidas en tránsito:\n");
                for (JsonNode m : movimientos) {
                    // Each movement becomes one line: its id in brackets, then date, description,
                    // amount and origin in parentheses.
                    texto.append("\n[").append(m.get("id").asText()).append("] ")
                            .append(m.get("fecha").asText()).append("  ")
                            .append(m.get("descripcion").asText()).append("  ")
                            .append(m.get("monto").asText())
                            .append("  (").append(m.get("origen").asText()).append(")");
                }
                mostrarInfo(texto.toString());
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        GridPane gridConciliacion = new GridPane();
        gridConciliacion.setHgap(10);
        gridConciliacion.setVgap(8);
        gridConciliacion.addRow(0, new Label("Cuenta bancaria:"), cuentaBancariaConciliacion, verTransito);
        gridConciliacion.addRow(1, resultadoConciliacion);

        // --- Revalorización (3.7) ---
        cuentaBancariaRevalorizar = construirComboCuentaBancaria();
        saldoMonedaOriginal = new TextField();
        saldoMonedaOriginal.setPromptText("saldo real a la fecha, en su moneda (p.ej. USD)");
        nuevaTasa = new TextField();
        nuevaTasa.setPromptText("tasa de cambio a la fecha");
        resultadoRevalorizacion = new Label();
        resultadoRevalorizacion.setWrapText(true);
        revalorizar = new Button("Revalorizar (3.7)");
        revalorizar.setOnAction(e -> {
            String cuentaIdSel = idSeleccionadoOError(cuentaBancariaRevalorizar, "una cuenta bancaria");
            if (cuentaIdSel == null) { return; }
            try {
                // Eight pairs: the real balance in the account's currency and the new rate are
                // sent as typed text, together with the context ids and today's date.
                JsonNode resp = api().post("/api/revalorizacion", Map.of(
                        "entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                        "cuentaBancariaId", cuentaIdSel,
                        "saldoEnMonedaOriginal", saldoMonedaOriginal.getText(),
                        "nuevaTasa", nuevaTasa.getText(),
                        "ejercicioId", Contexto.INSTANCIA.ejercicioIdProperty().get(),
                        "periodoId", Contexto.INSTANCIA.periodoIdProperty().get(),
                        "fecha", LocalDate.now().toString(),
                        "asentadoPor", Contexto.INSTANCIA.usuarioProperty().get()));
                // diferencia must be present in the reply. If comprobanteId is absent or JSON
                // null, the label shows "(sin diferencia)" in place of a voucher.
                resultadoRevalorizacion.setText("Diferencia: " + resp.get("diferencia").asText()
                        + "  Comprobante: " + (resp.hasNonNull("comprobanteId")
                        ? resp.get("comprobanteId").asText() : "(sin diferencia)"));
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        GridPane gridRevalorizacion = new GridPane();
        gridRevalorizacion.setHgap(10);
        gridRevalorizacion.setVgap(8);
        gridRevalorizacion.addRow(0, new Label("Cuenta bancaria:"), cuentaBancariaRevalorizar);
        gridRevalorizacion.addRow(1, new Label("Saldo en moneda original:"), saldoMonedaOriginal,
                new Label("Nueva tasa:"), nuevaTasa);
        gridRevalorizacion.addRow(2, revalorizar);
        gridRevalorizacion.addRow(3, resultadoRevalorizacion);

        VBox contenedor = new VBox(16,
                new Label("Conciliación bancaria"), gridConciliacion,
                new Separator(),
                new Label("Revalorización multimoneda"), gridRevalorizacion);
        contenedor.setPadding(new Insets(12));
        return contenedor;
    }

    /**
     * Resets only the bank-account form and focuses the account number; the caja, collection,
     * credit and revaluation fields keep their values.
     */
    @Override
    protected void alNuevo() {
        banco.setValue(null);
        numeroCuenta.clear();
        moneda.setValue("CUP");
        cuentaContable.clear();
        esFiscal.setSelected(false);
        resultadoCuenta.setText("");
        numeroCuenta.requestFocus();
    }

    /**
     * Lists the active entity's bank accounts in a dialog and refuses to query without an active
     * entity.
     */
    @Override
    protected void alBuscar() {
        String entidadId = Contexto.entidadIdActual();
        if (entidadId == null || entidadId.isBlank()) {
            mostrarError("Seleccione primero una entidad activa desde Sabal Base.");
            return;
        }
        try {
            JsonNode cuentas = api().get("/api/cuentas-bancarias/detalle?entidadId=" + entidadId);
            if (!cuentas.elements().hasNext()) {
                mostrarInfo("Esta entidad no tiene cuentas bancarias registradas todavía.");
                return;
            }
            StringBuilder texto = new StringBuilder("Cuentas bancarias (3.2):\n");
            for (JsonNode c : cuentas) {
                // Accounts whose esFiscal flag is true get the FISCAL tag appended; the others add
                // nothing after the currency.
                texto.append("\n").append(c.get("bancoCodigo").asText())
                        .append(" — ").append(c.get("numeroCuenta").asText())
                        .append(" (").append(c.get("moneda").asText()).append(")")
                        .append(c.get("esFiscal").asBoolean() ? "  [FISCAL — 3.9]" : "");
            }
            mostrarInfo(texto.toString());
        } catch (RuntimeException e) {
            mostrarError(e.getMessage());
        }
    }

    /**
     * Besides starting processing for "finanzas", each item fires the matching button, so the menu
     * runs exactly the same handler and validation as a click.
     */
    @Override
    protected Menu menuProceso() {
        Menu menu = new Menu("Proceso");
        MenuItem iniciar = new MenuItem("Iniciar procesamiento (4.0.2)");
        iniciar.setOnAction(e -> iniciarProcesamientoDelSubsistema("finanzas"));
        MenuItem registrarCuentaItem = new MenuItem("Registrar cuenta bancaria");
        registrarCuentaItem.setOnAction(e -> crearCuentaBancaria.fire());
        MenuItem arquearItem = new MenuItem("Arquear caja");
        arquearItem.setOnAction(e -> arquear.fire());
        MenuItem cobroItem = new MenuItem("Aplicar cobro");
        cobroItem.setOnAction(e -> aplicarCobro.fire());
        menu.getItems().addAll(iniciar, registrarCuentaItem, arquearItem, cobroItem);
        return menu;
    }

}
