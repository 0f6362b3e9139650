/*
 * Carries a settings fragment and an item position for use as a focus distance dialog listener.
 */
package app.ocr.result;

import app.camera.dialog.FocusDistanceDialog;

public class PositionValueListener implements FocusDistanceDialog.Listener {

	public final SettingsFragment fragment;
	public final int position;

	public PositionValueListener(SettingsFragment fragment, int position) {
		this.fragment = fragment;
		this.position = position;
	}
}
