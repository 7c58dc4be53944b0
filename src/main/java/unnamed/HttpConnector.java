/*
 * Sends one form-encoded HTTP POST per send on its own thread, optionally through a CMWAP gateway
 * named in the application properties. init clears the result, send starts the thread, and the
 * caller polls connecting; when it turns false, response holds the body of a 200 reply, or
 * errorCode holds another status code or -2 for any exception.
 */
package unnamed;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// 联网: 一次 HTTP 请求, 在自己的线程里进行
public final class HttpConnector implements Runnable {
    // -2: 连接失败
    public static int errorCode;
    // 通过 CMWAP 网关联网
    public static boolean useWap;

    /**
     * Cleared in run's finally block, so it turns false on success and on failure alike.
     */
    public boolean connecting;

    public String response;

    private String url;

    private String params;

    public void init() {
        connecting = false;
        response = null;
        errorCode = 0;
    }

    /** Posts params to url on a new thread; connecting stays true until the reply is read. */
    public void send(String url, String params) {
        this.url = url;
        this.params = params;
        connecting = true;
        new Thread(this).start();
    }

    public void run() {
        HttpConnection connection = null;
        try {
            String target = url;
            String host = null;
            // No running midlet means no gateway, so the URL is used directly.
            String gateway = cMidlet.instance == null ? null : cMidlet.instance.getAppProperty("CMWAP-Gateway");
            if (useWap && gateway != null) {
                // CMWAP: the request goes to the gateway and names the real host in X-Online-Host
                int hostEnd = url.indexOf('/', 7);
                host = hostEnd < 0 ? url.substring(7) : url.substring(7, hostEnd);
                target = "http://" + gateway + (hostEnd < 0 ? "/" : url.substring(hostEnd));
            }
            connection = (HttpConnection) Connector.open(target, Connector.READ_WRITE, true);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (host != null) {
                connection.setRequestProperty("X-Online-Host", host);
            }
            // The body is sent as UTF-8 and the reply is read as UTF-8.
            byte[] body = params.getBytes("UTF-8");
            OutputStream out = connection.openOutputStream();
            out.write(body);
            out.close();
            // Any status other than 200 is kept in errorCode and leaves response null.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                errorCode = connection.getResponseCode();
            } else {
                response = new String(Sound.readStream(connection.openInputStream()), "UTF-8");
            }
        } catch (Exception ex) {
            errorCode = -2;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ex) {
            }
            connecting = false;
        }
    }
}
