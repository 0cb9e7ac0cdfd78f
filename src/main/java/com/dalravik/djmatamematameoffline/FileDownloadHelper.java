/*
 * Static download routine over HttpURLConnection. download checks the status code and content type
 * before the file is opened, then copies the body in 8192-byte reads. It calls onProgress each
 * time at least getChunkSize more bytes have arrived, and once more at the end. Returning true
 * from onProgress stops the copy. A stop or an IOException during the copy deletes the partial
 * file, and the connection is disconnected on every path.
 */
package com.dalravik.djmatamematameoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file, reporting progress chunk by chunk.
 */
final class FileDownloadHelper {

    interface ProgressCallback {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long totalBytesReceived);
    }

    private FileDownloadHelper() {
    }

    /**
     * Throws an IOException for a non-2xx answer, an unacceptable content type or a failed
     * transfer; a failed or stopped download leaves no file behind.
     */
    static void download(String from, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 throws, for example 301 or 404, while 204 passes on.
            if ((code < 200) || (code > 299)) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            }
            String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptableMimeTypes != null)) {
                // Parameters after the semicolon are dropped, so "audio/mpeg; charset=x" is
                // checked as "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + from);
                }
            }
            // getContentLength gives -1 when the server sends no length, so the callback must
            // accept that value.
            callback.setTotalBytes(connection.getContentLength());

            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                long received = 0;
                // With a chunk size of 100000, the first report comes after 13 reads (106496
                // bytes), and the next once 206496 bytes are reached.
                long nextReport = callback.getChunkSize();
                int count;
                while (!stopped && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    received += count;
                    if (received >= nextReport) {
                        stopped = callback.onProgress(received);
                        nextReport = received + callback.getChunkSize();
                    }
                }
                // A final report with the full total is made unless a stop was already asked for;
                // a true return here still deletes the finished file.
                if (!stopped) {
                    stopped = callback.onProgress(received);
                }
            } catch (IOException e) {
                stopped = true;
                throw e;
            } finally {
                out.close();
                in.close();
                // A stop asked for by the callback deletes the file and returns without an
                // exception.
                if (stopped) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
