/*
 * Builds an on-screen keypad whose buttons send synthetic key events to whatever node owns focus
 * in the scene from context(). The constructor places a four-by-four grid of character keys above
 * a row of three function keys. Character keys fire one KEY_TYPED event carrying their label.
 * Backspace, escape and enter fire KEY_PRESSED and then KEY_RELEASED with the matching key code.
 * The keypad keeps no state and looks up the focus owner again on every press.
 */
package com.zalvotor.ui.view.component;

import com.zalvotor.core.module.ModuleApi;

import javafx.event.EventType;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class NumberKeyboard extends VBox implements ModuleApi {

	public NumberKeyboard() {
		setSpacing(10);
		setAlignment(Pos.CENTER);
		setPadding(new Insets(10));
		setStyle(
				"-fx-background-color: #e0e0e0; -fx-border-color: #aaa; -fx-border-width: 1px; -fx-border-radius: 5px;");

		GridPane numberGrid = new GridPane();
		numberGrid.setHgap(5);
		numberGrid.setVgap(5);
		numberGrid.setAlignment(Pos.CENTER);

		// Labels are row-major: buttonLabels[row][col] goes to grid column col and row row, so "7"
		// sits top-left and "-" bottom-right.
		String[][] buttonLabels = { { "7", "8", "9", "%" }, { "4", "5", "6", "/" }, { "1", "2", "3", "+" },
				{ "0", ".", "#", "-" } };

		for (int row = 0; row < buttonLabels.length; row++) {
			for (int col = 0; col < buttonLabels[row].length; col++) {
				Button button = createKeyButton(buttonLabels[row][col]);
				numberGrid.add(button, col, row);
			}
		}

		// Function keys take a Runnable instead of using their label, because they send key codes
		// rather than characters.
		Button backspaceButton = createFunctionButton("\u232b", this::fireBackspaceEvent);
		Button escapeButton = createFunctionButton("ESC", this::fireEscapeEvent);
		Button enterButton = createFunctionButton("\u23ce", this::fireEnterEvent);

		HBox functionBox = new HBox(5, backspaceButton, escapeButton, enterButton);
		functionBox.setAlignment(Pos.CENTER);

		getChildren().addAll(numberGrid, functionBox);
	}

	private Button createKeyButton(String label) {
		Button button = new Button(label);
		button.setStyle("-fx-font-size: 18px; -fx-min-width: 42px; -fx-min-height: 42px;");
		// A button that is not focus traversable does not take focus when clicked, so the focus
		// owner targeted by the fire methods stays the input field.
		button.setFocusTraversable(false);
		// The label is the typed character, so changing a label changes what is typed.
		button.setOnAction(e -> fireKeyEvent(label));
		return button;
	}

	private Button createFunctionButton(String label, Runnable action) {
		Button button = new Button(label);
		button.setStyle("-fx-font-size: 16px; -fx-min-width: 72px; -fx-min-height: 42px;");
		button.setFocusTraversable(false);

		// Only the label passed for the enter button gets the green style. Appending works because
		// the base style string already ends with a semicolon.
		if (label.equals("\u23ce")) {
			button.setStyle(button.getStyle() + "-fx-background-color: #4CAF50; -fx-text-fill: white;");
		}

		button.setOnAction(e -> action.run());
		return button;
	}

	private void fireKeyEvent(String key) {
		Node focusedNode = scene().getFocusOwner();
		// If nothing has focus, the press is dropped without any event.
		if (focusedNode != null) {
			KeyEvent event = createKeyEvent(KeyEvent.KEY_TYPED, KeyCode.UNDEFINED, key);
			focusedNode.fireEvent(event);
		}
	}

	private void fireBackspaceEvent() {
		Node focusedNode = scene().getFocusOwner();
		if (focusedNode != null) {
			// Backspace and escape carry an empty character and produce no KEY_TYPED event, so
			// only handlers on the pressed or released phase react to them.
			KeyEvent keyPressedEvent = createKeyEvent(KeyEvent.KEY_PRESSED, KeyCode.BACK_SPACE, "");
			KeyEvent keyReleasedEvent = createKeyEvent(KeyEvent.KEY_RELEASED, KeyCode.BACK_SPACE, "");

			focusedNode.fireEvent(keyPressedEvent);
			focusedNode.fireEvent(keyReleasedEvent);
		}
	}

	private void fireEscapeEvent() {
		Node focusedNode = scene().getFocusOwner();
		if (focusedNode != null) {
			KeyEvent keyPressedEvent = createKeyEvent(KeyEvent.KEY_PRESSED, KeyCode.ESCAPE, "");
			KeyEvent keyReleasedEvent = createKeyEvent(KeyEvent.KEY_RELEASED, KeyCode.ESCAPE, "");

			focusedNode.fireEvent(keyPressedEvent);
			focusedNode.fireEvent(keyReleasedEvent);
		}
	}

	private void fireEnterEvent() {
		Node focusedNode = scene().getFocusOwner();
		if (focusedNode != null) {
			// Enter carries System.lineSeparator() as its character, which is "\r\n" on Windows
			// and "\n" elsewhere.
			KeyEvent keyPressedEvent = createKeyEvent(KeyEvent.KEY_PRESSED, KeyCode.ENTER,
					System.lineSeparator());
			KeyEvent keyReleasedEvent = createKeyEvent(KeyEvent.KEY_RELEASED, KeyCode.ENTER,
					System.lineSeparator());

			focusedNode.fireEvent(keyPressedEvent);
			focusedNode.fireEvent(keyReleasedEvent);
		}
	}

	private KeyEvent createKeyEvent(EventType<KeyEvent> eventType, KeyCode keyCode, String character) {
		// The text argument is always empty and all four modifier flags are false, so no shift,
		// control, alt or meta state is ever reported.
		return new KeyEvent(eventType, character, "", keyCode, false, false, false, false);
	}
	
	private Scene scene() {
		return context().getScene();
	}
}
