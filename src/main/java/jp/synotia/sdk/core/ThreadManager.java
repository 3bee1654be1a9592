/*
 * Lazily creates and caches, in one process-wide instance, a named HandlerThread with its Handler,
 * a fixed-size thread pool, and a Handler on the main Looper. Each public method is synchronized
 * on the class. A getter builds its object on the first call and returns the same one afterwards.
 * shutdown() quits the worker thread, shuts down the pool and clears both, so the next
 * getWorkerHandler or getExecutor call builds fresh ones. The main handler is kept across
 * shutdown().
 */
package jp.synotia.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ハンドラ/スレッドプールを管理するクラス
 */
public class ThreadManager {
    /**
     * Created in getInstance, which is reached only from the synchronized static methods, so
     * creation happens under the class lock.
     */
    private static ThreadManager instance = null;

    private static String threadName = "jp.synotia.sdk.framework.util.ThreadManager";
    /**
     * Read only when getExecutor creates the pool, so a change made later applies to the next pool
     * built after shutdown().
     */
    private static int poolSize = 2;

    private HandlerThread workerThread = null;
    private Handler workerHandler = null;
    private ExecutorService executor = null;
    private Handler mainHandler = null;

    /**
     * スレッドプールのサイズ設定(エクゼキュータ生成前に呼び出すこと)
     * 
     * @param size スレッドプールのサイズ
     */
    public static void setPoolSize(int size) {
        poolSize = size;
    }

    /**
     * ThreadManagerのインスタンスを取得
     * @return ThreadManagerのインスタンス
     */
    private static ThreadManager getInstance() {
        if (instance == null) {
            instance = new ThreadManager();
        }
        return instance;
    }

    /**
     * ワーカースレッド用ハンドラの取得
     * 
     * @return ワーカースレッド用ハンドラ
     */
    public static synchronized Handler getWorkerHandler() {
        ThreadManager instance = getInstance();
        if (instance.workerHandler == null) {
            // プライベートのHandlerThreadを生成
            instance.workerThread = new HandlerThread(threadName);
            instance.workerThread.start();
            // getLooper is called after start() and waits until the new thread has prepared its
            // Looper.
            instance.workerHandler = new Handler(instance.workerThread.getLooper());
        }
        return instance.workerHandler;
    }

    /**
     * エクゼキュータの取得
     * 
     * @return エクゼキュータ
     */
    public static synchronized ExecutorService getExecutor() {
        ThreadManager instance = getInstance();
        if (instance.executor == null) {
            instance.executor = Executors.newFixedThreadPool(poolSize);
        }
        return instance.executor;
    }

    /**
     * メインスレッド用ハンドラの取得
     * 
     * @return メインスレッド用ハンドラ
     */
    public static synchronized Handler getMainHandler() {
        ThreadManager instance = getInstance();
        if (instance.mainHandler == null) {
            instance.mainHandler = new Handler(Looper.getMainLooper());
        }
        return instance.mainHandler;
    }

    /**
     * ワーカースレッドとスレッドプールを停止する。
     */
    public static synchronized void shutdown() {
        ThreadManager instance = getInstance();
        if (instance.workerThread != null) {
            // quit() stops the looper without running messages that are still queued.
            instance.workerThread.quit();
            instance.workerThread = null;
        }
        if (instance.executor != null) {
            // Already submitted tasks still run, but this executor accepts no new ones;
            // getExecutor will build a new pool.
            instance.executor.shutdown();
            instance.executor = null;
        }
        // Cleared so getWorkerHandler starts a new thread. mainHandler is left in place because
        // the main Looper outlives shutdown.
        instance.workerHandler = null;
    }
}
