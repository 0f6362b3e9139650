package common.files;

import app.filebrowser.FileBrowserDialog;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

/**
 * Emits the position of the first entry whose name starts with the quick-location text, ignoring
 * case; emits nothing for an empty text or when no entry matches.
 */
public class QuickLocateSource implements ObservableOnSubscribe<Integer> {

    public final FileBrowserDialog m_dialog;

    public QuickLocateSource(FileBrowserDialog dialog) {
        m_dialog = dialog;
    }

    @Override
    public void subscribe(ObservableEmitter<Integer> emitter) {
        // Both sides are lowercased the same way, and surrounding spaces in the typed text are
        // ignored.
        final String prefix = m_dialog.m_etQuickLocation.getText().toString().trim().toLowerCase();
        if (!prefix.isEmpty()) {
            int position = 0;
            for (FileEntry entry : m_dialog.m_files) {
                // Every entry needs a non-null name, or this throws.
                if (entry.name.toLowerCase().startsWith(prefix)) {
                    if (!emitter.isDisposed()) {
                        emitter.onNext(position);
                    }
                    // Only the first match is emitted.
                    break;
                }
                ++position;
            }
        }
        // Sent even when nothing matched, so the observer unregisters itself.
        if (!emitter.isDisposed()) {
            emitter.onComplete();
        }
    }
}
