/* Stand-in for the maker's web server library (com.obrabex.libs.webServer): a small working replacement. */
package com.obrabex.libs.webServer;

import com.obrabex.libs.common.util.SwitchLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Serves the files under the root over HTTP on host:port from a background thread, until stop().
 */
public class FileServer {
    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
    static {
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("htm", "text/html");
        MIME_TYPES.put("js", "application/javascript");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("json", "application/json");
        MIME_TYPES.put("xml", "text/xml");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("svg", "image/svg+xml");
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("ogg", "audio/ogg");
        MIME_TYPES.put("wav", "audio/wav");
    }

    private String _host;
    private int _port;
    private String _root;
    private ServerSocket _server;
    private volatile boolean _stopped;

    public FileServer(String host, int port) {
        _host = host;
        _port = port;
    }

    public void setRoot(String dir) {
        _root = dir;
    }

    /**
     * Binds host:port (throws if that fails) and accepts connections in a background thread.
     */
    public void start() throws IOException {
        final ServerSocket server = new ServerSocket(_port, 50, InetAddress.getByName(_host));
        _server = server;
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        final Socket socket = server.accept();
                        if (_stopped) {
                            // accepted while stop() was closing the socket
                            socket.close();
                            return;
                        }
                        new Thread() {
                            public void run() {
                                serve(socket);
                            }
                        }.start();
                    }
                } catch (IOException e) {
                    // the socket was closed by stop()
                }
            }
        }.start();
    }

    public void stop() {
        if (_server == null) {
            return;
        }
        _stopped = true;
        try {
            _server.close();
        } catch (IOException e) {
            SwitchLogger.e(e);
        }
    }

    /**
     * Answers one request ("GET /path HTTP/1.1") with the file or 404, then closes the connection.
     */
    private void serve(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String requestLine = reader.readLine();
            for (String header = reader.readLine(); header != null && header.length() > 0; header = reader.readLine()) {
                // headers are not needed
            }
            OutputStream out = socket.getOutputStream();
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            File file = null;
            if (parts.length > 1) {
                file = new File(_root, URLDecoder.decode(parts[1].split("\\?")[0], "UTF-8"));
            }
            String rootPath = new File(_root).getCanonicalPath() + File.separator;
            if (file == null || !file.isFile() || !file.getCanonicalPath().startsWith(rootPath)) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(Charset.forName("US-ASCII")));
            } else {
                String name = file.getName();
                String type = MIME_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + (type == null ? "application/octet-stream" : type)
                        + "\r\nContent-Length: " + file.length() + "\r\nConnection: close\r\n\r\n")
                        .getBytes(Charset.forName("US-ASCII")));
                InputStream in = new FileInputStream(file);
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                in.close();
            }
            out.flush();
        } catch (IOException e) {
            SwitchLogger.e(e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                SwitchLogger.e(e);
            }
        }
    }
}
