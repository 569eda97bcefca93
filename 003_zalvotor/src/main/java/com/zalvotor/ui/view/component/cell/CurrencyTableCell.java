/*
 * Displays a BigDecimal formatted by CurrencyUtil with a fixed number of decimal digits, two by
 * default. Empty rows and null values are shown blank.
 */
package com.zalvotor.ui.view.component.cell;

import com.zalvotor.core.util.CurrencyUtil;

import java.math.BigDecimal;

import javafx.scene.control.TableCell;

public class CurrencyTableCell<S> extends TableCell<S, BigDecimal> {

	private int decimalDigits = 2;

	public CurrencyTableCell() {
		super();
	}

	public CurrencyTableCell(int decimalDigits) {
		super();
		this.decimalDigits = decimalDigits;
	}

	@Override
	protected void updateItem(BigDecimal price, boolean empty) {
		super.updateItem(price, empty);

		String displayText = null;
		if (!empty && price != null) {
			displayText = CurrencyUtil.format(price, this.decimalDigits);
		}

		setText(displayText);
		// updateItem runs many times per cell, so the style class is added only if it is absent,
		// which keeps it from piling up.
		if (!getStyleClass().contains("currency-cell")) {
			getStyleClass().add("currency-cell");
		}
	}
}
