/*
 * Shows a popup list of labels whose parallel int values are applied to a settings fragment when a
 * row is tapped. filter() rebuilds filteredItems on a worker thread from the search text, sorts
 * it, and copies it into the ListView's adapter on the UI thread. Lists over 30 items also get a
 * search zone and a loading dialog during filtering. A tap maps the row back to its original index
 * to read its value and, depending on the target item's title, switches the SDK in the background
 * or writes focus mode or resolution to SharedPreferences; the popup then closes.
 */
package app.popup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.LogUtils;
import app.dialog.waiting.WaitingDialog;
import app.ocr.result.ActivationObserver;
import app.ocr.result.SettingsCallback;
import app.ui.settings.SettingsFragment;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import ocr.config.FeatureFlagStore;

import com.lorrevan.ocr_plate_demo.R;

import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 简单列表控件
 */
@SuppressWarnings("unchecked")
public class ListPopup extends PopupWindow implements View.OnClickListener
{
	//-------------------------------------------------------------------------
	// Class.
	//-------------------------------------------------------------------------
	public class ItemData
	{
		public String text = null;
		/**
		 * Filtering and sorting change positions, so this links a row back to items and
		 * itemValues; e.g. for items {"b", "A"}, "A" is shown first but keeps index 1 and so gets
		 * itemValues[1].
		 */
		public int index = 0;				// 该元素在父数组中的序号
	}
	
	public class ViewHolder
	{
		public TextView label = null;		// 文本标签
	}
	
	/** 列表数据适配器类 */
	public class ItemAdapter extends BaseAdapter
	{
		public CopyOnWriteArrayList<ItemData> adapterItems = new CopyOnWriteArrayList<>(); // 适配器数据项
		
		@Override
		public int getCount()
		{
			return adapterItems.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return adapterItems.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if(convertView == null)
			{
				// A new row is inflated only when no recycled view is offered; its ViewHolder goes
				// into the tag so reused rows skip findViewById.
				convertView = LayoutInflater.from(activity).inflate(R.layout.listpopupwindow_item, parent, false);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.label = convertView.findViewById(R.id.lpwi_textView);
				convertView.setTag(viewHolder);
			}
			
			ViewHolder viewHolder = (ViewHolder)convertView.getTag();
			ItemData itemData = adapterItems.get(position);
			viewHolder.label.setText(itemData.text);
			
			return convertView;
		}
	}
	
	/** 选择监听器接口 */
	public interface SelectionListener
	{
		SettingsFragment fragment();		// 打开本列表的设置页
	}
	
	//-------------------------------------------------------------------------
	// Fields.
	//-------------------------------------------------------------------------
	public Activity activity = null;						// 活动对象
	public ListView listView = null;						// 列表视图
	public EditText searchBox = null;						// 搜索框
	public WaitingDialog loadingDialog = null;
	public String[] items = null;							// 父组件列表项
	/**
	 * Parallel to items: the value for items[i] is itemValues[i], read when a row is tapped.
	 */
	public int[] itemValues = null;						// 父组件列表项的值
	public CopyOnWriteArrayList<ItemData> filteredItems = new CopyOnWriteArrayList<>(); // 经过过滤的列表项
	
	/**
	 * Cast to SettingsFragment.SpinnerSettingItem on a tap whenever a selection listener with an
	 * item change listener is set.
	 */
	public Object target = null;							// 进行选择操作的对象
	public SelectionListener selectionListener = null;		// 选择监听器
	
	//-------------------------------------------------------------------------
	// Methods.
	//-------------------------------------------------------------------------
	public ListPopup(Activity activity
			, int width
			, int height
			, String title
			, String[] items
			, int[] values
			, int color)
	{
		super(width, height);
		
		this.activity = activity; // 保存活动对象引用
		this.items = items;
		this.itemValues = values;
		
		// 加载视图
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = inflater.inflate(R.layout.listpopupwindow, null);
		TextView titleView = rootView.findViewById(R.id.lpw_title);
		if(!TextUtils.isEmpty(title))
		{
			titleView.setText(title);
			// Opaque white (0xFFFFFFFF) leaves the layout's own title background.
			if(color != 0xFFFFFFFF)
			{
				titleView.setBackgroundColor(color);
			}
		}
		else
		{
			titleView.setVisibility(View.GONE);
		}
		
		searchBox = rootView.findViewById(R.id.lpw_editor);
		ImageButton btSearch = rootView.findViewById(R.id.lpw_btSearch);
		btSearch.setOnClickListener(this);
		ImageButton btClear = rootView.findViewById(R.id.lpw_btClear);
		btClear.setOnClickListener(this);
		LinearLayout searchZone = rootView.findViewById(R.id.lpw_searchZone);
		// The same more-than-30 threshold decides in filter() whether the loading dialog is shown.
		if(items != null && items.length > 30)
		{
			searchZone.setVisibility(View.VISIBLE);
		}
		else
		{
			searchZone.setVisibility(View.GONE);
		}
		
		listView = rootView.findViewById(R.id.lpw_list);
		ItemAdapter itemAdapter = new ItemAdapter();
		
		listView.setAdapter(itemAdapter);
		
		// 配置列表
		listView.setClickable(true);
		// itemClickListener is a field initializer, which runs before this constructor body, so it
		// is already set here.
		listView.setOnItemClickListener(itemClickListener);
		
		// 配置弹出窗体
		setBackgroundDrawable(activity.getDrawable(R.drawable.shape_rect_black));
		// Outside touches dismiss the popup, and focusability lets the search box take keyboard
		// input.
		setOutsideTouchable(true);
		setFocusable(true);
		rootView.setFocusable(true);
		setContentView(rootView);
		
		// 窗体关闭监听器
		setOnDismissListener(new OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				// Undoes any dimming of the activity window made while the popup was open: full
				// opacity and no dim flag.
				WindowManager.LayoutParams params = ListPopup.this.activity.getWindow().getAttributes();
				params.alpha = 1.0f;
				ListPopup.this.activity.getWindow().setAttributes(params);
				ListPopup.this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
		});
		
		loadingDialog = new WaitingDialog(activity);
		loadingDialog.getWindow().setGravity(Gravity.CENTER);
		loadingDialog.messageView.setText(activity.getString(R.string.waiting_prompt));
	}
	
	/**
	 * Matching is a case-sensitive substring test while sorting ignores case, and an empty or
	 * blank pattern keeps every item; e.g. pattern "10" on {"310", "20", "100"} keeps "310" and
	 * "100", listed as "100", "310".
	 */
	public final void filter()
	{
		if(items != null && items.length > 30)
		{
			loadingDialog.show();
		}
		
		new Thread()
		{
			@Override
			public void run()
			{
				// filteredItems is a CopyOnWriteArrayList, so the UI-thread copy below can iterate
				// it while this worker adds to it.
				filteredItems.clear();
				final String pattern = searchBox.getText().toString().trim();
				for(int i = 0; i < items.length; i ++)
				{
					if(TextUtils.isEmpty(pattern) || items[i].contains(pattern))
					{
						ItemData item = new ItemData();
						item.index = i;
						item.text = items[i];
						filteredItems.add(item);
					}
					
					Collections.sort(filteredItems, new ItemComparator());
					
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							ItemAdapter itemAdapter = (ItemAdapter)listView.getAdapter();
							CopyOnWriteArrayList<ItemData> adapterItems = filteredItems;
							// The adapter list is emptied and refilled from filteredItems, then
							// notifyDataSetChanged makes the ListView rebind its rows.
							itemAdapter.adapterItems.clear();
							itemAdapter.notifyDataSetChanged();
							itemAdapter.adapterItems.addAll(adapterItems);
							itemAdapter.notifyDataSetChanged();
							
							// Dismisses only under the same condition that showed the dialog, and
							// only if it is still open.
							if(items != null && items.length > 30 && loadingDialog.isShowing())
							{
								loadingDialog.dismiss();
							}
						}
					});
				}
			}
		}.start();
	}
	
	/** 弹出后填充列表 */
	public final void onShown()
	{
		// The adapter starts empty, so the list stays blank until this or a search button runs
		// filter().
		filter();
	}
	
	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		switch(id)
		{
			case R.id.lpw_btSearch:
			{
				filter();
				break;
			}
			
			case R.id.lpw_btClear:
			{
				// Emptying the box makes filter() bring back every item.
				searchBox.setText("");
				filter();
				break;
			}
		}
	}
	
	/** 列表项点击监听器 */
	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
		{
			// Rows made by getView carry a ViewHolder tag; a view without one skips the selection
			// and the popup just closes.
			ViewHolder viewHolder = (ViewHolder)view.getTag();
			if(viewHolder != null)
			{
				// 判断用户是否选择了某项
				ItemAdapter itemAdapter = (ItemAdapter)listView.getAdapter();
				CopyOnWriteArrayList<ItemData> adapterItems = itemAdapter.adapterItems;
				// position counts rows of the filtered, sorted list, so the value comes from
				// itemValues at the entry's stored index instead.
				ListPopup.ItemData itemData = adapterItems.get(position);
				if(selectionListener != null)
				{
					int index = itemData.index;
					int value = itemValues[index];
					// The listener's fragment must have an app.ocr.result.SettingsFragment as its item
					// change listener; other types throw ClassCastException here.
					SettingsFragment.ItemChangeListener itemChangeListener = selectionListener.fragment().itemChangeListener;
					if(itemChangeListener != null)
					{
						SettingsFragment.SpinnerSettingItem item = (SettingsFragment.SpinnerSettingItem)target;
						app.ocr.result.SettingsFragment fragment = (app.ocr.result.SettingsFragment)itemChangeListener;
						// The setting is chosen by comparing the target item's title with the
						// fragment's string resources.
						if(fragment.getString(R.string.current_sdk).equals(item.title))
						{
							// 切换SDK 在后台执行, 结果回到主线程处理
							fragment.showLoading();
							SettingsCallback observer = new SettingsCallback(fragment);
							// subscribeOn(io) runs the task on a background thread and
							// observeOn(mainThread) delivers its results on the UI thread, where
							// the fragment's views can be updated.
							ActivationObserver task = new ActivationObserver(fragment, value, item);
							// The SDK change runs as ActivationObserver, with results delivered to
							// SettingsCallback on the fragment.
							Observable.create(task).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
						}
						else if(!fragment.getString(R.string.current_interface_type).equals(item.title)) // 接口类型项在此不处理
						{
							if(fragment.getString(R.string.focus_mode).equals(item.title))
							{
								SharedPreferences.Editor editor = fragment.cameraManager.prefs.edit();
								// Focus mode is stored in the camera preferences under
								// key_camera_work_mode, then the fragment rebuilds its setting
								// items.
								editor.putInt("key_camera_work_mode", value);
								// commit() writes synchronously, so loadSettingItems below
								// reads the new value.
								editor.commit();
								fragment.loadSettingItems();
							}
							else if(fragment.getString(R.string.current_resolution).equals(item.title))
							{
								// Resolution is saved twice: under key_resolution in
								// FeatureFlagStore.prefs when that store exists, and always under
								// key_yuv_resolution in the camera preferences.
								SharedPreferences preferences = FeatureFlagStore.prefs;
								if(preferences != null)
								{
									SharedPreferences.Editor editor = preferences.edit();
									editor.putInt("key_resolution", value);
									editor.commit();
								}
								SharedPreferences.Editor editor = fragment.cameraManager.prefs.edit();
								editor.putInt("key_yuv_resolution", value);
								editor.commit();
								
								// 查找与当前项标题相同的设置项, 更新其显示的分辨率
								String title = item.title;
								Iterator iterator = fragment.items.iterator();
								SettingsFragment.SettingItem settingItem = null;
								while(iterator.hasNext())
								{
									SettingsFragment.SettingItem candidate = (SettingsFragment.SettingItem)iterator.next();
									if(title.equals(candidate.title))
									{
										settingItem = candidate;
										break;
									}
								}
								// -1 shows the auto size label; any other value indexes the
								// camera's YUV_420_888 output sizes, so value 2 shows the third
								// size's text.
								settingItem.summary = value == -1 ? fragment.getString(R.string.auto_size)
										: LogUtils.getOutputSizes(fragment.cameraManager.getSettingCameraId(), ImageFormat.YUV_420_888).get(value).toString();
								// Only the row at the target item's position in fragment.items is
								// redrawn.
								fragment.refreshItem(fragment.items.indexOf(item));
							}
						}
					}
				}
			}
			
			// Runs on every tap, whether or not a setting was changed.
			dismiss();
		}
	};
}
