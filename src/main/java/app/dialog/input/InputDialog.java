/*
 * Builds a modal text-entry dialog from the dialog_input layout, sizes its window from the screen
 * and dimension resources, and routes all three buttons to one click handler. Callers read
 * inputView and may set okValidator or cancelValidator. A validator that returns false keeps the
 * dialog open, and a null validator lets it close at once.
 */
package app.dialog.input;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrevan.ocr_plate_demo.R;

import app.LogUtils;

public class InputDialog
extends Dialog
implements
  View.OnClickListener
{
  /**
   * Called on a button press with the dialog, the box and its current text; returning true lets
   * the dialog close.
   */
  public static interface Validator{boolean validate(InputDialog dlg, EditText box, String text);};

  public EditText inputView=null;
  public Validator okValidator=null;
  public Validator cancelValidator=null;

  public Button okButton=null,cancelButton=null;

  /**
   * Never read by this class, so callers can attach their own data here.
   */
  public Object tag=null;


  public InputDialog(Context context,String title,String lead,String defText)
  {
    super(context);
    // Pans the window instead of resizing it when the keyboard opens, so the fixed size set below
    // is kept.
    super.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    super.setContentView(R.layout.dialog_input);

    Window wnd=super.getWindow();
    if(null!=wnd)
    {
      Context dlgCtx=super.getContext();
      if(null!=dlgCtx) {
        Point size =LogUtils.getScreenSize();
        Resources rc = dlgCtx.getResources();
        int maxWidth=rc.getDimensionPixelSize(R.dimen.input_dialog_max_width);
        int maxWidth95=(int)(size.x*0.95);
        if(maxWidth>maxWidth95)
          maxWidth=maxWidth95;
        int minWidth=rc.getDimensionPixelSize(R.dimen.input_dialog_min_width);
        int minHeight=rc.getDimensionPixelSize(R.dimen.dialog_min_height);
        int width;
        // Width is five sixths of the screen, clamped between minWidth and maxWidth, where
        // maxWidth is itself capped at 95% of the screen. For example, a 1080 px screen gives 900,
        // which is used as is when it lies inside both bounds.
        int screenWidth=size.x*5/6;
        if(screenWidth<=maxWidth) {
          if(screenWidth<minWidth)
            width=minWidth;
          else
            width=screenWidth;
        }
        else
          width=maxWidth;
        // Height is 70% of the width (900 gives 630). It is raised to minHeight, and reset to five
        // sixths of the screen height if it reaches the full height.
        int height=(int)(width*0.7F);
        if(height<minHeight)
          height=minHeight;
        if(height>=size.y)
          height=size.y*5/6;
        wnd.setLayout(width,height);
      }
    }


    // title goes to the title bar, defText into the box and lead is its hint
    TextView titleTV=super.findViewById(R.id.di_titleBar);
    if(!TextUtils.isEmpty(title)) {
      titleTV.setText(title);
    }
    inputView=super.findViewById(R.id.di_editText);
    inputView.requestFocus();
    if(!TextUtils.isEmpty(defText))
      inputView.setText(defText);
    if(!TextUtils.isEmpty(lead))
      inputView.setHint(lead);

    okButton=super.findViewById(R.id.di_btOk);
    okButton.setOnClickListener(this);
    cancelButton=super.findViewById(R.id.di_btCancle);
    cancelButton.setOnClickListener(this);

    Button otherBT=super.findViewById(R.id.di_btOther);
    otherBT.setOnClickListener(this);
  }


  @Override
  public void onClick(View v) {
    int id=v.getId();
    if(id==R.id.di_btOk)
    {
      // The validator runs before the dialog closes, so it can reject the text. Unlike cancel,
      // dismiss does not fire a cancel listener, which lets listeners tell OK apart from cancel.
      if(null==okValidator || okValidator.validate(this,inputView,inputView.getText().toString()))
        dismiss();
    }
    else if(id==R.id.di_btCancle)
    {
      if(null==cancelValidator || cancelValidator.validate(this,inputView,inputView.getText().toString()))
        cancel();
    }
    else if(id==R.id.di_btOther)
    {
      // This button closes the dialog without consulting cancelValidator.
      cancel();
    }
  }

}
