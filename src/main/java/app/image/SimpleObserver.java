/*
 * Observer with empty defaults for RxJava streams: it keeps the subscription's Disposable so it
 * can be disposed of later, ignores items and completion, and prints errors.
 */
package app.image;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

public class SimpleObserver<T> implements Observer<T> {

  public Disposable disposable = null;

  @Override
  public void onSubscribe(Disposable d) {
    this.disposable = d;
  }

  @Override
  public void onNext(T t) {

  }

  @Override
  public void onError(Throwable e) {
    e.printStackTrace();
  }

  @Override
  public void onComplete() {

  }
}
