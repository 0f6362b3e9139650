/*
 * Runs a background lookup for each edit in the dialog's quick-location box. Every change builds a
 * fresh QuickLocateSource and QuickLocateObserver around the dialog, runs the source on the io
 * scheduler and delivers results on the main thread.
 */
package app.filebrowser;

import android.text.Editable;
import android.text.TextWatcher;

import common.files.QuickLocateObserver;
import common.files.QuickLocateSource;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Not nested in the dialog, so it holds the dialog in m_dialog to reach the box and the file list.
 */
public class QuickLocationWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        final FileBrowserDialog browser = m_dialog;
        if (null != browser.m_etQuickLocation) {
            final QuickLocateObserver consumer = new QuickLocateObserver(browser);
            final QuickLocateSource source = new QuickLocateSource(browser);
            // Each edit starts its own subscription, including the clear button's reset to empty
            // text.
            Observable.create(source).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(consumer);
        }
    }

    public QuickLocationWatcher(FileBrowserDialog dialog) {
        m_dialog = dialog;
    }

    public final FileBrowserDialog m_dialog;
}
