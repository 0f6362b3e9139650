/*
 * Runs each task at once on the calling thread, with no queue.
 */
package app.camera;

import java.util.concurrent.Executor;

public class DirectExecutor implements Executor {
  public void execute(Runnable r) {
    r.run();
  }
}
