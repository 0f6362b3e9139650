/*
 * Receives a position from a quick-locate search and scrolls the dialog's file list to it. The
 * observer adds itself to the dialog's m_observers on subscribe and removes itself on complete or
 * error, so that list holds only the searches still running.
 */
package common.files;

import app.filebrowser.FileBrowserDialog;
import app.image.SimpleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Scrolls the dialog's list to the located entry; registered with the dialog while it runs.
 */
public class QuickLocateObserver extends SimpleObserver<Integer> {

    public final FileBrowserDialog m_dialog;

    public QuickLocateObserver(FileBrowserDialog dialog) {
        m_dialog = dialog;
    }

    @Override
    public void onSubscribe(Disposable d) {
        // Kept in the field inherited from SimpleObserver, so the subscription can be disposed
        // later.
        disposable = d;
        m_dialog.m_observers.add(this);
    }

    @Override
    public void onNext(Integer position) {
        m_dialog.m_fileList.scrollToPosition(position);
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        m_dialog.m_observers.remove(this);
    }

    @Override
    public void onComplete() {
        m_dialog.m_observers.remove(this);
    }
}
