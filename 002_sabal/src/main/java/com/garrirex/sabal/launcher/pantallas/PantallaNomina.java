/*
 * Drives the payroll subsystem from one form: registering workers, seeding a fiscal year's rates,
 * and the payroll cycle. The cycle runs through calculate, report, review, accrue, close, pay and
 * vacation provision. Calculating stores the returned payroll id in nominaIdActual. Every later
 * cycle action posts to /api/nominas/{that id}/… and refuses to run while it is null. Apart from
 * that id check, the screen does not enforce an order among review, accrue, close and pay; each
 * simply posts its request. Ids and user come from the shared Contexto. The Process menu fires the
 * same buttons, so both paths go through the same guards.
 */
package com.garrirex.sabal.launcher.pantallas;

import com.fasterxml.jackson.databind.JsonNode;
import com.garrirex.sabal.desktop.ApiClient;
import com.garrirex.sabal.desktop.Contexto;
import com.garrirex.sabal.desktop.SubsistemaBaseController;

import java.time.LocalDate;
import java.time.Year;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.GridPane;

/**
 * Pantalla del subsistema Nómina: alta de trabajadores y ciclo operativo de la
 * nómina desde el cliente de escritorio.
 *
 * <p>Flujo principal: **Alta de trabajador** → **Calcular prenómina** (7.5) →
 * **Revisar → Devengar** (genera el asiento) → **Cerrar** / **Pagar**.
 * **Provisionar vacaciones** genera el asiento de la provisión (7.4) sobre la
 * última prenómina calculada.
 */
public final class PantallaNomina extends SubsistemaBaseController {

    /** Id de la última nómina calculada en esta sesión de pantalla, para las acciones de ciclo operativo. */
    private String nominaIdActual;

    // --- Formulario: alta de trabajador ---
    private TextField nombreTrabajador;
    /**
     * The worker fields are sent as raw text with no parsing on this side; salarioBase goes as a
     * string.
     */
    private TextField cargo;
    private TextField salarioBase;
    private ComboBox<String> tipoContrato;
    private Label estadoTrabajador;
    private javafx.scene.control.Button crearTrabajador;

    // --- Formulario: ciclo operativo de la nómina ---
    private Label estadoPrenomina;
    /**
     * Cycle buttons are fields so menuProceso can fire them.
     */
    private javafx.scene.control.Button calcular;
    private javafx.scene.control.Button revisar;
    private javafx.scene.control.Button devengar;
    private javafx.scene.control.Button cerrar;
    /**
     * Filled by construirComboCaja. The chosen option's id is read through idSeleccionadoOError
     * when paying.
     */
    private ComboBox<com.garrirex.sabal.desktop.SubsistemaBaseController.OpcionConId> cajaPago;
    private javafx.scene.control.Button pagar;
    /**
     * Shared status line for review, accrue, close and pay. It shows only the outcome of the most
     * recent of those actions.
     */
    private Label estadoProceso;

    // --- Tasas del año fiscal (7.3) ---
    private TextField anioFiscalTasas;
    private javafx.scene.control.Button precargarTasas;
    private Label estadoTasas;

    // --- Provisión de vacaciones (7.4) ---
    private TextField porcentajeProvision;
    /**
     * Prefilled with a default account code the user may overwrite. It is sent verbatim as
     * cuentaGastoCodigo.
     */
    private TextField cuentaGastoProvision;
    private Label resultadoProvision;
    private javafx.scene.control.Button provisionarVacaciones;

    /**
     * Builds the form before setting the context bar with entity name and user, passing the middle
     * two values empty.
     */
    public PantallaNomina(ApiClient api) {
        super(api);
        establecerContenido(construirFormulario());
        establecerContexto(Contexto.INSTANCIA.entidadNombreProperty().get(),
                "", "", Contexto.INSTANCIA.usuarioProperty().get());
    }

    private GridPane construirFormulario() {
        nombreTrabajador = new TextField();
        cargo = new TextField();
        salarioBase = new TextField();
        tipoContrato = new ComboBox<>();
        // These four strings are sent verbatim as tipoContrato.
        tipoContrato.getItems().addAll("indefinido", "temporal", "tiempo_parcial", "por_obra_o_tarea");
        estadoTrabajador = new Label();
        crearTrabajador = new Button("Alta de trabajador");
        crearTrabajador.setOnAction(e -> {
            try {
                // Copied into a HashMap because tipoContrato is null when nothing is selected.
                // Map.of would reject that null, but HashMap.put accepts it.
                HashMap<String, Object> cuerpo = new HashMap<>(Map.of(
                        "entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                        "nombre", nombreTrabajador.getText(),
                        "cargo", cargo.getText(),
                        "salarioBase", salarioBase.getText(),
                        "fechaAlta", LocalDate.now().toString()));
                cuerpo.put("tipoContrato", tipoContrato.getValue());
                // The response is ignored. On failure the status label keeps its previous text and
                // the error is shown instead.
                api().post("/api/trabajadores", cuerpo);
                estadoTrabajador.setText("Trabajador registrado.");
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        // Defaults to the current calendar year.
        anioFiscalTasas = new TextField(String.valueOf(Year.now().getValue()));
        estadoTasas = new Label();
        estadoTasas.setWrapText(true);
        precargarTasas = new Button("Sembrar tasas del año (línea base, 7.3)");
        precargarTasas.setOnAction(e -> {
            try {
                // The year field's text is appended as the anioFiscal query parameter, with an
                // empty JSON body.
                api().post("/api/nomina/tasas/precargar?anioFiscal=" + anioFiscalTasas.getText(), Map.of());
                // Echoes the field's text at click time, so the label names the year actually
                // sent.
                estadoTasas.setText("Tasas sembradas para " + anioFiscalTasas.getText()
                        + " (línea base — sustituir por tasas oficiales cuando existan).");
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        estadoPrenomina = new Label();
        estadoPrenomina.setWrapText(true);
        calcular = new Button("Calcular prenómina (7.5)");
        calcular.setOnAction(e -> {
            // When this check returns false the handler stops without any request.
            if (!exigirEjercicioYPeriodo()) {
                return;
            }
            try {
                JsonNode resp = api().post("/api/nominas/prenomina", Map.of(
                        "entidadId", Contexto.INSTANCIA.entidadIdProperty().get(),
                        "periodoId", Contexto.periodoIdActual()));
                // The new id replaces any earlier one, so every later cycle action targets this
                // payroll. If the post fails, the previous id stays in place.
                nominaIdActual = resp.get("id").asText();
                estadoPrenomina.setText("Prenómina calculada — use \"Reporte de nómina\" para ver el desglose de las tres tasas.");
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        // Local button, not reachable from the Process menu.
        Button verReporte = new Button("Ver reporte de nómina");
        verReporte.setOnAction(e -> {
            if (nominaIdActual == null) {
                mostrarError("Calcule primero la prenómina.");
                return;
            }
            try {
                JsonNode r = api().get("/api/nominas/" + nominaIdActual + "/reporte");
                // Each value is a JsonNode concatenated through toString. Numbers print bare,
                // strings print with JSON quotes, and a missing field prints "null".
                mostrarInfo("Salarios: " + r.get("totalSalarios")
                        + "\nContribución seguridad social: " + r.get("totalContribucionSeguridadSocial")
                        + "\nImpuesto fuerza de trabajo: " + r.get("totalImpuestoFuerzaTrabajo")
                        + "\nImpuesto ingresos personales: " + r.get("totalImpuestoIngresosPersonales")
                        + "\nRetenciones personales: " + r.get("totalRetenciones")
                        + "\nNeto a pagar: " + r.get("totalNeto"));
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        // Review needs only a calculated payroll, not the fiscal-year or period check.
        revisar = new Button("Revisar");
        revisar.setOnAction(e -> {
            if (nominaIdActual == null) {
                mostrarError("Calcule primero la prenómina.");
                return;
            }
            try {
                api().post("/api/nominas/" + nominaIdActual + "/revisar", Map.of());
                estadoProceso.setText("Nómina en revisión.");
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        // Accruing needs both a calculated payroll and an active fiscal year and period. The
        // fiscal year and user are sent.
        devengar = new Button("Devengar (genera el asiento)");
        devengar.setOnAction(e -> {
            if (nominaIdActual == null) {
                mostrarError("Calcule primero la prenómina.");
                return;
            }
            if (!exigirEjercicioYPeriodo()) {
                return;
            }
            try {
                JsonNode resp = api().post("/api/nominas/" + nominaIdActual + "/devengar", Map.of(
                        "ejercicioId", Contexto.ejercicioIdActual(),
                        "asentadoPor", Contexto.INSTANCIA.usuarioProperty().get()));
                // The voucher text comes from the comprobanteId field, formatted by
                // etiquetaComprobante.
                estadoProceso.setText("Nómina devengada. Comprobante "
                        + etiquetaComprobante(resp, "comprobanteId"));
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        cerrar = new Button("Cerrar nómina");
        // Closing posts with an empty body and, like review, skips the fiscal-year and period
        // check.
        cerrar.setOnAction(e -> {
            if (nominaIdActual == null) {
                mostrarError("Calcule primero la prenómina.");
                return;
            }
            try {
                api().post("/api/nominas/" + nominaIdActual + "/cerrar", Map.of());
                estadoProceso.setText("Nómina cerrada.");
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        cajaPago = construirComboCaja();
        pagar = new Button("Pagar (genera el egreso)");
        // Created here, after the review, accrue and close handlers that write to it. Those
        // lambdas read the field only when clicked, and by then it is set.
        estadoProceso = new Label();
        estadoProceso.setWrapText(true);
        pagar.setOnAction(e -> {
            if (nominaIdActual == null) {
                mostrarError("Calcule primero la prenómina.");
                return;
            }
            if (!exigirEjercicioYPeriodo()) {
                return;
            }
            // A null result means no cash box was chosen. The handler then stops before posting.
            String cajaIdSel = idSeleccionadoOError(cajaPago, "una caja");
            if (cajaIdSel == null) {
                return;
            }
            try {
                JsonNode resp = api().post("/api/nominas/" + nominaIdActual + "/pagar", Map.of(
                        "cajaId", cajaIdSel,
                        "ejercicioId", Contexto.ejercicioIdActual(),
                        "fecha", LocalDate.now().toString(),
                        "asentadoPor", Contexto.INSTANCIA.usuarioProperty().get()));
                // The payment response names its voucher field egresoComprobanteId, not
                // comprobanteId.
                estadoProceso.setText("Nómina pagada. Egreso "
                        + etiquetaComprobante(resp, "egresoComprobanteId"));
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        porcentajeProvision = new TextField();
        // The percentage is sent as typed text, in the decimal form the prompt shows. Nothing is
        // converted here.
        porcentajeProvision.setPromptText("% de provisión, p.ej. 8.33");
        cuentaGastoProvision = new TextField("822-824");
        resultadoProvision = new Label();
        resultadoProvision.setWrapText(true);
        provisionarVacaciones = new Button("Provisionar vacaciones (7.4)");
        provisionarVacaciones.setOnAction(e -> {
            if (nominaIdActual == null) {
                // The message explains the reason: the provision is computed on the stored
                // payroll's accrued salary, so it needs nominaIdActual.
                mostrarError("Calcule primero la prenómina — la provisión se calcula sobre su salario devengado.");
                return;
            }
            if (!exigirEjercicioYPeriodo()) {
                return;
            }
            try {
                // Sends the percentage, expense account code, fiscal year and user for the payroll
                // held in nominaIdActual.
                JsonNode resp = api().post(
                        "/api/nominas/" + nominaIdActual + "/provisionar-vacaciones",
                        Map.of("porcentajeProvision", porcentajeProvision.getText(),
                                "cuentaGastoCodigo", cuentaGastoProvision.getText(),
                                "ejercicioId", Contexto.ejercicioIdActual(),
                                "asentadoPor", Contexto.INSTANCIA.usuarioProperty().get()));
                resultadoProvision.setText("Provisión asentada. Comprobante "
                        + etiquetaComprobante(resp, "comprobanteId"));
            } catch (RuntimeException ex) {
                mostrarError(ex.getMessage());
            }
        });

        // fila advances once per addRow, so sections can be reordered by moving lines. The last
        // row uses fila without incrementing.
        GridPane grid = new GridPane();
        grid.setPadding(new Insets(16));
        grid.setHgap(10);
        grid.setVgap(10);
        int fila = 0;

        grid.addRow(fila++, new Label("Nombre del trabajador:"), nombreTrabajador,
                new Label("Tipo de contrato:"), tipoContrato);
        grid.addRow(fila++, new Label("Cargo:"), cargo, new Label("Salario base:"), salarioBase);
        grid.addRow(fila++, crearTrabajador, estadoTrabajador);
        grid.addRow(fila++, new Separator());

        grid.addRow(fila++, new Label("Año fiscal (tasas 7.3):"), anioFiscalTasas, precargarTasas);
        grid.addRow(fila++, estadoTasas);
        grid.addRow(fila++, new Separator());

        grid.addRow(fila++, calcular);
        grid.addRow(fila++, estadoPrenomina, verReporte);
        grid.addRow(fila++, new Label("Caja (para el pago):"), cajaPago);
        grid.addRow(fila++, revisar, devengar, cerrar, pagar);
        grid.addRow(fila++, estadoProceso);
        grid.addRow(fila++, new Separator());

        grid.addRow(fila++, new Label("% provisión vacaciones:"), porcentajeProvision,
                new Label("Cuenta de gasto:"), cuentaGastoProvision);
        grid.addRow(fila++, provisionarVacaciones);
        grid.addRow(fila, resultadoProvision);
        return grid;
    }

    @Override
    protected void alNuevo() {
        nombreTrabajador.clear();
        cargo.clear();
        salarioBase.clear();
        // Clearing the combo makes the next registration send a null tipoContrato unless a type is
        // chosen again. alNuevo leaves nominaIdActual untouched, so the cycle buttons keep
        // targeting the last calculated payroll.
        tipoContrato.setValue(null);
        estadoTrabajador.setText("");
        nombreTrabajador.requestFocus();
    }

    @Override
    protected void alBuscar() {
        // Trae los trabajadores de la entidad y filtra por nombre en el cliente.
        String entidadId = Contexto.entidadIdActual();
        // Without an active entity the list request would lack its filter, so the search stops
        // here.
        if (entidadId == null || entidadId.isBlank()) {
            mostrarError("Seleccione primero una entidad activa desde Sabal Base.");
            return;
        }
        TextInputDialog dialogo = new TextInputDialog();
        dialogo.setHeaderText("Buscar trabajador");
        dialogo.setContentText("Nombre o parte del nombre (vacío = todos):");
        Optional<String> textoOpt = dialogo.showAndWait();
        // Cancel yields an empty Optional and ends the search. OK with blank text lists every
        // worker.
        if (textoOpt.isEmpty()) {
            return;
        }
        try {
            JsonNode trabajadores = api().get("/api/trabajadores?entidadId=" + entidadId);
            StringBuilder texto = new StringBuilder();
            for (JsonNode t : trabajadores) {
                // The filter is a case-insensitive substring match done on the client, so "ana"
                // matches "Mariana".
                if (!textoOpt.get().isBlank()
                        && !t.get("nombre").asText().toLowerCase()
                                .contains(textoOpt.get().toLowerCase())) {
                    continue;
                }
                texto.append("\n").append(t.get("nombre").asText())
                        .append(" — ").append(t.get("cargo").asText())
                        .append("   salario: ").append(t.get("salarioBase").asText());
            }
            // An empty builder means no worker passed the filter, or the entity has none.
            mostrarInfo(texto.isEmpty()
                    ? "No se encontró ningún trabajador con ese criterio."
                    : "Trabajadores (7.1):" + texto);
        } catch (RuntimeException e) {
            mostrarError(e.getMessage());
        }
    }

    @Override
    protected Menu menuProceso() {
        Menu menu = new Menu("Proceso");

        MenuItem iniciar = new MenuItem("Iniciar procesamiento (4.0.2)");
        // Delegates to the inherited routine with the subsystem key "nomina".
        iniciar.setOnAction(e -> iniciarProcesamientoDelSubsistema("nomina"));

        MenuItem calcularItem = new MenuItem("Calcular prenómina (7.5)");
        // Menu items fire the buttons, so the same null-id and context guards apply as with a
        // click.
        calcularItem.setOnAction(e -> calcular.fire());

        MenuItem revisarItem = new MenuItem("Revisar");
        revisarItem.setOnAction(e -> revisar.fire());

        MenuItem devengarItem = new MenuItem("Devengar");
        devengarItem.setOnAction(e -> devengar.fire());

        MenuItem cerrarItem = new MenuItem("Cerrar nómina");
        cerrarItem.setOnAction(e -> cerrar.fire());

        MenuItem pagarItem = new MenuItem("Pagar");
        pagarItem.setOnAction(e -> pagar.fire());

        MenuItem provisionItem = new MenuItem("Provisionar vacaciones (7.4)");
        provisionItem.setOnAction(e -> provisionarVacaciones.fire());

        menu.getItems().addAll(iniciar, calcularItem, revisarItem, devengarItem,
                cerrarItem, pagarItem, provisionItem);
        return menu;
    }
}
