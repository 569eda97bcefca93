package com.garrirex.sabal.core.cuentas;

/** Naturaleza contable de una cuenta: deudora, acreedora o mixta. */
public enum Naturaleza {
    /**
     * Set of natures an account may carry.
     */
    DEUDORA,
    ACREEDORA,
    MIXTA
}
