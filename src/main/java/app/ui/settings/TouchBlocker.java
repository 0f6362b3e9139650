/*
 * Touch listener that consumes every event, so touches stop at this view.
 */
package app.ui.settings;

import android.view.MotionEvent;
import android.view.View;

// 屏蔽触屏消息
public class TouchBlocker implements View.OnTouchListener
{
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		return true;
	}
}
