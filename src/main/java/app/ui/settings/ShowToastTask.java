/*
 * Runnable that shows a long, screen-centred toast. `BaseFragment.showToast` posts it to the UI
 * thread when called from another thread.
 */
package app.ui.settings;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Toast;

// 显示气泡提示需要处理的任务
public final class ShowToastTask implements Runnable{

	public final BaseFragment fragment;
	public final Activity activity;
	public final String message;

	public ShowToastTask(BaseFragment fragment, Activity activity, String message){
		this.fragment = fragment;
		this.activity = activity;
		this.message = message;
	}

	@Override
	public final void run(){
		Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
