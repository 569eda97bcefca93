/*
 * Empty view model that lets the sales line chart load as an FXML view.
 */
package com.zalvotor.ui.view.org.report;

import de.saxsys.mvvmfx.ViewModel;

public class SalesLineChartVM implements ViewModel {
}
