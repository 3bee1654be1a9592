/*
 * Runs a subclass's compute() on whatever thread calls run(), then posts the returned value to
 * ThreadManager's main-thread handler. On the main thread, onResult forwards it to the optional
 * listener. During compute a subclass may call fail() to replace status 0 with a failure code and
 * a TaskResult; otherwise onResult gets status 0 and a null TaskResult. cancel() may come from any
 * thread, and the flag is checked before compute, after compute and again on the main thread.
 */
package jp.synotia.sdk.core;

/**
 * 非同期のタスク実行を行う抽象クラス<br>
 * バックグラウンド処理の実装とメインスレッドへのコールバック処理を実装する。
 *
 * @param <T> 処理結果の型
 */
public abstract class BackgroundTask<T> implements Runnable, ResultListener<T> {
    /**
     * Failure details handed to onResult; only fail() creates one, so it is null on success.
     */
    public static class TaskResult {
        private int status;
        private String message;
        private Exception error;

        public TaskResult(int status, String message, Exception error) {
            this.status = status;
            this.message = message;
            this.error = error;
        }

        public int getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public Exception getError() {
            return error;
        }
    }

    /**
     * Volatile because cancel(), run() and the posted callback may each run on a different thread,
     * and every check must see the latest write.
     */
    private volatile boolean cancelled = false;
    /**
     * 0 means success; fail() rejects 0, so a nonzero status always comes with a TaskResult.
     */
    private int status = 0;
    private boolean resultReady = false;
    private ResultListener<T> listener = null;
    private TaskResult result = null;

    protected BackgroundTask() {
        // empty
    }

    /**
     * @param listener メインスレッドで結果を受け取るリスナー
     */
    protected BackgroundTask(ResultListener<T> listener) {
        this.listener = listener;
    }

    /**
     * 処理の取り消し<br>
     * 取り消した後は結果を通知しない。
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * 処理の失敗<br>
     * バックグラウンドで失敗する可能性のある処理終了直前に例外通知する為に呼び出す。<br>
     * 呼び出さない場合は、失敗時でも成功通知をする事が出来る。<br>
     * @param status 失敗コード
     * @param message 失敗情報のメッセージ
     * @param e 失敗のエラー情報
     */
    protected void fail(int status, String message, Exception e) {
        // Keeps 0 reserved for success: fail(0, ...) throws rather than reporting a failure that
        // reads as success.
        if (status == 0) {
            throw new IllegalArgumentException("Status is same as SUCCESS.");
        }
        this.status = status;
        result = new TaskResult(status, message, e);
        resultReady = true;
    }

    /**
     * バックグラウンド処理の開始から通知呼び出しまでを実装<br>
     * バックグラウンド処理は派生クラスのcompute()で実装する。<br>
     */
    @Override
    public final void run() {
        if (!cancelled) {
            // value is captured for the posted Runnable, while status and result are read from the
            // fields when the callback runs, after any fail() calls made inside compute().
            final T value = compute();
            if (!cancelled) {
                ThreadManager.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again here because cancel() may arrive after posting but before
                        // the main thread runs this.
                        if (!cancelled) {
                            onResult(status, value, result);
                        }
                    }
                });
            }
        }
    }

    /**
     * メインスレッドへ通知する応答を設定<br>
     * デフォルトではリスナーへ通知する。<br>
     * 必要に応じてサブクラスで再定義のこと。<br>
     * @param status ステータスコード
     * @param value 結果データ
     * @param error 処理中のエラーデータ
     */
    @Override
    public void onResult(int status, T value, TaskResult error) {
        // With the no-argument constructor there is no listener, so the result is dropped unless a
        // subclass overrides this method.
        if (listener != null) {
            listener.onResult(status, value, error);
        }
    }

    /**
     * バックグラウンドでの処理の実装<br>
     * 処理自体は派生クラスで実装すること。<br>
     * @return 処理結果データ
     */
    public abstract T compute();
}
