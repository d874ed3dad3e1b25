package net.mivorio.dev524178.app504308;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the SHOUTcast status page of a live stream's server: GET {@code <stream base>/7.html},
 * whose body is {@code current,status,peak,max,unique,bitrate,title}. A page that does not read
 * that way is reported as {@code onError(address, -3)}, no answer as {@code onError(address, -1)};
 * either is followed by {@code onLoaded(AudioInfoResult.empty())} so the screen still shows the
 * item. Results arrive on the main thread; a cancelled task reports nothing.
 */
public class StreamInfoTask extends ActiveTask {

    /** Receives the outcome of a {@link StreamInfoTask}. */
    public interface LoadListener {
        void onLoaded(AudioInfoResult result);

        void onError(String address, int code);
    }

    static final int ERROR_NO_ANSWER = -1;
    static final int ERROR_BAD_HTML = -3;
    private static final int TIMEOUT_MS = 15000;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final LoadListener listener;
    private String address;
    private int errorCode;

    public StreamInfoTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        address = (String) params[0];
        String page;
        try {
            URL stream = new URL(address);
            URL statusUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                    "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // SHOUTcast servers answer the status page only to a browser; others get the
                // stream.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_BAD_HTML;
                    return null;
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_NO_ANSWER;
            return null;
        }
        AudioInfoResult result = parse(page);
        if (result == null) {
            errorCode = ERROR_BAD_HTML;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result == null) {
            listener.onError(address, errorCode);
            result = AudioInfoResult.empty();
        }
        listener.onLoaded((AudioInfoResult) result);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The title is the rest of the line, so a title holding commas stays whole; null when the
     * page has no body or the six figures are not numbers.
     */
    private static AudioInfoResult parse(String page) {
        Matcher matcher = BODY.matcher(page);
        if (!matcher.find()) {
            return null;
        }
        String[] fields = matcher.group(1).trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new AudioInfoResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], (fields.length > 6) ? fields[6] : "");
    }
}
