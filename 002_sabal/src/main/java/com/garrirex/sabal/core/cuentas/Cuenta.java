package com.garrirex.sabal.core.cuentas;

import java.util.Objects;

/**
 * Una cuenta del plan contable. Es un identificador opaco para el núcleo de dominio.
 *
 * <p>El núcleo <b>no</b> interpreta el significado del código de una cuenta: la igualdad
 * y el hash dependen solo del código.
 */
public final class Cuenta {

    private final String codigo;
    private final String nombre;
    private final Naturaleza naturaleza;

    /** Indica si se pueden asentar movimientos directamente sobre esta cuenta. */
    private final boolean permiteMovimiento;

    /**
     * Every field but permiteMovimiento must be non-null; a null argument fails here with a
     * NullPointerException naming the field.
     */
    public Cuenta(String codigo, String nombre, Naturaleza naturaleza, boolean permiteMovimiento) {
        this.codigo = Objects.requireNonNull(codigo, "codigo");
        this.nombre = Objects.requireNonNull(nombre, "nombre");
        this.naturaleza = Objects.requireNonNull(naturaleza, "naturaleza");
        this.permiteMovimiento = permiteMovimiento;
    }

    public String codigo() {
        return codigo;
    }

    public String nombre() {
        return nombre;
    }

    public Naturaleza naturaleza() {
        return naturaleza;
    }

    public boolean permiteMovimiento() {
        return permiteMovimiento;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Cuenta cuenta)) {
            return false;
        }
        // Only the code decides equality: two accounts with the same code but different name,
        // nature or movement flag are equal.
        return codigo.equals(cuenta.codigo);
    }

    @Override
    public int hashCode() {
        // Must stay consistent with equals, so it hashes the code alone; a hash set keeps only one
        // account per code.
        return codigo.hashCode();
    }

    @Override
    public String toString() {
        return codigo + " " + nombre;
    }
}
