/*
 * View model held by UpdateRequiredView. It has no state and no behaviour.
 */
package com.zalvotor.ui.view.home;

public class UpdateRequiredVM {

	public UpdateRequiredVM() { }
}
