package app.image;

import e.a.a.b.f_2;
import e.a.a.c.b_2;

/**
 * Observer that keeps the subscription handle and only prints errors; values and completion are
 * ignored.
 */
public class SimpleObserver<T> implements f_2<T> {

  public b_2 disposable = null;

  @Override
  public void h(b_2 d) {
    this.disposable = d;
  }

  @Override
  public void d(T t) {

  }

  @Override
  public void b(Throwable e) {
    e.printStackTrace();
  }

  @Override
  public void a() {

  }
}
