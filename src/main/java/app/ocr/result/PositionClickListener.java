/*
 * Carries a settings fragment and an item position for use as a file browser dialog result
 * listener.
 */
package app.ocr.result;

import app.filebrowser.FileBrowserDialog;

public class PositionClickListener implements FileBrowserDialog.ResultListener {

	public final SettingsFragment fragment;
	public final int position;

	public PositionClickListener(SettingsFragment fragment, int position) {
		this.fragment = fragment;
		this.position = position;
	}
}
