package app.ocr.result;

import app.image.SimpleObserver;
import e.a.a.c.b_2;

public class RecognizeObserver extends SimpleObserver {

    public final OcrResultFragment fragment;

    public RecognizeObserver(OcrResultFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Registered with the fragment on subscribe so it can be tracked, and removed again on error
     * or completion.
     */
    @Override
    public void h(b_2 d) {
        disposable = d;
        fragment.addListener(this);
    }

    @Override
    public void d(Object o) {
        // do nothing
    }

    @Override
    public void b(Throwable e) {
        e.printStackTrace();
        // On error the loading indicator is dismissed, just as on completion, so it never stays
        // up.
        fragment.dismissLoading();
        fragment.removeListener(this);
    }

    @Override
    public void a() {
        fragment.dismissLoading();
        fragment.removeListener(this);
    }

}
