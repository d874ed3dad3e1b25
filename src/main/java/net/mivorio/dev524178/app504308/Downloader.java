package net.mivorio.dev524178.app504308;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches one address into a file with an HTTP GET, on the calling thread.
 */
public final class Downloader {

    /**
     * Hears how a download goes. setTotalBytes comes first (-1 when the server gives no length);
     * then onProgress gets the bytes read so far each time another getReportInterval() bytes have
     * arrived, and a true answer stops the download.
     */
    public interface ProgressListener {
        int getReportInterval();

        boolean onProgress(long numRead);

        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * Downloads fromUri into file. A failed status or a content type in unacceptableMimeTypes (for
     * example an HTML error page) throws an IOException before the file is created. A download
     * that fails midway or is stopped by the listener leaves no file behind.
     */
    public static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        if (acceptHeader != null && acceptHeader.length() > 0) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        try {
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + fromUri);
                }
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // "text/html; charset=utf-8" is compared as "text/html".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equals(unacceptable.toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
                    }
                }
            }
            if (listener != null) {
                listener.setTotalBytes(connection.getContentLengthLong());
            }

            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long numRead = 0;
                long nextReport = listener != null ? listener.getReportInterval() : Long.MAX_VALUE;
                int count;
                boolean stopped = false;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    numRead += count;
                    if (numRead >= nextReport) {
                        stopped = listener.onProgress(numRead);
                        nextReport = numRead + listener.getReportInterval();
                    }
                }
                complete = !stopped;
            } finally {
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
