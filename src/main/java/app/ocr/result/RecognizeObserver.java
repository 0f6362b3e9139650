/*
 * Watches the annotation observable. On subscribe it stores the disposable and registers itself
 * with the fragment. On completion or error it dismisses the loading view and unregisters, so both
 * endings leave the screen usable.
 */
package app.ocr.result;

import app.image.SimpleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

public class RecognizeObserver extends SimpleObserver {

    public final OcrResultFragment fragment;

    public RecognizeObserver(OcrResultFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSubscribe(Disposable d) {
        disposable = d;
        fragment.addListener(this);
    }

    @Override
    public void onNext(Object o) {
        // do nothing
    }

    @Override
    public void onError(Throwable e) {
        // An annotation error only prints the stack trace and is not shown to the user.
        e.printStackTrace();
        fragment.dismissLoading();
        fragment.removeListener(this);
    }

    @Override
    public void onComplete() {
        fragment.dismissLoading();
        fragment.removeListener(this);
    }

}
