/*
 * Settings screen that builds its item list on an IO thread, hands the list to the shown list on
 * the main thread, and reacts to engine switches posted to its handler. loadSettingItems shows a
 * loading indicator and adds items in a fixed order: SDK header, engine spinner, interface
 * spinner, activation button, camera header, focus mode spinner, a focus distance button in fixed
 * focus mode only, resolution spinner, version header and about text. Message 0 carries the engine
 * spinner's position. Its handling refreshes that row's summary and the interface row just below
 * it, and resets the feature flag to the first bit the new engine supports.
 */
package app.ocr.result;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Size;
import android.view.View;
import android.widget.TextView;

import com.lorrevan.ocr_plate_demo.R;

import app.LogUtils;
import app.camera.CameraSettings;
import app.image.SimpleObserver;
import app.ocr.plate.camera.CameraFactory;
import ocr.config.FeatureFlagStore;
import ocr.config.FeatureUtils;
import ocr.core.EngineHolder;
import ocr.core.impl.PlateOcrEngine;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SettingsFragment extends app.ui.settings.SettingsFragment<Activity> implements
		app.ui.settings.SettingsFragment.ItemActionListener, app.ui.settings.SettingsFragment.ItemChangeListener {

	/**
	 * Obtained once when the fragment is constructed; it supplies the focus work mode and the zoom
	 * value shown in the list.
	 */
	public final CameraSettings cameraManager = CameraFactory.getCameraSettings();

	/**
	 * Bound to the looper of the thread that constructs the fragment, so messages posted from the
	 * background engine switch are handled there and not on the worker thread.
	 */
	public Handler handler = new Handler(Looper.myLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// 切换完成
				final int spinnerPos = msg.arg1;
				SettingItem spinnerItem = items.get(spinnerPos);
				PlateOcrEngine sdk = (PlateOcrEngine) EngineHolder.getInstance().engine;
				spinnerItem.summary = sdk.getModelName();
				settingsList.getAdapter().notifyItemRangeChanged(spinnerPos, 1);

				//联动切换接口
				final int spinnerPos2 = spinnerPos + 1;
				// The feature flag is reset to the first feature bit present in the new engine's
				// model type, so the interface summary matches the new engine.
				int featureFlag = FeatureUtils.firstMatchingFeatureBit(sdk.getModelType());
				FeatureFlagStore.setFeatureFlag(featureFlag);
				SettingItem spinnerItem2 = getItem(spinnerPos2);
				spinnerItem2.summary = getString(FeatureUtils.getFeatureNameRes(featureFlag));
				refreshItem(spinnerPos2);
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadSettingItems();
		View v;
		// v is assigned inside the condition, so the title text is set only when both the view and
		// the title view exist.
		if (getView() != null && (v = getView().findViewById(R.id.fb_title)) != null) {
			TextView tv = (TextView) v;
			tv.setText(R.string.app_config);
		}
		// When there is no view, v stays null and the next line throws.
		if (getView() == null) {
			v = null;
		} else {
			v = getView().findViewById(R.id.fb_titleBarZone);
		}
		v.setBackgroundColor(getResources().getColor(R.color.blue_1, null));
	}

	public final void loadSettingItems() {
		// The loading indicator is shown before subscribing; loadItemNoti hides it on completion
		// or on error.
		showLoading();
		ObservableOnSubscribe<Object> loader = new ObservableOnSubscribe<Object>() {
			@Override
			public void subscribe(ObservableEmitter<Object> emitter) {
				if (emitter.isDisposed()) {
					return;
				}
				EngineHolder engineHolder = EngineHolder.getInstance();
				// The list is rebuilt from scratch on each load, so the item positions depend on
				// the order of the adds below. It is built apart and handed to the shown list in
				// onNext, on the main thread.
				final List<SettingItem> items = new ArrayList<>();

				//------------------识别设置-----------
				SettingItem recSettingTitle = new SettingItem();
				// Section headers use type 0 and are disabled, unlike the spinner and button rows.
				recSettingTitle.type = 0;
				recSettingTitle.title = getString(R.string.sdk_setting);
				recSettingTitle.enabled = false;
				items.add(recSettingTitle);
				{
					//当前sdk
					SpinnerSettingItem si = new SpinnerSettingItem();
					si.type = ViewItemType.COMBOX;
					si.title = si.key = getString(R.string.current_sdk);
					PlateOcrEngine engine = (PlateOcrEngine) engineHolder.engine;
					si.summary = engine.getModelName();
					si.selectedOption = getString(R.string.sdk_dialog_title);

					// The array has one slot, so only engine index 0 is offered; each option's
					// value is its engine index.
					String[] names = new String[1];
					for (int i = 0; i < names.length; ++i) {
						PlateOcrEngine sdkx = (PlateOcrEngine) engineHolder.getEngine(i);
						names[i] = sdkx.getModelName();
					}
					int[] values = new int[names.length];
					for (int i = 0; i < names.length; ++i) {
						values[i] = i;
					}
					si.options = names;
					si.selectedOptionIndex = values;
					items.add(si);
				}

				{
					//当前接口
					SpinnerSettingItem si = new SpinnerSettingItem();
					si.type = ViewItemType.COMBOX;
					si.title = si.key = getString(R.string.current_interface_type);
					si.summary = getString(FeatureUtils.getCurrentFeatureNameRes());

					ArrayList<String> nameList = new ArrayList<>();
					ArrayList<Integer> typeList = new ArrayList<>();
					PlateOcrEngine engine = (PlateOcrEngine) engineHolder.engine;
					int flag = engine.getModelType();
					// Keeps each feature whose bit is set in the model type; for example, with
					// features 1, 2 and 4 and a flag of 5, only 1 and 4 become options.
					for (int i = 0; i < FeatureUtils.s_arrFeatures.length; ++i) {
						if ((FeatureUtils.s_arrFeatures[i] & flag) > 0) {
							nameList.add(getString(FeatureUtils.s_arrFeatureNames[i]));
							typeList.add(FeatureUtils.s_arrFeatures[i]);
						}
					}
					String[] names = new String[nameList.size()];
					nameList.toArray(names);

					int[] indices = new int[typeList.size()];
					for (int i = 0; i < typeList.size(); ++i) {
						// The option values are the feature bits themselves, not positions in the
						// list.
						indices[i] = typeList.get(i);
					}
					si.selectedOption = getString(R.string.feature_dialog_title);
					si.options = names;
					si.selectedOptionIndex = indices;
					items.add(si);
				}

				{
					//激活码
					SettingItem si = new SettingItem();
					si.type = ViewItemType.BUTTON;
					si.title = si.key = getString(R.string.active_keys);
					SharedPreferences prefs = FeatureFlagStore.prefs;
					String codeFile = "";
					if (prefs != null) {
						codeFile = prefs.getString("key_active_code_file", "");
					}
					// With no stored activation file name, the summary is left unset.
					if (!TextUtils.isEmpty(codeFile)) {
						si.summary = codeFile;
					}
					si.enabled = true;
					items.add(si);
				}

				{
					//相机设置
					SettingItem si = new SettingItem();
					si.type = 0;
					si.title = getString(R.string.camera_setting);
					si.enabled = false;
					items.add(si);

					String[] names = new String[]{getString(R.string.auto_focus),
							getString(R.string.fixed_focus)};
					int[] indices = new int[]{0, 1};

					// Work mode 0 is shown as auto focus and any other value as fixed focus; the
					// distance button appears only for mode 1.
					int workMode = cameraManager.getCameraWorkMode();

					SpinnerSettingItem ssi = new SpinnerSettingItem();
					ssi.type = ViewItemType.COMBOX;
					ssi.title = ssi.key = getString(R.string.focus_mode);
					ssi.summary = workMode == 0 ? names[0] : names[1];
					ssi.selectedOption = getString(R.string.focus_mode_dialog_title);
					ssi.options = names;
					ssi.selectedOptionIndex = indices;
					items.add(ssi);

					// This row is added only in fixed focus mode, so the rows after it move down
					// by one position.
					if (workMode == 1) {
						SettingItem si2 = new SettingItem();
						si2.type = ViewItemType.BUTTON;
						si2.title = si2.key = getString(R.string.adjust_focus_distance);
						si2.summary = String.valueOf(cameraManager.getZoom());
						items.add(si2);
					}

					// Lists the output sizes of the configured camera for the YUV_420_888 format.
					List<Size> sizeList = LogUtils.getOutputSizes(CameraFactory.getCameraSettings().getSettingCameraId(),
							ImageFormat.YUV_420_888);
					Comparator<Size> sizeComparator = new Comparator<Size>() {
						@Override
						public int compare(Size a, Size b) {
							// A key whose width is -1 always compares as smaller, so each new size
							// lands after the auto entry; the other sizes sort by area, largest
							// first, so 1920x1080 comes before 1280x720.
							return b.getWidth() == -1 ? 1 : (b.getWidth() * b.getHeight() - a.getWidth() * a.getHeight());
						}
					};
					TreeMap<Size, Integer> tm = new TreeMap<>(sizeComparator);
					// The auto entry's value of -1 matches the default stored resolution, so a
					// missing preference selects it.
					tm.put(new Size(-1, -1), -1); //第一个选项是自动调整
					for (int i = 0; i < sizeList.size(); ++i) {
						Size size = sizeList.get(i);
						boolean exist = false;
						for (Map.Entry<Size, Integer> entry : tm.entrySet()) {
							if (size.equals(entry.getKey())) {
								exist = true;
								break;
							}
						}
						if (!exist) {
							// The value is the size's index in sizeList, which is the value stored
							// for the chosen option.
							tm.put(size, i);
						}
					}

					SpinnerSettingItem si3 = new SpinnerSettingItem();
					si3.type = ViewItemType.COMBOX;
					si3.title = si3.key = getString(R.string.current_resolution);
					String[] options = new String[tm.size()];
					int[] size_indices = new int[options.length];
					SharedPreferences prefs = FeatureFlagStore.prefs;
					int selectIndex;
					if (prefs != null) {
						selectIndex = prefs.getInt("key_resolution", -1);
					} else {
						selectIndex = -1;
					}
					// A stored index past the end is clamped to the last size, so 7 with five
					// sizes becomes 4; with no sizes it becomes -1, which selects auto.
					if (selectIndex >= sizeList.size()) {
						selectIndex = sizeList.size() - 1;
					}
					int j = 0;
					for (Map.Entry<Size, Integer> me : tm.entrySet()) {
						Size size = me.getKey();
						int idx = me.getValue();
						size_indices[j] = idx;
						options[j] = idx == -1 ? getString(R.string.auto_size) : size.toString();
						// If no entry carries the selected index, for example a duplicate size
						// that was skipped, the summary stays unset.
						if (idx == selectIndex) {
							si3.summary = options[j];
						}
						++j;
					}
					si3.selectedOption = getString(R.string.resolution_dialog_title);
					si3.options = options;
					si3.selectedOptionIndex = size_indices;
					items.add(si3);
				}

				{
					//version info
					SettingItem si = new SettingItem();
					si.type = 0;
					si.title = getString(R.string.version_info);
					si.enabled = false;
					items.add(si);

					SettingItem si2 = new SettingItem();
					si2.type = ViewItemType.ABOUT_INFO;
					StringBuilder sb = new StringBuilder();
					//apk版本号
					sb.append(String.format(getString(R.string.apk_version), "V1.0.1 202204191"));
					sb.append("\n");
					//库版本号
					sb.append(String.format(getString(R.string.idatalib_version), "V1.3.202204150"));
					sb.append("\n");

					// The single pass appends one SDK line and no newline after it.
					for (int i = 0; i < 1; ++i) {
						sb.append(String.format(getString(R.string.sdk_version),
								PlateOcrEngine.predictor != null ? "Raccoon 100-Plate (V1.0)" : null));
						if (i < 0) {
							sb.append("\n");
						}
					}
					si2.title = sb.toString();
					items.add(si2);
				}

				// Nothing is emitted once the subscriber has disposed, so a closed screen gets no
				// list.
				if (!emitter.isDisposed()) {
					emitter.onNext(items);
					emitter.onComplete();
				}
			}
		};

		Observable<Object> observable = Observable.create(loader);
		SimpleObserver loadItemNoti = new SimpleObserver() {
			@Override
			public void onComplete() {
				// The adapter is notified only here, after onNext has replaced the contents of the
				// shown list.
				removeListener(this);
				dismissLoading();
				settingsList.getAdapter().notifyDataSetChanged();
			}

			@Override
			public void onError(Throwable t) {
				t.printStackTrace();
				removeListener(this);
				dismissLoading();
			}

			@Override
			public void onSubscribe(Disposable d) {
				disposable = d;
				addListener(this);
			}

			@Override
			public void onNext(Object o) {
				// Runs on the main thread because of observeOn, so the shown list is replaced only
				// there and never from the IO thread.
				items.clear();
				items.addAll((List<SettingItem>) o);
			}
		};
		// subscribeOn moves the loader, with its camera and engine queries, to the IO scheduler;
		// observeOn delivers the results and callbacks on the main thread.
		observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(loadItemNoti);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		itemActionListener = this;
		itemChangeListener = this;
		// The same blue color is assigned to both selectedIndex and buttonColor.
		selectedIndex = buttonColor = getResources().getColor(R.color.blue_1, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops pending switch messages so the handler does not touch the list or the adapter
		// after the fragment is destroyed.
		handler.removeMessages(0);
	}

}
