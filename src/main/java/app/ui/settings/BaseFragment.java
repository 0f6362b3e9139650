/*
 * Wraps a subclass's content view in a shared root layout whose touches are consumed, and tracks
 * the host activity as `activity` from attach until the view is destroyed. Runs the permission
 * flow. `requestPermissions` checks the permissions and, if any is missing, saves them in
 * `permissions` and asks the system. `onRequestPermissionsResult` either reports at once or shows
 * a dialog leading to the app's settings page. `onActivityResult` rechecks the saved set when the
 * user returns. Every path clears `permissions` before calling `onPermissionResult`. Also shows a
 * reusable loading dialog and toasts from any thread, and disposes each observer's subscription in
 * `onDestroy`.
 */
package app.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.dialog.prompt.PromptDialog;
import app.dialog.waiting.WaitingDialog;
import app.image.SimpleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import com.lorrevan.ocr_plate_demo.R;

import java.util.concurrent.CopyOnWriteArrayList;

// 带统一工作区域的公共层Fragment
public abstract class BaseFragment<T extends Activity> extends Fragment {

	/**
	 * Shared by the runtime request and by the settings-page launch, so both returns end in the
	 * permission recheck and `onPermissionResult` sees the same code.
	 */
	private static final int REQUEST_PERMISSION_CODE = 1;
	/**
	 * In `onActivityResult` this code only causes an early return when the result has no data or
	 * no URI.
	 */
	private static final int OPEN_FILEBROWSER_CODE = 2;

	/**
	 * Created lazily by `showLoading` and reused on later calls, not recreated.
	 */
	public WaitingDialog progressDialog = null;

	/**
	 * Set in `onAttach`, `onCreate` and `onCreateView`, and cleared in `onDestroyView`, so it is
	 * null between a view's destruction and the next `onCreateView`. The cast to T is unchecked
	 * under erasure, so a host of another type fails only where this field is used as T.
	 */
	public T activity = null;

	/**
	 * Each observer's `disposable` is disposed in `onDestroy`. The copy-on-write list lets that
	 * loop run while other code adds or removes listeners.
	 */
	public CopyOnWriteArrayList<SimpleObserver> listeners = new CopyOnWriteArrayList<SimpleObserver>();

	// 请求授权时保存临时数据
	public String[] permissions = null;

	/**
	 * On a thread without a `Looper`, `myLooper()` returns null, so the result is false. Any
	 * exception also yields false, which makes callers post to the UI thread.
	 */
	public final boolean isUiThread()
	{
		try
		{
			if (Looper.myLooper() == Looper.getMainLooper())
			{
				return true;
			}
		}
		catch (Exception e)
		{

		}
		return false;
	}

	/**
	 * `contains` uses `equals`, so an equal observer added twice is kept once.
	 */
	public void addListener(SimpleObserver listener)
	{
		if (listeners != null)
		{
			if (!listeners.contains(listener))
			{
				listeners.add(listener);
			}
		}
	}

	public void removeListener(SimpleObserver listener)
	{
		if (listeners != null)
		{
			if (listeners.contains(listener))
			{
				listeners.remove(listener);
			}
		}
	}

	/**
	 * Default reaction shows a toast only when the permission request code was denied. It is
	 * reached from the direct result, the dialog's cancel button and the settings-page recheck.
	 */
	public void onPermissionResult(int request, boolean grant)
	{
		if (request == REQUEST_PERMISSION_CODE && !grant)
		{
			showToastRes(R.string.permissions_denied);
		}
	}

	/**
	 * 向用户询问指定的权限。在授权窗口关闭后会有回调onPermissionResult()
	 *
	 * @param permissions 准备请求的权限列表
	 *
	 * @return 如果已经全部授权，返回true；否则返回false
	 */
	public boolean requestPermissions(String[] permissions)
	{
		// 如果传入的是空数组，默认全部通过
		boolean applicable = hasPermissions(permissions);
		// A false return means the answer comes later through `onRequestPermissionsResult`. True
		// means all are already granted and no callback follows.
		if (!applicable){
			this.permissions = permissions;
			requestPermissions(permissions, REQUEST_PERMISSION_CODE);
		}

		return applicable;
	}

	/**
	 * 检查app是否已授权指定的权限
	 *
	 * @param permissions 要询问的权限列表
	 *
	 * @return 如果已经全部有权限，返回true；否则返回false
	 */
	public boolean hasPermissions(String[] permissions){
		// 如果传入的是空数组，默认全部通过
		boolean applicable = true;

		// A null or empty array counts as granted without any check. A null entry throws
		// `IllegalArgumentException`. The fragment must be attached, since the context comes from
		// `getActivity()`.
		if (permissions != null && permissions.length > 0){
			for (String permission : permissions){
				Context context = getActivity();
				if (permission == null){
					throw new IllegalArgumentException("permission is null");
				}
				// `&=` keeps the result true only if each entry is granted. For example, granted
				// then denied gives true & false = false, and the loop still checks the rest.
				applicable &= context.checkPermission(permission, android.os.Process.myPid(),
						android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
			}
		}

		return applicable;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
	{
		boolean  applicable = true;
		String   permission = null;

		// The scan stops at the first denied entry, and only that permission drives the rationale
		// check. An empty results array leaves `applicable` true.
		for (int i = 0; i < results.length; ++i)
		{
			if (results[i] == PackageManager.PERMISSION_DENIED)
			{
				applicable = false;
				permission = permissions[i];
				break;
			}
		}

		if (!applicable){
			Activity activity = getActivity();
			// When no rationale should be shown after a denial, the code treats the permission as
			// no longer askable in-app and offers the settings page instead.
			if (!activity.shouldShowRequestPermissionRationale(permission)){
				// 没有授权，并且不应该显示授权的解释说明
				PromptDialog dialog = new PromptDialog(getActivity(),
						getString(R.string.prompt),
						getString(R.string.prompt_permissions));
				// The dialog cannot be closed by touching outside it or by back, so it closes only
				// through its OK or cancel button.
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				dialog.setOkAction(getString(R.string.set), new PromptDialog.Callback(){
					@Override
					public final void run()
					{
						/*
							产生本消息的效果是跳到本app的权限设置页面
						 */
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						// A `package` scheme URI with this app's package name selects this app's
						// details page in system settings.
						Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
						intent.setData(uri);
						// Uses REQUEST_PERMISSION_CODE so the return from settings arrives in
						// onActivityResult and rechecks the saved permissions.
						startActivityForResult(intent, REQUEST_PERMISSION_CODE);
					}
				});
				PromptDialog.Callback cancelCallback = new PromptDialog.Callback(){
					@Override
					public final void run()
					{
						// 取消授权，向业务层回调结果
						BaseFragment.this.permissions = null;
						// Clearing the saved array first stops a later `onActivityResult` from
						// rechecking, then denial is reported.
						onPermissionResult(requestCode, false);
					}
				};
				dialog.cancelButton.setText(R.string.cancel);
				// The cancel zone is made visible explicitly so the dialog shows both buttons. A
				// layout without that zone still gets the callback set below.
				FrameLayout cancelZone = dialog.findViewById(R.id.dp_cancelBtZone);
				if (cancelZone != null){
					cancelZone.setVisibility(View.VISIBLE);
				}
				dialog.cancelCallback = cancelCallback;
				dialog.show();
				// Returning here delays the callback until the user picks a button; the saved
				// permissions stay set for onActivityResult.
				return;
			}
		}

		// 回溯到业务层
		this.permissions = null;
		// Reached when all were granted, or when the denied permission can still be asked again.
		// Clearing first lets `onPermissionResult` start a new request safely.
		onPermissionResult(requestCode, applicable);
	}

	@Override
	public void onAttach(Context context){
		super.onAttach(context);
		this.activity = (T) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		this.activity = (T) getActivity();
	}

	/**
	 * 创建内容区视图
	 *
	 * @param inflater LayoutInflater
	 * @param container 内容区视图容器
	 * @param args 保存的状态数据
	 *
	 * @return 业务层创建的视图
	 */
	public abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle args);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		ViewGroup            rootView;
		FrameLayout     workZone;
		View                 view;

		// A view rebuilt after a back-stack pop gets its host back, which onDestroyView cleared.
		this.activity = (T) getActivity();

		// `attachToRoot` is false because the fragment manager attaches the returned view itself.
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_base, container, false);

		/*
		 加入业务层创建的视图
		 */
		view = createContentView(inflater, rootView, savedInstanceState);
		if (view != null){
			// If the layout lacks `fb_workZone`, the content view is silently dropped. A null
			// content view leaves the work zone empty.
			workZone = rootView.findViewById(R.id.fb_workZone);
			if (workZone != null)
			{
				workZone.addView(view);
			}
		}

		// 拦截根视图的触屏消息，避免其他响应
		rootView.setOnTouchListener(new TouchBlocker());

		return rootView;
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();

		// Any callback running after this point sees `activity` as null until the view is rebuilt.
		this.activity = null;
	}

	public boolean isLoadingEnabled()
	{
		return progressDialog != null && progressDialog.isShowing();
	}

	/**
	 * 显示加载视图
	 */
	public void showLoading()
	{
		Activity activity;

		// Dismissing first means repeated calls never stack dialogs; the same instance is reshown.
		dismissLoading();

		activity = getActivity();
		if (activity != null){
			if (progressDialog == null){
				progressDialog = new WaitingDialog(activity);
				progressDialog.messageView.setText(getResources().getString(R.string.waiting_prompt));
			}else{
				progressDialog.messageView.setText(getResources().getString(R.string.waiting_prompt));
			}
			progressDialog.getWindow().setGravity(Gravity.CENTER);

			// The dialog must be shown on the main thread, so calls from other threads post `show`
			// through the host activity.
			if (isUiThread()){
				progressDialog.show();
			}else{
				activity.runOnUiThread(progressDialog::show);
			}
		}
	}

	/**
	 * 取消加载视图
	 */
	public void dismissLoading()
	{
		Activity activity;

		// Does nothing when no dialog exists, when it is not showing, or when the fragment is
		// detached.
		if (progressDialog != null && progressDialog.isShowing()){
			activity = getActivity();
			if (activity == null)
			{
				return;
			}
			if (isUiThread())
			{
				progressDialog.dismiss();
			}
			else
			{
				activity.runOnUiThread(progressDialog::dismiss);
			}
		}
	}

	public void showToastRes(int messageId){
		showToast(getResources().getString(messageId));
	}

	/**
	 * A detached fragment drops the message. Calls from other threads wrap it in `ShowToastTask`,
	 * posted to the host activity.
	 */
	public void showToast(String message){
		Activity activity;

		activity = getActivity();
		if (activity == null){
			return;
		}

		if (isUiThread())
		{
			Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		else
		{
			activity.runOnUiThread(new ShowToastTask(this, activity, message));
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Subscriptions are disposed only if not already disposed. The list is then emptied, so
		// observers added later start fresh.
		dismissLoading();

		for (SimpleObserver listener : listeners)
		{
			Disposable disposable = listener.disposable;
			if (disposable != null){
				if (!disposable.isDisposed()){
					disposable.dispose();
				}
			}
		}

		listeners.clear();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == OPEN_FILEBROWSER_CODE){
			// Nothing further happens here for a file-browser result without data or a URI.
			if (data == null || data.getData() == null)
			{
				return;
			}
		}else if (requestCode == REQUEST_PERMISSION_CODE){
			// 从设置页返回后重新检查授权
			String[] permissions = this.permissions;

			// Non-null only on the settings-dialog route, because the other paths clear it. The
			// result code is ignored and grant state is read directly.
			if (permissions != null){
				boolean applicable = hasPermissions(permissions);

				this.permissions = null;
				onPermissionResult(requestCode, applicable);
			}
		}
	}
}
