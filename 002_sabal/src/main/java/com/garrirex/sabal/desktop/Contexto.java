package com.garrirex.sabal.desktop;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Estado global de la sesión de la interfaz, compartido entre todas las ventanas:
 * entidad activa, ejercicio activo, período activo y usuario de la sesión.
 * Se observa vía propiedades de JavaFX.
 */
public final class Contexto {

    /**
     * The only instance, since the constructor is private; every window shares this state.
     */
    public static final Contexto INSTANCIA = new Contexto();

    /**
     * Empty strings, not null, mean "not set", and the readers test for blankness.
     */
    private final StringProperty entidadId = new SimpleStringProperty("");
    /**
     * This placeholder text is compared literally in VentanaAcercaDe to detect that no entity is
     * chosen; changing it here requires changing it there.
     */
    private final StringProperty entidadNombre = new SimpleStringProperty("(sin entidad)");
    private final StringProperty ejercicioId = new SimpleStringProperty("");
    private final StringProperty ejercicioAnio = new SimpleStringProperty("");
    private final StringProperty periodoId = new SimpleStringProperty("");
    private final StringProperty periodoMes = new SimpleStringProperty("");
    /**
     * A default user name is shown before any login sets one.
     */
    private final StringProperty usuario = new SimpleStringProperty("propietario");
    private final StringProperty usuarioId = new SimpleStringProperty("");

    private Contexto() {
    }

    public StringProperty entidadIdProperty() {
        return entidadId;
    }

    public StringProperty entidadNombreProperty() {
        return entidadNombre;
    }

    public StringProperty ejercicioIdProperty() {
        return ejercicioId;
    }

    public StringProperty ejercicioAnioProperty() {
        return ejercicioAnio;
    }

    public StringProperty periodoIdProperty() {
        return periodoId;
    }

    public StringProperty periodoMesProperty() {
        return periodoMes;
    }

    public StringProperty usuarioProperty() {
        return usuario;
    }

    public StringProperty usuarioIdProperty() {
        return usuarioId;
    }

    /**
     * UUID del usuario de la sesión, separado del nombre de usuario
     * ({@link #usuarioProperty}). Vacío si no se ha establecido.
     */
    public static String usuarioIdActual() {
        return INSTANCIA.usuarioId.get();
    }

    /**
     * The id and the name are set one after the other, so a listener on the id may briefly see the
     * previous name.
     */
    public void establecerEntidad(String id, String nombre) {
        entidadId.set(id);
        entidadNombre.set(nombre);
    }

    /** Conveniencia para consumidores (p.ej. {@link ApiClient}) que leen el contexto actual. */
    public static String entidadIdActual() {
        // Read by ApiClient on whatever thread sends the request; the property itself is not
        // synchronized.
        return INSTANCIA.entidadId.get();
    }

    public static String ejercicioIdActual() {
        return INSTANCIA.ejercicioId.get();
    }

    public static String periodoIdActual() {
        return INSTANCIA.periodoId.get();
    }

    /** Un período es de un solo ejercicio: al cambiar de ejercicio no queda ninguno activo. */
    public void establecerEjercicio(String id, String anio) {
        if (!id.equals(ejercicioId.get())) {
            establecerPeriodo("", "");
        }
        ejercicioId.set(id);
        ejercicioAnio.set(anio);
    }

    public void establecerPeriodo(String id, String mes) {
        periodoId.set(id);
        periodoMes.set(mes);
    }

    public boolean tieneEntidadActiva() {
        // The null check guards against callers setting null through the exposed property.
        return entidadId.get() != null && !entidadId.get().isBlank();
    }
}
