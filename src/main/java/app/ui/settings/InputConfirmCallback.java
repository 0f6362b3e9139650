/*
 * Input-dialog validator that returns true for every value, whatever was typed.
 */
package app.ui.settings;

import android.widget.EditText;

import app.dialog.input.InputDialog;

public class InputConfirmCallback implements InputDialog.Validator {

	@Override
	public boolean validate(InputDialog dialog, EditText inputView, String inputValue){
		return true;
	}
}
