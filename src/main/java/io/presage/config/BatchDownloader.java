package io.presage.config;

import io.presage.cache.Logger;

import java.io.File;
import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Downloads a batch of files through the SDK's network client, one after the other on the calling
 * thread, so the callback has fired when downloadAll returns.
 */
public class BatchDownloader {
    public static final String TAG = BatchDownloader.class.getSimpleName();

    private static BatchDownloader instance;

    private ChoiBounge client;

    /**
     * One file: its URL and where it goes.
     */
    public static class DownloadRequest {
        private final String url;
        private final String directory;
        private final String fileName;

        public DownloadRequest(String url, String directory, String fileName) {
            this.url = url;
            this.directory = directory;
            this.fileName = fileName;
        }

        public String getUrl() {
            return url;
        }

        public String getDirectory() {
            return directory;
        }

        public String getFileName() {
            return fileName;
        }
    }

    public interface BatchCallback {
        void onBatchStart();

        void onBatchFailed();

        void onBatchFinished();
    }

    public static synchronized BatchDownloader getInstance() {
        if (instance == null) {
            instance = new BatchDownloader();
        }
        return instance;
    }

    public void init(ChoiBounge client) {
        this.client = client;
    }

    /**
     * Null slots are skipped. The batch fails at the first file that can't be had: no answer, a
     * non-2xx answer or a write error.
     */
    public void downloadAll(DownloadRequest[] requests, BatchCallback callback) {
        callback.onBatchStart();
        try {
            for (DownloadRequest request : requests) {
                if (request != null) {
                    download(request);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "download failed", e);
            callback.onBatchFailed();
            return;
        }
        callback.onBatchFinished();
    }

    private void download(DownloadRequest request) throws IOException {
        try (Response response = client.execute(request.getUrl(), new Headers.Builder().build(), 0, "")) {
            if (!response.isSuccessful()) {
                throw new IOException(request.getUrl() + " answered " + response.code());
            }
            File directory = new File(request.getDirectory());
            directory.mkdirs();
            try (BufferedSink sink = Okio.buffer(Okio.sink(new File(directory, request.getFileName())))) {
                sink.writeAll(response.body().source());
            }
        }
    }
}
