package net.fentalio.js.core;

/**
 * 把任务投到宿主主（UI）线程。
 *
 * <p>具体实现由宿主提供；CORE 不依赖 Android 类。
 */
public interface MainThreadPoster {

    /** 把 {@code task} 投主线程执行。 */
    void post(Runnable task);

    /**
     * 当前是否在主线程上。
     */
    boolean isMainThread();

    /**
     * 默认实现：在调用线程直接执行（null 任务忽略），并总认为处于主线程。
     */
    MainThreadPoster DIRECT = new MainThreadPoster() {
        // Runs synchronously, so post returns only after the task has finished.
        @Override public void post(Runnable task) { if (task != null) task.run(); }
        @Override public boolean isMainThread() { return true; }
    };
}
