/*
 * postStr runs post on a new thread for each request and routes the text answer to one of two
 * places. If systoolsex.isUpDataResource was set, the answer goes into systoolsex.httpJsonReslut;
 * otherwise it goes to systools.returnHttp. post sends the body as UTF-8 with a JSON or form
 * content type and reads the whole reply.
 */
package tangram.engine.tools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Posts the engine's HTTP requests off the main thread and queues the answers for it. */
public class YayoNetwork {

    public static void postStr(final String body, final String url, final boolean isJson) {
        // The flag is read and cleared on the caller's thread, so it applies to this request only;
        // the next postStr sees false unless it is set again.
        final boolean toResource = systoolsex.isUpDataResource;
        systoolsex.isUpDataResource = false;
        new Thread(new Runnable() {
            public void run() {
                String answer = post(body, url, isJson);
                if (toResource) {
                    systoolsex.httpJsonReslut = answer;
                } else {
                    systools.returnHttp(answer);
                }
            }
        }).start();
    }

    static String post(String body, String url, boolean isJson) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each wait at most 10 s before the catch returns an empty
            // string.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", isJson ? "application/json;charset=UTF-8" : "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            // A null body is sent as an empty POST.
            out.write(body == null ? new byte[0] : body.getBytes("UTF-8"));
            out.close();
            // getInputStream throws on an HTTP error status, so a 4xx or 5xx reply also ends in
            // the empty string below.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            in.close();
            conn.disconnect();
            return buf.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
