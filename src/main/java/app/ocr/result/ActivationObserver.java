/*
 * Switches the OCR engine to the one at a chosen position when run as an RxJava source, using an
 * activation properties file. It compares the position with the stored engine index, loads the
 * properties, and initialises the target engine either with its own predictor or with paths read
 * from the file. Only on success does it release the old predictor, store the index, swap
 * EngineHolder's engine and post message 0 to the fragment's handler so the list text is updated
 * there. Failures show a toast, and completion is signalled at the end unless the emitter was
 * disposed.
 */
package app.ocr.result;

import android.content.SharedPreferences;
import android.os.Message;
import android.text.TextUtils;

import com.lorrevan.ocr_plate_demo.R;

import java.util.Properties;

import app.ui.settings.SettingsFragment.SpinnerSettingItem;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import ocr.config.FeatureFlagStore;
import ocr.config.FeatureUtils;
import ocr.core.EngineHolder;
import ocr.core.Sdk;
import ocr.core.impl.PlateOcrEngine;

public class ActivationObserver implements ObservableOnSubscribe<Object> {
	public final SettingsFragment fragment;
	public final int position;
	public final SpinnerSettingItem item;

	public ActivationObserver(SettingsFragment fragment, int position, SpinnerSettingItem item) {
		this.fragment = fragment;
		this.position = position;
		this.item = item;
	}

	@Override
	public void subscribe(ObservableEmitter<Object> emitter) {
		if (emitter.isDisposed()) {
			return;
		}
		SharedPreferences prefs = FeatureFlagStore.prefs;
		int curIdx = prefs != null ? prefs.getInt("key_cur_sdk_idx", 0) : 0;
		// Choosing the engine that is already current skips all work and only completes.
		if (curIdx != position) {
			Properties prop = FeatureUtils.loadActiveCodeProperties();
			if (prop != null) {
				if (prop.size() > 0) {
					EngineHolder engineHolder = EngineHolder.getInstance();
					Sdk engine = engineHolder.getEngine(position);

					boolean uninitialized = true;

					// The keys are built by string concatenation, so position 1 gives "key10" and
					// "key11".
					String k1 = "key" + position + 0;
					String k2 = "key" + position + 1;
					String k1Val = prop.getProperty(k1);
					String k2Val = prop.getProperty(k2);
					// uninitialized becomes false only on this branch, when initPredictor
					// succeeds; the path-based branches leave it true and end in the failure
					// toast.
					if (TextUtils.isEmpty(k1Val) && TextUtils.isEmpty(k2Val)) {
						uninitialized = !((PlateOcrEngine) engine).initPredictor();
					} else {
						// 使用激活文件中的路径初始化后仍视为未激活
						if (TextUtils.isEmpty(k2Val)) {
							((PlateOcrEngine) engine).initPredictorPath(k1Val);
						} else {
							((PlateOcrEngine) engine).initPredictorPaths(k1Val, k2Val);
						}
					}

					if (!uninitialized) {
						((PlateOcrEngine) engineHolder.engine).releasePredictor();
						FeatureFlagStore.setSdkIndex(position);
						engineHolder.engine = engine;

						//通知更新文字
						int spinnerPos = fragment.items.indexOf(item);
						// arg1 carries the spinner's index in the fragment's item list; the
						// handler reads it back to refresh that row and the row after it.
						Message msg = fragment.handler.obtainMessage(0, spinnerPos, 0);
						fragment.handler.sendMessage(msg);
					} else {
						fragment.showToastRes(R.string.fail_to_active);
					}
				} else {
					fragment.showToastRes(R.string.invalid_active_file);
				}
			} else {
				fragment.showToastRes(R.string.not_found_active_file);
			}
		}
		if (!emitter.isDisposed()) {
			emitter.onComplete();
		}
	}
}
