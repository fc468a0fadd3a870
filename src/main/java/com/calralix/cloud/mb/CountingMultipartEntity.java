/*
 * Wraps a multipart entity so that, as its body is written, the running byte count becomes a
 * percentage of the content length and is handed to a progress callback. writeTo swaps in a
 * counting stream over the caller's stream. Each write through that stream forwards the bytes
 * first and then counts them, so progress only covers bytes already passed on.
 */
package com.calralix.cloud.mb;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * 送信したバイト数を数え、進捗（%）をProgressCallbackに通知するマルチパートエンティティです。
 */
class CountingMultipartEntity extends MultipartEntity {

    private final ProgressCallback callback;

    /**
     * @param mode マルチパートのモード
     * @param callback 進捗の通知先（nullの場合は通知しません）
     */
    CountingMultipartEntity(HttpMultipartMode mode, ProgressCallback callback) {
        super(mode);
        this.callback = callback;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // The length is read once per writeTo, and each call starts a new stream whose total
        // begins at 0. A length of -1 turns reporting off in count.
        super.writeTo(new CountingOutputStream(outstream, getContentLength()));
    }

    /**
     * Reports after every write, on the sending thread, as the download does: for example 16384
     * of 65536 bytes gives 25. Without a known length nothing is reported.
     */
    private class CountingOutputStream extends FilterOutputStream {
        private final long size;
        private long total = 0;

        CountingOutputStream(OutputStream out, long size) {
            super(out);
            this.size = size;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            count(len);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            count(1);
        }

        private void count(int len) {
            // Float division keeps the fraction before rounding: 1000 of 3000 bytes gives 33.33
            // and reports 33. Every write reports, so the same percentage can arrive many times in
            // a row.
            total += len;
            if (callback != null && size != -1) {
                float progress = (float) total / size * 100;
                callback.internalDone(Math.round(progress), null);
            }
        }
    }
}
