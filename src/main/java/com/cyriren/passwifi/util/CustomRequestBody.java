package com.cyriren.passwifi.util;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Request body that sends a file and reports, through setOnUpdateProgress, the number of bytes of
 * each chunk as soon as it is written.
 */
public class CustomRequestBody extends RequestBody {
    private static final int SEGMENT_SIZE = 8192;

    private final MediaType contentType;
    private final File file;
    private onUpdateProgress mOnUpdateProgress;

    public CustomRequestBody(MediaType contentType, File file) {
        this.contentType = contentType;
        this.file = file;
    }

    public interface onUpdateProgress {
        void onUpdate(long progress);
    }

    public void setOnUpdateProgress(onUpdateProgress mOnUpdateProgress) {
        this.mOnUpdateProgress = mOnUpdateProgress;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        try (Source source = Okio.source(file)) {
            long read;
            while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                sink.flush();
                if (mOnUpdateProgress != null) {
                    mOnUpdateProgress.onUpdate(read);
                }
            }
        }
    }
}
