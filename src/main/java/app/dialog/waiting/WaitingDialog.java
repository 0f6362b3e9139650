/*
 * Builds a message-only dialog that neither the back key nor an outside touch can close, so the
 * code that shows it must also dismiss it. Callers change its text through messageView.
 */
package app.dialog.waiting;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorrevan.ocr_plate_demo.R;

import app.LogUtils;

public class WaitingDialog
extends Dialog
{
  public TextView messageView=null;

  public WaitingDialog(Context context)
  {
    super(context);
    super.setContentView(R.layout.dialog_waiting);
    messageView=super.findViewById(R.id.dw_msgView);

    Window wnd=super.getWindow();
    if(null!=wnd)
    {
      Context dlgCtx=super.getContext();
      if(null!=dlgCtx)
      {
        Point size =LogUtils.getScreenSize();
        Resources rc = dlgCtx.getResources();
        int maxWidth=rc.getDimensionPixelSize(R.dimen.input_dialog_max_width);
        int width;
        // On a screen no wider than the max width, the window spans the screen less 10 px;
        // otherwise it uses the max width. Height follows the content.
        if(size.x<=maxWidth)
          width=size.x-10;
        else
          width=maxWidth;
        wnd.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
      }
    }

    super.setCancelable(false);
    super.setCanceledOnTouchOutside(false);
  }


}
