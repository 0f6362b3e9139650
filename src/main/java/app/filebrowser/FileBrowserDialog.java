/*
 * Shows a dialog for browsing the external-storage tree. Depending on the mode passed in, it picks
 * a folder, one file, several files or a save target, or only views. The constructor sizes the
 * window, wires the buttons and the list adapter, resolves the root directory and starts
 * loadFiles. loadFiles lists root plus m_path on an io thread under m_flistLock, fills m_files and
 * refreshes the adapter on the main thread; onStop disposes any load still running. The back
 * button trims m_path and reloads, while OK runs confirmSelection, which builds absolute paths
 * from the root, m_path and an entry name and hands the first one to the listener and shared
 * preferences.
 */
package app.filebrowser;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrevan.ocr_plate_demo.R;

import app.LogUtils;
import ocr.config.FeatureFlagStore;
import app.ocr.result.PositionClickListener;
import common.files.FileEntry;
import app.image.SimpleObserver;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serves as its own click, item-click and check listener. Its fields are public, and
 * QuickLocationWatcher reads them from outside the class.
 */
public class FileBrowserDialog extends Dialog implements View.OnClickListener, FileListAdapter.ItemClickListener, FileListAdapter.CheckListener {
    /**
     * One of the MODE_* constants; the default 1 is MODE_SINGLE and is overwritten by the
     * constructor.
     */
    public int m_mode = 1;
    /**
     * Semicolon-separated suffixes such as ".jpg;.png". The loader replaces this with its
     * lower-cased form the first time it filters a file.
     */
    public String m_fileFilter = null;
    /**
     * Null when no external storage directory is found; the dialog is then cancelled.
     */
    public final String m_rootPath; // the root is the File.getAbsolutePath()
    public ImageView m_btBack = null;
    public TextView m_indicator = null;
    public EditText m_etQuickLocation = null;
    /**
     * Path relative to m_rootPath. It is empty at the root and otherwise starts with a separator,
     * e.g. "/DCIM/Camera", so m_rootPath + m_path is the directory being listed.
     */
    public StringBuffer m_path = new StringBuffer("");
    public RecyclerView m_fileList = null;
    /**
     * Written by the loader on an io thread and read on the main thread; copy-on-write lets the
     * adapter iterate while entries are added.
     */
    public CopyOnWriteArrayList<FileEntry> m_files = new CopyOnWriteArrayList<>();
    public FileListAdapter m_adapter = null;
    /**
     * Load subscriptions still in flight, kept so onStop can dispose them.
     */
    public CopyOnWriteArrayList<SimpleObserver> m_observers = new CopyOnWriteArrayList<>();
    /**
     * Absolute paths of chosen files. In multi mode the loader marks entries whose path appears
     * here, and confirmSelection returns the whole list.
     */
    public CopyOnWriteArrayList<String> m_selectedFiles = new CopyOnWriteArrayList<>();
    /**
     * Index order matches the spinner positions that confirmSelection uses to pick the suffix.
     */
    public String[] m_fileSuffix = null; // use these as spinner items
    public EditText m_etFileName = null;
    public Spinner m_spFileSuffix = null;
    /**
     * Serialises loader runs so that one load's clear cannot interleave with another load's adds
     * on m_files.
     */
    public ReentrantLock m_flistLock = new ReentrantLock();
    public ResultListener m_listener = null;
    public DialogInterface.OnCancelListener m_onCancelListener = new DialogInterface.OnCancelListener(){
        @Override
        public void onCancel(DialogInterface dialog) {
            // nothing to do on cancel
        }
    };

    public FileBrowserDialog(Context context, String title, int mode, String fileFilter) {
        super(context);
        // ADJUST_PAN makes the soft keyboard pan the window instead of resizing it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.dialog_file_manager);
        final Window window = getWindow();
        if (null != window) {
            final Context ctx = getContext();
            if (null != ctx) {
                final Point windowPoint = LogUtils.getScreenSize();
                final Resources resources = ctx.getResources();
                final int MAX_WIDTH = resources.getDimensionPixelSize(R.dimen.file_manager_dialog_max_width);
                final int MIN_WIDTH = resources.getDimensionPixelSize(R.dimen.file_manager_dialog_min_width);
                // Clamps the screen width into [MIN_WIDTH, MAX_WIDTH]. For example, with a 1080 px
                // screen inside that range, width is 1080; since that is not narrower than the
                // screen, the next step shrinks it to 900.
                int width = windowPoint.x <= MAX_WIDTH ? (windowPoint.x >= MIN_WIDTH ? windowPoint.x : MIN_WIDTH) : MAX_WIDTH;
                if (width >= windowPoint.x) {
                    width = windowPoint.x * 5 / 6;
                }
                // Keeps a 0.7 width-to-height ratio: width 900 gives (int)1285.7 = 1285. If that
                // reaches the screen height, height falls back to 5/6 of the screen.
                int height = (int) (width / 0.7f);
                if (height >= windowPoint.y) {
                    height = windowPoint.y * 5 / 6;
                }
                window.setLayout(width, height);
            }
        }
        m_mode = mode;
        m_fileFilter = fileFilter;
        m_indicator = findViewById(R.id.fsd_indicator);
        final TextView tvTitle = findViewById(R.id.fsd_title);
        // An explicit title wins; otherwise the title follows the mode, and an unknown mode leaves
        // the layout's default text.
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        } else {
            if (MODE_FOLDER == m_mode) {
                tvTitle.setText(R.string.title_select_folder);
            } else if (MODE_SINGLE == m_mode) {
                tvTitle.setText(R.string.title_select_single_file);
            } else if (MODE_MULTI == m_mode) {
                tvTitle.setText(R.string.title_select_multi_file);
            } else if (MODE_SAVE == m_mode) {
                tvTitle.setText(R.string.title_save_file);
            } else if (MODE_BROWSE == m_mode) {
                tvTitle.setText(R.string.title_review_file);
            }
        }
        m_btBack = findViewById(R.id.fsd_btBack);
        m_btBack.setOnClickListener(this);
        final Button btOk = findViewById(R.id.fsd_btOk);
        btOk.setOnClickListener(this);
        final Button btCancel = findViewById(R.id.fsd_btCancel);
        btCancel.setOnClickListener(this);
        m_etQuickLocation = findViewById(R.id.fsd_quickLocation);
        m_etQuickLocation.addTextChangedListener(new QuickLocationWatcher(this));
        updateQuickLocationVisibility();
        final ImageView btClear = findViewById(R.id.fsd_btClear);
        btClear.setOnClickListener(this);
        // Single and browse modes hide the container holding the OK button.
        if (MODE_SINGLE == m_mode || MODE_BROWSE == m_mode) {
            findViewById(R.id.fsd_btOkParent).setVisibility(View.GONE);
        } else if (MODE_SAVE == m_mode) {
            m_etFileName = findViewById(R.id.fsd_etFileName);
            m_spFileSuffix = findViewById(R.id.fsd_spFileSuffix);
            // With no filter, the save spinner offers just ".txt".
            if (TextUtils.isEmpty(fileFilter)) {
                m_fileSuffix = new String[] {".txt"};
            } else {
                // ".jpg;.png" gives two spinner items. Unlike the loader's matching, no trimming
                // or lower-casing happens here.
                m_fileSuffix = fileFilter.split(";");
            }
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, m_fileSuffix);
            m_spFileSuffix.setAdapter(adapter);
            m_spFileSuffix.setSelection(0);
            findViewById(R.id.fsd_fileZone).setVisibility(View.VISIBLE);
            m_etFileName.requestFocus();
        }
        m_fileList = findViewById(R.id.fsd_recyclerView);
        m_adapter = new FileListAdapter(getContext(), m_files, m_mode);
        m_adapter.setClickListener(this);
        // Only multi mode receives checkbox callbacks.
        if (m_mode == MODE_MULTI) {
            m_adapter.setCheckListener(this);
        }
        m_fileList.setLayoutManager(new LinearLayoutManager(getContext(),  LinearLayoutManager.VERTICAL, false));
        m_fileList.setAdapter(m_adapter);
        setOnCancelListener(m_onCancelListener); // default
        // start loading files
        final File extPath = LogUtils.getExternalStorageDir();
        // m_rootPath is final, so it must still be assigned on this branch before the toast and
        // cancel.
        if (null == extPath) {
            m_rootPath = null;
            final Toast toast = Toast.makeText(getContext(), R.string.not_found_external_storage, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            cancel();
        } else {
            m_rootPath = extPath.getAbsolutePath();
            // The do/while(false) block lets each failed check break straight out to loadFiles
            // with m_path left unchanged.
            do {
                // try to load initial path
                final String initPath = "";
                if (TextUtils.isEmpty(initPath)) {
                    break;
                }
                final String sep = File.separator;
                if ("".equals(sep)) {
                    break;
                }
                final StringBuilder pathBuilder = new StringBuilder(m_rootPath);
                if (!initPath.startsWith(sep)) {
                    pathBuilder.append(sep);
                }
                pathBuilder.append(initPath);
                final File initDir = new File(pathBuilder.toString());
                if (!initDir.exists() || !initDir.isDirectory()) {
                    break;
                }
                int begin = 0;
                if (initPath.startsWith(sep)) {
                    begin = 1;
                }
                // With separator "/" and initPath "a/b", begin stays 0, folders is [a, b], and
                // m_path becomes "/a/b". A leading "/" only adds an empty first element, which
                // begin = 1 skips.
                final String[] folders = initPath.split(sep);
                final int len = folders.length;
                m_path.delete(0, m_path.length());
                m_path.append(sep);
                for (int i = begin; i < len; ++i) {
                    m_path.append(folders[i]);
                    if (i < (len - 1)) {
                        m_path.append(File.separator);
                    }
                }
            } while (false);
            loadFiles();
        }
        // Runs on both branches; with a null root and empty m_path it shows the generic root
        // label.
        updatePathIndicator();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disposing stops pending loads, so their callbacks no longer refresh the adapter after
        // the dialog stops.
        for (SimpleObserver observable : m_observers) {
            if (observable.disposable != null && !observable.disposable.isDisposed()) {
                observable.disposable.dispose();
            }
        }
        m_observers.clear();
    }

    public void loadFiles() {
        final SimpleObserver<String> observer = new SimpleObserver<String>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Registering here, before any emission, means onStop can reach even a load that
                // has not yet produced anything.
                disposable = d;
                m_observers.add(this);
            }

            @Override
            public void onNext(String s) {
                // The "clearList" emission arrives right after m_files is cleared, so the list
                // shows empty while the directory is read.
                refresh(FileBrowserDialog.this);
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                // Terminal events unregister the observer and refresh once more to show the final
                // or partial list.
                m_observers.remove(this);
                refresh(FileBrowserDialog.this);
            }

            @Override
            public void onComplete() {
                m_observers.remove(this);
                refresh(FileBrowserDialog.this);
            }
        };
        final ObservableOnSubscribe<String> loader = new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                // Skips the work entirely if the subscription was disposed before the io thread
                // started.
                if (emitter.isDisposed()) {
                    return;
                }
                m_flistLock.lock();
                try {
                    m_files.clear();
                    emitter.onNext("clearList");
                    // At the root m_path is empty, so this is just the root directory.
                    final String fullPath = m_rootPath + m_path;
                    final File dir = new File(fullPath);
                    if (dir.exists()) {
                        final File[] subs = dir.listFiles();
                        // An I/O failure, including a null listing from listFiles, lands in the
                        // catch below, which reports onError so the observer still refreshes.
                        final int len = subs.length;
                        if (len > 0) {
                            for (final File f : subs) {
                                final FileEntry entry = new FileEntry();
                                // Hidden entries are never shown; folders are always kept so the
                                // user can navigate.
                                if (!f.isHidden()) {
                                    if (f.isDirectory()) {
                                        entry.type = FILE_TYPE_FOLDER;
                                    } else if (!(MODE_FOLDER == m_mode || MODE_SAVE == m_mode) && f.isFile()) {
                                        entry.type = FILE_TYPE_FILE;
                                    } else {
                                        continue;
                                    }
                                    entry.name = f.getName();
                                    entry.selected = false;
                                    if (!TextUtils.isEmpty(m_fileFilter) && entry.type == FILE_TYPE_FILE) {
                                        // The filter is lower-cased and trimmed per suffix while
                                        // the name is lower-cased, so ".JPG; .png" matches
                                        // "Photo.PNG".
                                        m_fileFilter = m_fileFilter.toLowerCase();
                                        final String[] suffixes = m_fileFilter.split(";");
                                        boolean match = false;
                                        for (String s : suffixes) {
                                            if (entry.name.toLowerCase().endsWith(s.trim())) {
                                                match = true;
                                                break;
                                            }
                                        }
                                        if (!match) {
                                            continue;
                                        }
                                    }
                                    // Rebuilds the entry's absolute path the same way
                                    // confirmSelection does, so the comparison with
                                    // m_selectedFiles holds across navigation.
                                    if (MODE_MULTI == m_mode && entry.type == FILE_TYPE_FILE) {
                                        // check out if selected
                                        final StringBuilder entryPath = new StringBuilder(m_rootPath);
                                        entryPath.append(m_path);
                                        entryPath.append(File.separator);
                                        entryPath.append(entry.name);
                                        for (final String sel : m_selectedFiles) {
                                            if (sel.equals(entryPath.toString())) {
                                                entry.selected = true;
                                                break;
                                            }
                                        }
                                    }
                                    m_files.add(entry);
                                }
                            }
                            final int size = m_files.size();
                            if (size > 0) {
                                // FileNameComparator puts files before folders, each group by name
                                // ignoring case.
                                Collections.sort(m_files, new FileNameComparator());
                            }
                        }
                    }
                    if (!emitter.isDisposed()) {
                        emitter.onComplete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                } finally {
                    m_flistLock.unlock();
                }
            }
        };
        // The directory is read on the io scheduler, and observer callbacks, and so adapter
        // updates, run on the main thread.
        Observable.create(loader)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Collects the chosen absolute paths for the current mode. If none are chosen it shows a toast
     * and keeps the dialog open; otherwise it passes them on and dismisses.
     */
    public final void confirmSelection() {
        if (MODE_BROWSE == m_mode) {
            return;
        }
        final ArrayList<String> list = new ArrayList<>();
        // Only the first selected entry in list order is taken, even if several are flagged.
        if (MODE_FOLDER == m_mode || MODE_SINGLE == m_mode) {
            for (final FileEntry item : m_files) {
                if (item.selected) {
                    final String selected = m_rootPath + m_path + File.separator + item.name;
                    list.add(selected);
                    break;
                }
            }
        } else if (MODE_MULTI == m_mode) {
            list.addAll(m_selectedFiles);
        } else if (MODE_SAVE == m_mode) {
            final String filename = m_etFileName.getText().toString();
            if (!TextUtils.isEmpty(filename)) {
                // Root "/storage/emulated/0", m_path "/docs", name "plate" and suffix ".txt" give
                // "/storage/emulated/0/docs/plate.txt". At the root, m_path is empty and the
                // separator alone joins the parts.
                final String selected = m_rootPath + m_path + File.separator + filename +
                        m_fileSuffix[m_spFileSuffix.getSelectedItemPosition()];
                list.add(selected);
            }
        } else {
            LogUtils.w(TAG, "wrong mode!");
            return;
        }
        // An empty result keeps the dialog open with a mode-specific hint.
        if (list.size() <= 0) {
            final String msg;
            if (MODE_FOLDER == m_mode) {
                msg = getContext().getString(R.string.select_folder);
            } else if (MODE_SAVE == m_mode) {
                msg = getContext().getString(R.string.input_filename);
            } else {
                msg = getContext().getString(R.string.select_file);
            }
            final Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        boolean dismiss = true;
        if (m_listener != null) {
            // Any listener set here must be a PositionClickListener or this cast throws.
            final PositionClickListener listener = (PositionClickListener) m_listener;
            if (list.size() > 0) {
                // remember the chosen file as the active code file
                final String selected = list.get(0);
                // The first path is stored under "key_active_code_file" only if FeatureFlagStore
                // has initialised its preferences.
                final SharedPreferences prefs = FeatureFlagStore.prefs;
                if (prefs != null) {
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("key_active_code_file", selected);
                    // commit writes synchronously on the calling thread; apply would write in the
                    // background.
                    editor.commit();
                }
                // The listener's fragment item at its position shows the chosen path as its
                // summary and is redrawn.
                listener.fragment.getItem(listener.position).summary = list.get(0);
                listener.fragment.refreshItem(listener.position);
            } else {
                dismiss = false;
            }
        }
        if (dismiss) {
            dismiss();
        }
    }

    public final void updateQuickLocationVisibility() {
        final LinearLayout zone = findViewById(R.id.fsd_quickLocationZone);
        if (null != zone) {
            // The quick-location box appears only in modes that list files, and only once the list
            // exceeds 100 entries.
            zone.setVisibility((((MODE_MULTI == m_mode || MODE_SINGLE == m_mode || MODE_BROWSE == m_mode) &&
                    m_files.size() > 100) ? View.VISIBLE : View.GONE));
        }
    }

    public final void updatePathIndicator() {
        // An empty m_path means the dialog is at the root, where there is nothing to go back to,
        // so the back button is made invisible.
        if (TextUtils.isEmpty(m_path)) {
            // A root ending in "documents" (any case) is shown in full over several lines; any
            // other root shows the generic label.
            if (TextUtils.isEmpty(m_rootPath) || !m_rootPath.toLowerCase().endsWith("documents")) {
                m_indicator.setText(R.string.root_path);
                m_indicator.setSingleLine(true);
            } else {
                m_indicator.setText(m_rootPath);
                m_indicator.setSingleLine(false);
            }
            m_btBack.setVisibility(View.INVISIBLE);
        } else {
            m_btBack.setVisibility(View.VISIBLE);
            m_indicator.setText(m_path.toString());
            m_indicator.setSingleLine(true);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.fsd_btBack) {
            // Cuts at the last "/": "/a/b" becomes "/a", and "/a" becomes "", which is the root.
            // At the root, pos is -1 and nothing happens.
            final int pos = m_path.lastIndexOf("/");
            if (pos != -1) {
                m_path.delete(pos, m_path.length());
                updatePathIndicator();
                loadFiles();
            }
        } else if (id == R.id.fsd_btOk) {
            confirmSelection();
        } else if (id == R.id.fsd_btCancel) {
            cancel();
        } else if (id == R.id.fsd_btClear) {
            if (null != m_etQuickLocation) {
                // Setting empty text fires QuickLocationWatcher like any other edit.
                m_etQuickLocation.setText("");
            }
            if (null != m_fileList && m_files.size() > 0) {
                m_fileList.smoothScrollToPosition(0);
            }
        }
    }

    // reloads the adapter from the dialog's current file list
    public static void refresh(FileBrowserDialog dialog) {
        // Called from the loader's observer on the main thread; also re-checks the quick-location
        // visibility because the entry count may have crossed 100.
        dialog.updateQuickLocationVisibility();
        dialog.m_adapter.replace(dialog.m_files);
    }

    /**
     * Tag passed to LogUtils.w when confirmSelection meets an unknown mode.
     */
    private final static String TAG = "FileManagerDialog";
    /**
     * FILE_TYPE_FILE is lower than FILE_TYPE_FOLDER, which is what makes files sort before
     * folders.
     */
    public final static int FILE_TYPE_FILE = 0;
    public final static int FILE_TYPE_FOLDER = 1;
    /**
     * The mode values are compared directly against m_mode throughout the dialog.
     */
    public final static int MODE_FOLDER = 0;
    public final static int MODE_SINGLE = 1;
    public final static int MODE_MULTI = 2;
    private final static int MODE_SAVE = 3;
    private final static int MODE_BROWSE = 4;

    /**
     * Has no methods; confirmSelection casts any listener held as this type to
     * PositionClickListener.
     */
    public interface ResultListener {
    }
}
