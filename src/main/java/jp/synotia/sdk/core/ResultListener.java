package jp.synotia.sdk.core;

import jp.synotia.sdk.core.BackgroundTask.TaskResult;

/**
 * バックグラウンド処理の結果をメインスレッドで受け取るインターフェース
 *
 * @param <T> 処理結果の型
 */
public interface ResultListener<T> {
    /**
     * 処理結果の通知<br>
     * @param status ステータスコード
     * @param value 結果データ
     * @param error 処理中のエラーデータ
     */
    void onResult(int status, T value, TaskResult error);
}
