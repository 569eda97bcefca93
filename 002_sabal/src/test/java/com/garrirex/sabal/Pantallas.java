/*
 * Drives the JavaFX desktop windows from test code. `arrancar` starts the toolkit once. `en` runs
 * a task on the FX thread and waits for its result, while `pulsar` queues a button press without
 * waiting, because the dialog it opens keeps the FX thread busy. `dialogo` polls until a dialog
 * appears, `responder` presses one of its buttons, and `nodo` searches the scene graph
 * depth-first.
 */
package com.garrirex.sabal;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

/**
 * Las ventanas del escritorio en el proceso de la prueba, sobre JavaFX (hace falta una pantalla):
 * se buscan sus controles y se responden sus diálogos como lo hace el usuario.
 */
public final class Pantallas {

    private Pantallas() {
    }

    /** Arranca JavaFX una vez por proceso; cerrar una ventana no lo termina. */
    public static void arrancar() {
        try {
            // A second start in the same JVM throws IllegalStateException, and that exception is
            // caught here.
            Platform.startup(() -> { });
        } catch (IllegalStateException yaArrancado) {
            // otra prueba del mismo proceso ya lo arrancó
        }
        // Without this, closing the last window would stop the FX runtime, and later tests in the
        // same process could not show any windows.
        Platform.setImplicitExit(false);
    }

    /** Corre la acción en el hilo de JavaFX y espera su resultado. */
    public static <T> T en(Callable<T> accion) throws Exception {
        // If the action throws, the exception comes back wrapped in an ExecutionException. If the
        // FX thread does not finish within 30 seconds, a TimeoutException is thrown.
        FutureTask<T> tarea = new FutureTask<>(accion);
        Platform.runLater(tarea);
        return tarea.get(30, TimeUnit.SECONDS);
    }

    /** Pulsa el botón en el hilo de JavaFX sin esperar: el diálogo que abra lo deja ocupado. */
    public static void pulsar(Parent raiz, String texto) {
        // The button is looked up by its exact text at the moment the queued task runs, not when
        // `pulsar` is called.
        Platform.runLater(() -> nodo(raiz, Button.class, b -> texto.equals(b.getText())).fire());
    }

    /** El diálogo que se muestre dentro de esos segundos, o null si no aparece ninguno. */
    public static DialogPane dialogo(int segundos) throws Exception {
        // Ten checks a second, 100 ms apart, so passing 3 gives 30 checks over about three
        // seconds.
        for (int i = 0; i < segundos * 10; i++) {
            // Each check runs on the FX thread. It takes the first showing window whose scene
            // contains a node with the `.dialog-pane` style class.
            DialogPane panel = en(() -> Window.getWindows().stream().filter(Window::isShowing)
                    .map(w -> w.getScene().getRoot().lookup(".dialog-pane")).filter(DialogPane.class::isInstance)
                    .map(DialogPane.class::cast).findFirst().orElse(null));
            if (panel != null) {
                return panel;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** Responde el diálogo con ese botón. */
    public static void responder(DialogPane dialogo, ButtonType boton) throws Exception {
        // Runs through `en`, which waits until the press has been handled on the FX thread.
        en(() -> {
            ((Button) dialogo.lookupButton(boton)).fire();
            return null;
        });
    }

    /** El primer nodo de esa clase bajo la raíz (ella incluida) que cumple la condición, o null. */
    public static <T extends Node> T nodo(Node raiz, Class<T> clase, Predicate<T> condicion) {
        // The root is tested before its children, so a match on the root wins over any match below
        // it.
        if (clase.isInstance(raiz) && condicion.test(clase.cast(raiz))) {
            return clase.cast(raiz);
        }
        if (raiz instanceof Parent padre) {
            // Depth-first and in child order: the first match found in the earliest subtree is
            // returned.
            for (Node hijo : padre.getChildrenUnmodifiable()) {
                T encontrado = nodo(hijo, clase, condicion);
                if (encontrado != null) {
                    return encontrado;
                }
            }
        }
        return null;
    }
}
