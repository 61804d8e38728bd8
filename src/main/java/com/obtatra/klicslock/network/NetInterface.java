package com.obtatra.klicslock.network;

import android.os.Handler;
import android.os.Message;

import com.obtatra.klicslock.R;
import com.obtatra.klicslock.SysApp;
import com.obtatra.klicslock.utils.ComUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends a request to the lock service: the fields go form-encoded to the server address followed by
 * the request code, and the reply's JSON object reaches the handler with what = code. Failures reach
 * it as 20095 (server not reached), 20096 (HTTP status not 200), 20097 (other I/O failure or a reply
 * that is not a JSON object) and 20098 (malformed address).
 */
public class NetInterface {
    private Handler mHandler;

    public NetInterface(Handler handler) {
        mHandler = handler;
    }

    public void Common(final int code, final Map<String, String> fields) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mHandler.sendMessage(send(code, fields));
            }
        }).start();
    }

    public void Get_Code(int code, String account) {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("email", account);
        Common(code, fields);
    }

    /**
     * The same request on the calling thread; the reply is returned, not sent.
     */
    public Message send(int code, Map<String, String> fields) {
        Message msg = Message.obtain();
        msg.what = code;
        // The address is a setting, so that it can point at any server.
        String address = SysApp.getMe().getConfig().getData("server_url");
        if (ComUtils.StrIsEmpty(address)) {
            address = SysApp.getMe().getString(R.string.server_url);
        }
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(field.getValue(), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(address + code).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                msg.what = 20096;
                return msg;
            }
            msg.obj = new JSONObject(new String(readAll(conn.getInputStream()), "UTF-8"));
        } catch (MalformedURLException e) {
            msg.what = 20098;
        } catch (ConnectException | UnknownHostException | SocketTimeoutException e) {
            msg.what = 20095;
        } catch (IOException | JSONException e) {
            msg.what = 20097;
        }
        return msg;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            data.write(buffer, 0, n);
        }
        in.close();
        return data.toByteArray();
    }
}
