/*
 * Declares no members, and its private constructor prevents instantiation.
 */
package com.garrirex.sabal.api.reportes;

final class ModelosDeclaracionOnat {

    private ModelosDeclaracionOnat() {}
}
