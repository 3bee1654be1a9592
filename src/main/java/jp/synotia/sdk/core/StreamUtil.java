/*
 * Drains an InputStream to its end through an 8192-element buffer. readString decodes the stream
 * into a String and closes it. copy writes the raw bytes to an OutputStream and leaves both
 * streams open for the caller.
 */
package jp.synotia.sdk.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * ストリーム操作を行うクラス
 */
public class StreamUtil {
    /**
     * テキストの読み込み<br>
     * ストリームの読み込みとクローズを行う。
     * @param in 入力ストリーム
     * @param encoding テキストのエンコード
     * @return 読み込んだテキスト
     * @throws IOException ストリームからの読み込みに失敗した場合
     */
    public static String readString(InputStream in, String encoding) throws IOException {
        if (in == null) {
            throw new NullPointerException("stream is null");
        }
        // A null or empty encoding falls back to UTF-8.
        if (encoding == null || encoding.isEmpty()) {
            encoding = "UTF-8";
        }
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in, encoding));
            char[] buffer = new char[8192];
            int reads;
            // The loop ends only when read returns -1 at end of stream. Each pass appends just the
            // chars actually read.
            while ((reads = reader.read(buffer)) >= 0) {
                sb.append(buffer, 0, reads);
            }
        } finally {
            // Closing the BufferedReader also closes the InputStreamReader and in beneath it, and
            // the finally block does this even when reading throws.
            if (reader != null) {
                reader.close();
            }
        }
        return sb.toString();
    }

    /**
     * ストリームのコピー<br>
     * ストリームのクローズは行わない。
     * @param in 入力ストリーム
     * @param out 出力ストリーム
     * @throws IOException ストリームの処理中に失敗した場合
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        if (in == null || out == null) {
            throw new NullPointerException("input or output stream is null");
        }
        byte[] buffer = new byte[8192];
        int reads;
        // Only the first reads bytes of the buffer are valid on each pass. For example, a
        // 10000-byte stream may arrive as 8192 and then 1808 bytes before read returns -1.
        while ((reads = in.read(buffer)) >= 0) {
            out.write(buffer, 0, reads);
        }
    }
}
