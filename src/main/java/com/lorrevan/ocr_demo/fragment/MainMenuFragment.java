/*
 * Main menu screen: it builds the menu view, asks for the runtime permissions and, once they are
 * granted, activates the plate OCR engine on an IO thread. Activation reads the stored engine
 * index and the optional activation properties, initialises the engine's predictor and publishes
 * the engine in EngineHolder. The result reaches the UI through uiHandler message 0, which chooses
 * between the two function zones. Clicks open a FunctionFragment, open the settings, retry
 * activation or exit. onDestroy releases the predictor of the published engine.
 */
package com.lorrevan.ocr_demo.fragment;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ScaleXSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.lorrevan.ocr_demo.MainActivity;
import com.lorrevan.ocr_plate_demo.R;

import app.logging.AppLog;
import app.image.SimpleObserver;
import app.ui.settings.BaseFragment;
import app.ocr.plate.camera.CameraFactory;
import ocr.config.FeatureFlagStore;
import ocr.config.FeatureUtils;
import ocr.core.EngineHolder;
import ocr.core.Sdk;
import ocr.core.impl.PlateOcrEngine;
import app.ocr.result.CameraIndicatorSpan;
import app.ocr.result.FunctionFragment;
import app.ocr.result.SettingsFragment;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Properties;

public class MainMenuFragment extends BaseFragment<MainActivity> implements View.OnClickListener {

    /**
     * Requested together from onCreate and from the re-enter button; onPermissionResult finishes
     * the activity when the result is not ok.
     */
    public final String[] permissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.WAKE_LOCK
    };

    /**
     * Engine index used whenever no activation file exists or the stored index is 1 or more.
     */
    public static final int INITIAL_DEMO_IDX = 0;

    /**
     * Bound to the looper of the thread that constructs the fragment, so messages sent from the
     * IO-thread activation run showFuncZone on that thread. Message 0 carries a Boolean: true from
     * onComplete, false from the failure path.
     */
    public Handler uiHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Unboxes obj, so a message 0 whose obj is not a Boolean would throw
            // ClassCastException.
            if (msg.what == 0) {
                showFuncZone(((boolean) msg.obj));
            }
        }
    };

    /**
     * true shows funcZone0 and hides funcZone1, false does the reverse. The views are looked up on
     * the activity, and nothing changes if the activity or either view is missing.
     */
    private void showFuncZone(final boolean show) {
        final LinearLayout funcZone0 = activity == null ? null : activity.findViewById(R.id.funcZone0);
        final FrameLayout funcZone1 = activity == null ? null : activity.findViewById(R.id.funcZone1);

        if (funcZone0 != null && funcZone1 != null) {
            funcZone0.setVisibility(show ? View.VISIBLE : View.GONE);
            funcZone1.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public View createContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Hides the shared title bar if the container holds one, so the menu fills the screen.
        View fbTitleBarZone = container == null ? null : container.findViewById(R.id.fb_titleBarZone);
        if (fbTitleBarZone != null) {
            fbTitleBarZone.setVisibility(View.GONE);
        }

        final View view = inflater.inflate(R.layout.fragment_mainmenu, container, false);
        final TextView logoLabel = view.findViewById(R.id.logoLabel);

        final SpannableString spannableStrLogo = new SpannableString(getString(R.string.app_name));
        // Stretches every character of the logo to 1.5 times its width.
        spannableStrLogo.setSpan(new ScaleXSpan(1.5f), 0, spannableStrLogo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        logoLabel.setText(spannableStrLogo);

        final TextView btStartRecognizeView = view.findViewById(R.id.btStartRecognize);
        final SpannableString title = new SpannableString(getString(R.string.start_recognize));
        // The span covers characters 0 to 4, so start_recognize must be at least four characters
        // long or setSpan throws IndexOutOfBoundsException.
        title.setSpan(new CameraIndicatorSpan(this, 2), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btStartRecognizeView.setText(title);
        // Every button goes to onClick, which dispatches by view id; btMoreOpt and versionInfo
        // have no branch there, so taps on them do nothing.
        btStartRecognizeView.setOnClickListener(this);

        final TextView btTakePictureView = view.findViewById(R.id.btTakePicture);
        btTakePictureView.setOnClickListener(this);

        final TextView btMoreOptView = view.findViewById(R.id.btMoreOpt);
        btMoreOptView.setOnClickListener(this);

        final TextView btAppConfigView = view.findViewById(R.id.btAppConfig);
        btAppConfigView.setOnClickListener(this);

        final TextView btReenterView = view.findViewById(R.id.btReenter);
        btReenterView.setOnClickListener(this);

        final TextView btExitView = view.findViewById(R.id.btExit);
        btExitView.setOnClickListener(this);

        TextView versionInfoView = view.findViewById(R.id.versionInfo);
        versionInfoView.setText(String.format(getString(R.string.app_version), "V1.0.1 202204191"));
        versionInfoView.setOnClickListener(this);

        return view;
    }

    /**
     * module is 1 for live recognition and 3 for taking a picture (see onClick); each call creates
     * a new camera manager. With no activity the fragment is built but never shown.
     */
    public final void openFunction(final int module) {
        final FunctionFragment fragment = new FunctionFragment();
        fragment.module = module;
        fragment.cameraManager = CameraFactory.create();
        if (activity != null) {
            activity.showFragment(fragment, true);
        }
    }

    /**
     * Shows the loading indicator until the observer gets onComplete or onError; the engine work
     * runs in sdkActivator on an IO thread and the observer callbacks run on the main thread.
     */
    public final void activateSdk() {
        showLoading();

        final SimpleObserver<Object> observer = new SimpleObserver<Object>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Registers the observer with the fragment's listeners; both terminal callbacks
                // remove it again, so finished observers are not kept.
                disposable = d;
                MainMenuFragment.this.addListener(this);
            }

            @Override
            public void onNext(Object wrapper) {
                // Do nothing
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                MainMenuFragment.this.removeListener(this);
                MainMenuFragment.this.dismissLoading();
            }

            @Override
            public void onComplete() {
                MainMenuFragment.this.removeListener(this);
                MainMenuFragment.this.dismissLoading();
                // Only success shows funcZone0; the failure path has already sent false before it
                // calls onError.
                uiHandler.sendMessage(uiHandler.obtainMessage(0, true));
            }
        };

        final ObservableOnSubscribe<Object> sdkActivator = new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) {
                // Skips all engine work if the subscription was disposed before the IO thread
                // began.
                if (emitter.isDisposed()) {
                    return;
                }

                final EngineHolder engineHolder = EngineHolder.getInstance();

                SharedPreferences prefs = FeatureFlagStore.prefs;
                // Stored index, 0 when the preferences are null or the key is absent.
                int initialIdx = prefs != null ? prefs.getInt("key_cur_sdk_idx", 0) : 0;
                Properties props = FeatureUtils.loadActiveCodeProperties();
                // Without activation properties an empty Properties is used, so both key lookups
                // below return null, and the index and feature flag are reset to engine 0 and its
                // model type.
                if (props == null) {
                    AppLog.log("MainMenuFragment", "activate file is not found, and start to activate idata ocr.");

                    props = new Properties();
                    initialIdx = INITIAL_DEMO_IDX;
                    FeatureFlagStore.setSdkIndex(INITIAL_DEMO_IDX);

                    // set feature flag
                    PlateOcrEngine engine = (PlateOcrEngine) EngineHolder.getInstance().getEngine(INITIAL_DEMO_IDX);
                    FeatureFlagStore.setFeatureFlag(FeatureUtils.firstMatchingFeatureBit(engine.getModelType()));
                }

                PlateOcrEngine engine;
                // Any stored index of 1 or more is reset to 0 and the feature flag is recomputed;
                // for example, a stored 2 ends up using engine 0 with keys "key00" and "key01".
                if (initialIdx >= 1) {
                    AppLog.log("MainMenuFragment", "adjusted invalid sdk idx to 0");
                    FeatureFlagStore.setSdkIndex(INITIAL_DEMO_IDX);
                    engine = (PlateOcrEngine) engineHolder.getEngine(INITIAL_DEMO_IDX);
                    FeatureFlagStore.setFeatureFlag(FeatureUtils.firstMatchingFeatureBit(engine.getModelType()));
                    initialIdx = INITIAL_DEMO_IDX;
                } else {
                    engine = (PlateOcrEngine) engineHolder.getEngine(initialIdx);
                }

                // Keys are "key", then the index, then the slot digit: index 0 gives "key00" and
                // "key01".
                String fieldKey0 = "key" + initialIdx + "0", fieldKey1 = "key" + initialIdx + "1";
                String path0 = props.getProperty(fieldKey0), path1 = props.getProperty(fieldKey1);
                boolean res;

                // With both paths empty, the engine's default initPredictor supplies res;
                // otherwise path0 alone goes to initPredictorPath, and path0 with path1 goes to
                // initPredictorPaths.
                if (TextUtils.isEmpty(path0) && TextUtils.isEmpty(path1)) {
                    res = engine.initPredictor();
                } else {
                    res = false;
                    if (TextUtils.isEmpty(path1)) {
                        engine.initPredictorPath(path0);
                    } else {
                        engine.initPredictorPaths(path0, path1);
                    }
                }

                if (!res) {
                    // switch to default sdk
                    if (initialIdx > INITIAL_DEMO_IDX) {
                        AppLog.log("MainMenuFragment", "switch the first sdk because fails to init sdk " + initialIdx);
                        FeatureFlagStore.setSdkIndex(INITIAL_DEMO_IDX);
                        engine = (PlateOcrEngine) EngineHolder.getInstance().getEngine(INITIAL_DEMO_IDX);

                        FeatureFlagStore.setFeatureFlag(FeatureUtils.firstMatchingFeatureBit(engine.getModelType()));

                        if (TextUtils.isEmpty(path0) && TextUtils.isEmpty(path1)) {
                            res = engine.initPredictor();
                        } else {
                            if (TextUtils.isEmpty(path1)) {
                                engine.initPredictorPath(path0);
                            } else {
                                engine.initPredictorPaths(path0, path1);
                            }
                        }
                        initialIdx = INITIAL_DEMO_IDX;
                    }

                    // On failure it shows the error toast, logs, posts false to show funcZone1,
                    // then signals onError, whose observer dismisses the loading indicator.
                    if (!res) {
                        showToastRes(R.string.error_activate);
                        AppLog.log("MainMenuFragment", "fails to init sdk " + initialIdx);
                        uiHandler.sendMessage(uiHandler.obtainMessage(0, false));
                        if (!emitter.isDisposed()) {
                            emitter.onError(new Throwable("fails to init sdk " + initialIdx));
                        }
                        return;
                    }
                }

                // Publishes the engine as current; onDestroy reads it back to release the
                // predictor.
                EngineHolder.getInstance().engine = engine;

                if (!emitter.isDisposed()) {
                    emitter.onComplete();
                }
            }
        };

        // subscribeOn runs the activation on the IO pool, and observeOn delivers the observer's
        // loading and listener changes on the main thread.
        Observable.create(sdkActivator)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If requestPermissions returns true, activation starts at once; otherwise it waits for
        // onPermissionResult.
        if (requestPermissions(permissions)) {
            activateSdk();
        }
    }


    @Override
    public void onClick(View v) {
        final int id = v.getId();

        if (id == R.id.btStartRecognize) {
            openFunction(1);
        } else if (id == R.id.btTakePicture) {
            openFunction(3);
        } else if (id == R.id.btAppConfig) {
            SettingsFragment settingsFragment = new SettingsFragment();
            if (activity != null) {
                activity.showFragment(settingsFragment, true);
            }
        } else if (id == R.id.btReenter) {
            // Repeats the permission check and activation, so the user can retry after a failed
            // activation.
            if (requestPermissions(permissions)) {
                activateSdk();
            }
        } else if (id == R.id.btExit) {
            if (activity != null) {
                activity.finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the predictor of the engine published by activateSdk, and skips this while that
        // engine is null; the cast expects a PlateOcrEngine.
        final Sdk sdk = EngineHolder.getInstance().engine;
        if (sdk != null) {
            ((PlateOcrEngine) sdk).releasePredictor();
        }
    }

    @Override
    public void onPermissionResult(int requestCode, boolean isOk) {
        super.onPermissionResult(requestCode, isOk);
        // A failed result closes the activity; a successful one starts activation.
        if (!isOk) {
            if (activity != null) {
                activity.finish();
            }
        } else {
            activateSdk();
        }
    }
}
