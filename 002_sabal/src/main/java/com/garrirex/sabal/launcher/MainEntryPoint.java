package com.garrirex.sabal.launcher;

/**
 * Punto de entrada del JAR: una clase que no extiende
 * {@link javafx.application.Application} y delega en {@link Launcher}.
 */
public final class MainEntryPoint {

    /**
     * The JAR's main class does not extend Application, so the JVM launcher does not apply its
     * JavaFX runtime check.
     */
    public static void main(String[] args) {
        Launcher.main(args);
    }
}
