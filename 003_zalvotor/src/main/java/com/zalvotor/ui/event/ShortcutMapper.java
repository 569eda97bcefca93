/*
 * Binds fixed key combinations to shortcut commands on a scene. install registers one accelerator
 * per table entry, and each press fires a ShortcutEvent on the root node, so listeners on the
 * root, scene or window can react to it.
 */
package com.zalvotor.ui.event;

import java.util.Map;

import javafx.scene.Scene;
import javafx.scene.input.KeyCombination;

public class ShortcutMapper {
    /**
     * Shortcut is JavaFX's platform modifier: Ctrl on most systems and Cmd on macOS.
     */
    private static final Map<String, AppAction> MAPPINGS = Map.of(
            "Shortcut+B", AppAction.EXPAND_BUNDLE,
            "Shortcut+M", AppAction.EXPAND_MENU,
            "Shortcut+P", AppAction.PRINT,
            "Shortcut+R", AppAction.REFRESH,
            "Shortcut+F", AppAction.SEARCH,
            "Shortcut+T", AppAction.TOTAL_AMOUNT
    );

    public static void install(Scene scene) {
        MAPPINGS.forEach((shortcut, action) ->
                scene.getAccelerators().put(
                        KeyCombination.valueOf(shortcut),
                        () -> {
                            // Fire event from the scene root
                            scene.getRoot().fireEvent(new ShortcutEvent(action));
                        }
                )
        );
    }
}
