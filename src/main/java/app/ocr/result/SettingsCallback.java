/*
 * Observer for background settings tasks. It registers itself with the fragment on subscribe and
 * keeps the disposable. On completion or error it unregisters and hides the loading indicator, and
 * it ignores emitted items.
 */
package app.ocr.result;

import app.image.SimpleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

public class SettingsCallback extends SimpleObserver {

	public final SettingsFragment fragment;

	public SettingsCallback(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onComplete() {
		fragment.removeListener(this);
		fragment.dismissLoading();
	}

	@Override
	public void onError(Throwable t) {
		t.printStackTrace();
		fragment.removeListener(this);
		fragment.dismissLoading();
	}

	@Override
	public void onSubscribe(Disposable d) {
		disposable = d;
		fragment.addListener(this);
	}

	@Override
	public void onNext(Object o) {
	}
}
