/*
 * Dialog fragment for choosing a fixed focus distance with a seek bar over an embedded camera
 * preview. onCreate snapshots the work mode, zoom, save-zone size and flag into fields, then
 * overrides them in the shared settings. Moving the seek bar stores a new distance under key_zoom
 * and restarts the preview. onDismiss restores the snapshot and removes the preview fragment, and
 * cancelling also writes the zoom snapshot back under key_zoom. The OK button refreshes one list
 * item's summary through the listener.
 */
package app.camera.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.camera.CameraSettings;

import com.lorrevan.idatalib.camera2.Camera2Fragment;
import com.lorrevan.ocr_plate_demo.R;

import app.LogUtils;

import app.ocr.result.PositionValueListener;

public final class FocusDistanceDialog extends DialogFragment
  implements View.OnClickListener {

  /**
   * Has no methods; onClick casts it to PositionValueListener, so any listener set here must be of
   * that type.
   */
  public interface Listener {
  }

  /**
   * Snapshots of settings taken in onCreate and written back in onDismiss.
   */
  public int workMode = 1;

  /**
   * Value read from key_zoom in onCreate; it positions the seek bar and is written back when the
   * dialog is cancelled.
   */
  public float zoom = 0;

  public float previewZoneWidth = 1;

  public float previewZoneHeight = 1;

  /**
   * onCreate replaces this with the stored value, using a default of 1 rather than this initial 0.
   */
  public int flagFunc = 0;

  /**
   * Stays null after the no-argument constructor until onCreate creates default settings.
   */
  public CameraSettings settings = null;

  /**
   * Preview fragment declared in the dialog layout; it is looked up in onCreateView and removed in
   * onDismiss.
   */
  public Camera2Fragment cameraFragment = null;

  public Listener listener = null;

  /**
   * These settings are shared with the preview fragment and overridden while the dialog is shown.
   */
  public FocusDistanceDialog(CameraSettings settings) {
    this.settings = settings;
  }

  /** Used by the framework when it recreates the dialog; onCreate then takes default settings. */
  public FocusDistanceDialog() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
    View contentView = inflater.inflate(R.layout.dialog_focus_distance, null);
    SeekBar seekBar = contentView
      .findViewById(R.id.dfd_seekbar);
    // Progress from 0 to 100 is a percentage of the lens minimum focus distance.
    seekBar.setMax(100);
    seekBar.setOnSeekBarChangeListener(seekBarListener);

    Button btOk = contentView.findViewById(R.id.dfd_btOk);
    btOk.setOnClickListener(this);
    final Button btCancel = contentView.findViewById(R.id.dfd_btCancle);
    btCancel.setOnClickListener(this);
    TextView tvTitle = contentView
      .findViewById(R.id.dfd_titleBar);
    tvTitle.setText(R.string.set_fixed_focus_distance);
    final Context context = getContext();
    // Without a context the sizing step is skipped, and the layout's own sizes are kept.
    if (context == null) {
      // do nothing
    } else {
      // dialog width: 4/5 of the screen width, at most the configured max width
      final Point screenSize = LogUtils.getScreenSize();
      final int maxWidth = context.getResources().getDimensionPixelSize(
        R.dimen.focus_distance_dialog_max_width);
      // For example, a 1080-pixel-wide screen gives 864, which is then cut to the max width if
      // that is smaller.
      int w = (screenSize.x * 4) / 5;
      if (w > maxWidth) {
        w = maxWidth;
      }
      ViewGroup.LayoutParams params = contentView.getLayoutParams();
      if (params != null) {
        params.width = w;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      } else {
        params = new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
      }
      contentView.setLayoutParams(params);
      View previewZone = contentView
        .findViewById(R.id.dfd_previewZone);
      params = previewZone.getLayoutParams();
      final int innerWidth = w - contentView.getPaddingLeft() - contentView.getPaddingRight();
      if (params != null) {
        params.width = innerWidth;
        // Keeps the preview area at 3:2: an inner width of 600 gives a height of 400.
        params.height = (2 * innerWidth) / 3;
      }
      previewZone.setLayoutParams(params);
    }

    // The preview fragment must be declared in the layout under this id; it is then given the
    // dialog's settings.
    this.cameraFragment = (Camera2Fragment) getChildFragmentManager()
      .findFragmentById(R.id.dfd_previewZone);
    if (this.cameraFragment != null) {
      this.cameraFragment.paramSetting = this.settings;
    } else {
      LogUtils.w("FocusDistanceSettingDialog",
        "camera2ParamSettings is not set to camera2Fragment!");
    }
    return contentView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // attach the content view to the dialog
    super.onActivityCreated(savedInstanceState);
    // dialog view resume
    if (getView() != null) {
      SeekBar seekBar = getView()
        .findViewById(R.id.dfd_seekbar);
      // Stays 0 when characteristics cannot be read, and the progress is then left as it is.
      float minFocusDistance = 0;
      // Reads the minimum focus distance of the camera whose id is stored in settings.
      CameraManager cameraManager = (CameraManager) getActivity()
        .getSystemService(Context.CAMERA_SERVICE);
      try {
        minFocusDistance = cameraManager.getCameraCharacteristics(this.settings.getOpenCameraId()).get(
          CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Maps the stored distance back to a percentage, the inverse of the seek bar listener: zoom
      // 5 with minimum 10 gives progress 50. When the progress changes, setProgress also fires the
      // listener, which stores the value and restarts the preview.
      if (minFocusDistance > 0) seekBar.setProgress((int) (((this.zoom) * 100f) / minFocusDistance));
    }
  }

  /**
   * The framework calls this when the dialog is cancelled, by the Cancel button or the back key.
   * It writes the onCreate snapshot back, so key_zoom in these settings ends at its value from
   * before the dialog opened.
   */
  public void onCancel(DialogInterface dialog) {
    SharedPreferences.Editor editor = this.settings.prefs.edit();
    editor.putFloat("key_zoom", this.zoom);
    editor.commit();
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    Dialog ad = getDialog();
    if (id == R.id.dfd_btOk) {
      if (this.listener != null) {
        // 刷新资源值！
        PositionValueListener positionListener =
          (PositionValueListener) this.listener;
        // Sets that item's summary to the camera manager's current zoom and redraws its row before
        // the dialog closes.
        positionListener.fragment.getItem(positionListener.position)
          .summary = String.valueOf(positionListener.fragment.cameraManager
            .getZoom());
        positionListener.fragment.refreshItem(
          positionListener.position);
      }
      if (ad != null) {
        ad.dismiss();
      }
    } else {
      if (id == R.id.dfd_btCancle) {
        if (ad != null) {
          // Unlike dismiss, cancel also triggers onCancel before onDismiss.
          ad.cancel();
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // After the no-argument constructor, the defaults from CameraSettings() are used.
    if (this.settings == null) {
      LogUtils.w("FocusDistanceSettingDialog",
        "param setting was not found and create default param setting");
      this.settings = new CameraSettings();
    }
    // save current setting info!
    this.workMode = this.settings.getCameraWorkMode();
    this.settings.setCameraWorkMode(1);
    this.zoom = this.settings.getZoom();
    this.previewZoneWidth = this.settings.getPreviewSaveZoneWidth();
    this.previewZoneHeight = this.settings.getPreviewSaveZoneHeight();
    this.flagFunc = this.settings.prefs.getInt("key_flag_func", 1);
    // A full-size save zone and flag 1 apply only while the dialog is open.
    this.settings.setPreviewSaveZoneWidth(1);
    this.settings.setPreviewSaveZoneHeight(1);
    this.settings.setFlagFunc(1);
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // Restores the values overridden in onCreate whether the dialog was confirmed or cancelled.
    this.settings.setCameraWorkMode(this.workMode);
    this.settings.setPreviewSaveZoneWidth(this.previewZoneWidth);
    this.settings.setPreviewSaveZoneHeight(this.previewZoneHeight);
    this.settings.setFlagFunc(this.flagFunc);
    // Only a fragment that is still added has a parent manager, and a destroyed manager is not
    // given the transaction.
    FragmentManager fragmentManager = this.cameraFragment == null || !this.cameraFragment.isAdded() ? null
      : this.cameraFragment.getParentFragmentManager();
    if (fragmentManager != null && !fragmentManager.isDestroyed()) {
      // remove the preview fragment and execute the transaction immediately
      fragmentManager.beginTransaction().remove(this.cameraFragment).commitNowAllowingStateLoss();
    }
  }

  /**
   * Converts progress into a focus distance, stores it in the camera helper's settings and
   * restarts the preview with it.
   */
  public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if (cameraFragment != null) {
        if (cameraFragment.cameraHelper != null) {
          try {
            final float minFocusDistance = cameraFragment.cameraHelper.cameraManager
              .getCameraCharacteristics(cameraFragment.cameraHelper.settings.getOpenCameraId())
              .get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            // Example: a minimum of 10 at progress 25 gives 2.5.
            final float focusDistance = minFocusDistance * progress / 100;
            SharedPreferences.Editor editor = cameraFragment.cameraHelper.settings.prefs.edit();
            editor.putFloat("key_zoom", focusDistance);
            editor.commit();
            // Runs after the commit, so the new distance is already stored when the preview starts
            // again.
            cameraFragment.cameraHelper.restartPreview();
          } catch (CameraAccessException cex) {
            cex.printStackTrace();
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          // Without a camera helper, no distance is stored and the preview is not restarted.
          cameraFragment.paramSetting.getZoom();
        }
      }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
  };

}
