/*
 * Settings screen that lists `items` in a `RecyclerView` placed inside `BaseFragment`'s work zone.
 * Each item subclass sets a `ViewItemType` code in its constructor. The adapter uses that code as
 * the view type to choose the row layout, which child views the holder looks up, and how the row
 * is bound. Clicks on input rows open a numeric `InputDialog`, and clicks on spinner rows open a
 * `ListPopup` sized from the screen width. Clicks on other clickable rows go through
 * `itemActionListener` to focus-distance or file-browser dialogs, chosen by the item's key. The
 * adapter holds the same `items` list, so changes to it show only after the adapter is notified,
 * for example through `refreshItem`.
 */
package app.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.LogUtils;
import app.camera.dialog.FocusDistanceDialog;
import app.popup.ListPopup;
import app.filebrowser.FileBrowserDialog;
import app.dialog.input.InputDialog;
import app.ocr.result.PositionClickListener;
import app.ocr.result.PositionValueListener;

import com.lorrevan.idatalib.widget.SwitchExt;
import com.lorrevan.ocr_plate_demo.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 设置选项Fragment
 *
 * 本Fragment使用RecyclerView展示选项
 *
 */
public class SettingsFragment<T extends Activity> extends BaseFragment<T>{

	// 选项列表视图
	public RecyclerView settingsList = null;

	// 选项列表
	public CopyOnWriteArrayList<SettingItem> items = new CopyOnWriteArrayList<SettingItem>();

	// 选项点击动作的回调监听器
	public ItemActionListener itemActionListener = null;

	public ItemChangeListener itemChangeListener = null;

	// ---- 选项可能具有的各种属性 ----

	// 按钮颜色
	public int buttonColor = -1;

	// 下拉列表的选中位置，-1代表一个都没有
	public int selectedIndex = -1;

	// 选项基类
	public static class SettingItem{
		/**
		 * One of the `ViewItemType` codes. The base class leaves it at 0, which the adapter lays
		 * out and binds like `CATEGORY`.
		 */
		public int type;

		// 选项标题
		public String title;
		// 值
		public String summary;

		// 选项标识键值
		public String key;

		// 是否启用本选项
		public boolean enabled = true;

	}

	// 自定义视图的选项
	public static class CustomSettingItem extends SettingItem
	{
		/** The view that the row shows. */
		public View customView = null;

		/**
		 * The row gives this item's `customView` the whole row. Binding moves the view out of any
		 * previous parent.
		 */
		public CustomSettingItem()
		{
		    type = ViewItemType.CUSTOM;
		}
	}

	public static class SpinnerSettingItem extends SettingItem
	{
		/**
		 * These three fields and the fragment-wide `selectedIndex` are passed unchanged to
		 * `ListPopup` when the row is clicked.
		 */
		public String selectedOption = null;
		public String[] options = null;
		public int[] selectedOptionIndex = null;

		public SpinnerSettingItem(){
			type = ViewItemType.COMBOX;
		}
	}

	public static class InputSettingItem extends SettingItem{

		public InputSettingItem()
		{
			type = ViewItemType.INPUT;
		}
	}

	// 按钮项
	public static class ButtonSettingItem extends SettingItem{
		public ButtonSettingItem(){
			type = ViewItemType.BUTTON;
		}
	}

	// 分类项
	public static class CategorySettingItem extends SettingItem{
		public CategorySettingItem(){
			type = ViewItemType.CATEGORY;
		}
	}

	// 选项点击动作的回调监听器
	public interface ItemActionListener{

	}

	public interface ItemChangeListener{

	}

	/**
	 * 刷新指定的part选项
	 * @param partIndex 选项索引
	 */
	public void refreshItem(int partIndex){
		// Notifies a single row at `partIndex`, a position in `items`. Needs `createContentView`
		// to have run, since `settingsList` is set there.
		settingsList.getAdapter().notifyItemRangeChanged(partIndex, 1);
	}

	/**
	 * 获取指定选项
	 *
	 * @param option 选项索引
	 *
	 * @return 指定选项
	 */
	public SettingItem getItem(int option){
		// Reads the shared list directly, so an index outside 0..size-1 throws
		// `IndexOutOfBoundsException`.
		return items.get(option);
	}

	@Override
	public final View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View    contentView;

		// Inflated without a parent, so root layout params from the XML are not applied.
		// `BaseFragment` adds the view to its work zone.
		contentView = inflater.inflate(R.layout.fragment_settings, null);

		// 创建列表
		{
			settingsList = contentView.findViewById(R.id.fs_recyclerView);

			settingsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
			// The adapter gets this fragment's `items` list by reference, not a copy, so both see
			// the same entries.
			settingsList.setAdapter(new SettingsAdapter(getActivity(), items));
		}

		{
			container = contentView.findViewById(R.id.fs_customViewContainer);
		}

		return contentView;
	}

	// ---- Adapter ----

	public class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

		public List<SettingItem> items = null;
		public Context context = null;

		// 按视图类型创建每个视图
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
			SettingsViewHolder            viewHolder;
			LayoutInflater inflater;
			// -1 marks a type with no layout. Such a type produces no holder.
			int layoutId = -1;

			viewHolder = null;

			inflater = LayoutInflater.from(context);

			switch (viewType){
				// Type 0, the base `SettingItem` default, shares the category layout.
				case 0:
				case ViewItemType.CATEGORY: {
					layoutId = R.layout.fragment_settings_item_category;
					break;
				}
				case ViewItemType.ABOUT_INFO: {
					layoutId = R.layout.fragment_settings_item_detail;
					break;
				}
				case ViewItemType.BUTTON:{
					layoutId = R.layout.fragment_settings_item_button;
					break;
				}
				case ViewItemType.CHECKBOX:{
					layoutId = R.layout.fragment_settings_item_checkbox;
					break;
				}
				case ViewItemType.COMBOX:{
					layoutId = R.layout.fragment_settings_item_spinner;
					break;
				}
				case ViewItemType.INPUT:{
					layoutId = R.layout.fragment_settings_item_input_num;
					break;
				}
				case ViewItemType.CUSTOM:{
					layoutId = R.layout.fragment_settings_item_custom;
					break;
				}
			}

			// 未知类型不创建视图
			if (layoutId != -1){
				viewHolder = new SettingsViewHolder(inflater.inflate(layoutId, parent, false), viewType);
			}

			return viewHolder;
		}

		public class SettingsViewHolder extends RecyclerView.ViewHolder
				implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

			// 选项布局
			public View itemView = null;
			// 选项的名字
			public TextView titleView = null;
			// 附加信息
			public TextView summaryView = null;

			// 按钮组件
			public Button actionButton = null;

			// 如果是开关复选框
			public CheckBox checkBox = null;
			// 开关
			public SwitchExt switchView = null;


			/**
			 * Only the child views for the given type are looked up and wired; the rest stay null.
			 * `onBindViewHolder` must therefore touch only the fields its type sets, or it hits a
			 * null.
			 */
			public SettingsViewHolder(View view, int viewType){
				super(view);

				this.itemView = view;

				// 自定义视图拥有完全的所有权
				if (viewType == ViewItemType.CUSTOM){
					// Custom rows skip the title and summary lookups, since their content is
					// supplied whole at bind time.
					return;
				}

				this.titleView = view.findViewById(R.id.fsi_title);
				this.summaryView = view.findViewById(R.id.fsi_summary);

				switch (viewType){
					case ViewItemType.BUTTON:
						this.actionButton = view.findViewById(R.id.fsi_btOpt);
						this.actionButton.setOnClickListener(this);

						// -1 keeps the background from the layout; any other value replaces it for
						// every button row.
						if (buttonColor != -1){
							this.actionButton.setBackgroundColor(buttonColor);
						}
						break;
					case ViewItemType.CHECKBOX:
						this.checkBox = view.findViewById(R.id.fsi_checkBox);
						this.checkBox.setOnCheckedChangeListener(this);
						break;
					case 0:
					case ViewItemType.CATEGORY:
						this.switchView = view.findViewById(R.id.fsi_switchExt);
						this.switchView.setOnCheckedChangeListener(this);
						break;
					case ViewItemType.ABOUT_INFO:
						break;
					case ViewItemType.INPUT:
					case ViewItemType.COMBOX:
						// For input and spinner rows the whole row is the click target.
						view.setOnClickListener(this);
						break;
				}
			}

			@Override
			public void onClick(View view){
				// The adapter position indexes `items`, so it must match the list the adapter was
				// notified about.
				int position = getAdapterPosition();
				SettingItem targetItem = items.get(position);

				if (targetItem.type == ViewItemType.INPUT){
					InputSettingItem                inputItem;
					InputDialog dialog;
					EditText editText;

					inputItem = (InputSettingItem) targetItem;

					dialog = new InputDialog(context, null, null, null);
					editText = dialog.inputView;
					if (editText != null){
						// Restricts the keyboard to numbers with an optional decimal point.
						editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					}
					// The tag lets dialog handlers know which setting the value belongs to.
					dialog.tag = inputItem;

					InputDialog.Validator okValidator = new InputDialog.Validator(){
						@Override
						public boolean validate(InputDialog dialog, EditText inputView, String inputValue){
							return true;
						}
					};
					// Both the OK and cancel validators accept any input.
					dialog.okValidator = okValidator;

					InputConfirmCallback cancelValidator = new InputConfirmCallback();
					dialog.cancelValidator = cancelValidator;

					dialog.show();
				}else if (targetItem.type == ViewItemType.COMBOX){									// 单选列表
					Resources resources = SettingsFragment.this.getResources();
					ListPopup listPopup;
					final int MIN;
					final int MAX;

					MIN = resources.getDimensionPixelSize(R.dimen.listpopupwindow_min_width);
					MAX = resources.getDimensionPixelSize(R.dimen.listpopupwindow_max_width);

					SpinnerSettingItem spinnerSettingItem;

					spinnerSettingItem = (SpinnerSettingItem) targetItem;

					int screenWidth;
					int popupWidth;

					screenWidth = LogUtils.getScreenSize().x;
					// Two thirds of the screen width, clamped to the min and max dimensions, then
					// capped at the screen width. For example, a 1080 px screen gives 720, lowered
					// to the max if that is 600. A 300 px screen with a 400 px minimum is raised
					// to 400, then capped back to 300, because the screen check runs last.
					popupWidth = screenWidth * 2 / 3;

					if (popupWidth < MIN){
						popupWidth = MIN;
					}

					if (popupWidth > MAX){
						popupWidth = MAX;
					}

					if (popupWidth > screenWidth){
						popupWidth = screenWidth;
					}

					listPopup = new ListPopup(SettingsFragment.this.getActivity(), popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT,
							spinnerSettingItem.selectedOption,
							spinnerSettingItem.options,
							spinnerSettingItem.selectedOptionIndex,
							selectedIndex
							);

					// Links the popup to the clicked item, and the selection listener exposes this
					// fragment to it.
					listPopup.target = spinnerSettingItem;
					listPopup.selectionListener = new ListPopup.SelectionListener(){
						@Override
						public SettingsFragment fragment(){
							return SettingsFragment.this;
						}
					};

					String[] options = listPopup.items;
					// The popup opens only when it has options. Before showing, the host window's
					// alpha is set to 0.5.
					if (options != null && options.length != 0){
						// 弹出时将背后的窗口调暗
						Window window = listPopup.activity.getWindow();
						WindowManager.LayoutParams attributes = window.getAttributes();
						attributes.alpha = 0.5F;
						window.setAttributes(attributes);
						listPopup.showAtLocation(listPopup.activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
						listPopup.onShown();
					}else{
						LogUtils.w("ListPopupWindow", "not found options data");
					}
				}else{
					// Any other clicked row type goes through `itemActionListener`; with no
					// listener the click does nothing.
					ItemActionListener actionListener = SettingsFragment.this.itemActionListener;

					if (actionListener != null){
						String key = targetItem.key;
						// The listener must be the result page's `SettingsFragment`, or this cast
						// throws `ClassCastException`.
						app.ocr.result.SettingsFragment settingsPage = (app.ocr.result.SettingsFragment) actionListener;

						// Keys are compared with localized string resources, so an item key must
						// equal the resource text for its dialog to open.
						if (settingsPage.getString(R.string.adjust_focus_distance).equals(key)){
							FocusDistanceDialog focusDialog = new FocusDistanceDialog(settingsPage.cameraManager);
							// The row position goes to the listener so it can update that row once
							// a value is chosen.
							focusDialog.listener = new PositionValueListener(settingsPage, position);
							focusDialog.show(settingsPage.getParentFragmentManager(), null);
						}else if (settingsPage.getString(R.string.active_keys).equals(key)){
							FileBrowserDialog fileDialog = new FileBrowserDialog(settingsPage.getActivity(),
									settingsPage.getString(R.string.active_file_title), FileBrowserDialog.MODE_SINGLE, ".txt");
							fileDialog.m_listener = new PositionClickListener(settingsPage, position);
							fileDialog.show();
						}
					}
				}
			}

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
				int position = getAdapterPosition();
				SettingItem settingItem = items.get(position);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
			// The cast assumes every holder came from `onCreateViewHolder`, which only creates
			// `SettingsViewHolder`.
			SettingsViewHolder            viewHolder = (SettingsViewHolder) holder;
			SettingItem targetItem = SettingsFragment.this.items.get(position);

			switch (targetItem.type){
				case 0:
					viewHolder.titleView.setText(targetItem.title);
					// The listener is removed before reset so that clearing a recycled row's
					// switch does not fire `onCheckedChanged`. It is then put back.
					viewHolder.switchView.setOnCheckedChangeListener(null);
					viewHolder.switchView.setChecked(false);

					// Here `enabled` controls whether the switch is visible, not whether it can be
					// used.
					viewHolder.switchView.setVisibility(targetItem.enabled ? View.VISIBLE : View.GONE);

					viewHolder.switchView.setOnCheckedChangeListener(viewHolder);
					break;
				case ViewItemType.CATEGORY:
					CategorySettingItem categorySettingItem = (CategorySettingItem) targetItem;
					viewHolder.titleView.setText(targetItem.title);
					viewHolder.switchView.setOnCheckedChangeListener(null);
					viewHolder.switchView.setChecked(false);

					viewHolder.switchView.setVisibility(targetItem.enabled ? View.VISIBLE : View.GONE);

					viewHolder.switchView.setOnCheckedChangeListener(viewHolder);
					break;
				case ViewItemType.ABOUT_INFO:
					// An empty or null title or summary hides that view instead of showing blank
					// text.
					if (!TextUtils.isEmpty(targetItem.title)){
						viewHolder.titleView.setText(targetItem.title);
						viewHolder.titleView.setVisibility(View.VISIBLE);
					}else{
						viewHolder.titleView.setVisibility(View.GONE);
					}

					if (!TextUtils.isEmpty(targetItem.summary)){
						viewHolder.summaryView.setText(targetItem.summary);
						viewHolder.summaryView.setVisibility(View.VISIBLE);
					}else{
						viewHolder.summaryView.setVisibility(View.GONE);
					}
					break;
				case ViewItemType.BUTTON:
					viewHolder.titleView.setText(targetItem.title);
					viewHolder.summaryView.setText(targetItem.summary);

					// For button rows, `enabled` applies only to the button.
					viewHolder.actionButton.setEnabled(targetItem.enabled);
					break;
				case ViewItemType.CHECKBOX:
					viewHolder.titleView.setText(targetItem.title);
					viewHolder.summaryView.setText(targetItem.summary);

					// Same detach, reset to unchecked and reattach sequence as the switch rows, so
					// rebinding never fires the listener.
					viewHolder.checkBox.setOnCheckedChangeListener(null);
					viewHolder.checkBox.setChecked(false);
					viewHolder.checkBox.setOnCheckedChangeListener(viewHolder);
					break;
				case ViewItemType.COMBOX:
				case ViewItemType.INPUT:

					viewHolder.titleView.setText(targetItem.title);
					viewHolder.summaryView.setText(targetItem.summary);
					// Disabling the row view covers the whole-row click target for input and
					// spinner items.
					viewHolder.itemView.setEnabled(targetItem.enabled);
					break;

				case ViewItemType.CUSTOM:
					FrameLayout             frameLayout;

					// The custom row's root must be a `FrameLayout`, or the item's view is never
					// added.
					if (viewHolder.itemView instanceof FrameLayout)
					{
						frameLayout = (FrameLayout) viewHolder.itemView;
						// A recycled row may still hold the previous item's view, so it is cleared
						// first.
						frameLayout.removeAllViews();

						CustomSettingItem customSettingItem = (CustomSettingItem) targetItem;
						if (customSettingItem.customView != null) {
							// A view can have only one parent, so it is removed from its old row
							// before being added. Otherwise `addView` throws
							// `IllegalStateException`.
							if (customSettingItem.customView.getParent() != null)
								((ViewGroup) customSettingItem.customView.getParent()).removeView(customSettingItem.customView);
							frameLayout.addView(customSettingItem.customView);
						}
					}
					break;
			}
		}

		public SettingsAdapter(Context context, List<SettingItem> items)
		{
			super();

			this.context = context;
			this.items = items;
		}

		@Override
		public int getItemCount(){
			// Live size of the shared `items` list.
			return items.size();
		}

		@Override
		public int getItemViewType(int position){
			// The item's type code is the view type, which selects the layout in
			// `onCreateViewHolder`.
			return items.get(position).type;
		}

		@Override
		public long getItemId(int position)
		{
			// The ID is just the position, so it changes whenever items move.
			return position;
		}
	}

	/**
	 * Codes start at 1. Type 0 stays the base item's default and is handled like `CATEGORY`.
	 */
	public interface ViewItemType
	{
		int CATEGORY = 1;
		int ABOUT_INFO = 2;
		int BUTTON = 3;
		int CHECKBOX = 4;
		int COMBOX = 5;
		int INPUT = 6;
		int CUSTOM = 7;
	}
}
