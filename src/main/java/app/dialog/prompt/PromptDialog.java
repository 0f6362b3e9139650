/*
 * Shows a title and a message from the dialog_prompt layout, in a window sized by the same rule as
 * the input dialog, with OK and cancel routed to one click handler. setOkAction relabels the OK
 * button, reveals its container and stores okCallback, while cancelCallback is a public field that
 * callers set directly. Each button runs its callback, if one is set, and then closes the dialog.
 */
package app.dialog.prompt;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorrevan.ocr_plate_demo.R;

import app.LogUtils;

public class PromptDialog
extends Dialog
implements
  View.OnClickListener
{
  /**
   * Takes no arguments and returns nothing, so it cannot stop the dialog from closing.
   */
  public static interface Callback{ void run();}

  public Callback okCallback=null;
  public Callback cancelCallback=null;

  public Button okButton=null,cancelButton=null;


  public PromptDialog(Context context,String title,String message)
  {
    super(context);
    super.setContentView(R.layout.dialog_prompt);
    Window wnd=super.getWindow();
    if(null!=wnd) {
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
        // Same sizing rule as the input dialog. A 720 px wide screen gives a width of 600, clamped
        // to the bounds, and a height of 420 unless it is raised to the minimum.
        int screenWidth=size.x*5/6;
        if(screenWidth<=maxWidth) {
          if(screenWidth<minWidth)
            width=minWidth;
          else
            width=screenWidth;
        }
        else
          width=maxWidth;
        int height=(int)(width*0.7F);
        if(height<minHeight)
          height=minHeight;
        if(height>=size.y)
          height=size.y*5/6;
        wnd.setLayout(width,height);
      }
    }

    TextView titleTV=super.findViewById(R.id.dp_titleBar);
    if(!TextUtils.isEmpty(title)) {
      titleTV.setText(title);
    }

    TextView messageTV=super.findViewById(R.id.dp_message);
    if(!TextUtils.isEmpty(message)) {
      messageTV.setText(message);
    }

    okButton=super.findViewById(R.id.dp_btOk);
    okButton.setOnClickListener(this);
    cancelButton=super.findViewById(R.id.dp_btCancle);
    cancelButton.setOnClickListener(this);
  }

  public void setOkAction(String text,Callback cb){
    // Empty or null text restores the ok string resource.
    if(!TextUtils.isEmpty(text))
      okButton.setText(text);
    else
      okButton.setText(R.string.ok);
    // Makes the OK zone visible; this step is skipped if the layout has no such view.
    FrameLayout okBtZone=super.findViewById(R.id.dp_okBtZone);
    if(null!=okBtZone)
      okBtZone.setVisibility(View.VISIBLE);
    okCallback=cb;
  }

  @Override
  public void onClick(View v) {
    int id=v.getId();
    if(id==R.id.dp_btOk)
    {
      if(null!=okCallback){
        okCallback.run();
      }
      // The callback runs before dismiss, so the dialog is still showing while it runs.
      dismiss();
    }
    else if(id==R.id.dp_btCancle)
    {
      if(null!=cancelCallback){
        cancelCallback.run();
      }
      // cancel also fires any cancel listener before dismissing.
      cancel();
    }
  }

}
