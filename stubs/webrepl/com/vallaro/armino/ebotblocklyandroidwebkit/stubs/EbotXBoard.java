/*
 * Stand-in for the EbotX board: a MicroPython device serving WebREPL on ws://127.0.0.1:8266, the
 * peer of wifi.WebReplActivity. The socket work is OkHttp's MockWebServer; the board part is here.
 *
 * WebREPL as the board speaks it: on connect it sends the text "Password: "; the client types the
 * password ended by '\r' (or '\n'); a right one gets "\r\nWebREPL connected\r\n>>> ", a wrong one
 * "\r\nAccess denied\r\n" and the socket is closed. After that, text frames are REPL input and
 * binary frames are the file protocol. A put-file request is an 82-byte header:
 *   0-1 "WA", 2 op (1 = put), 3 flags, 4-11 offset (u64 LE), 12-15 size (u32 LE),
 *   16-17 name length (u16 LE), 18-81 name (zero-padded);
 * the board answers "WB" + status (u16 LE, 0 = ok; 1 for any other request), takes `size` bytes
 * of binary data (any frame sizes), stores the file and answers "WB" 0 again. REPL input that
 * calls machine.reset(), or a Ctrl-D, resets the board: it is counted and the board takes nothing
 * more on that connection.
 *
 * By hand (prints each login, file and reset; Ctrl-C stops it; the app's password is "ebotx"):
 *   mvn -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.cp
 *   java -cp target/test-classes:$(cat target/test.cp) com.vallaro.armino.ebotblocklyandroidwebkit.stubs.EbotXBoard [PASSWORD]
 */
package com.vallaro.armino.ebotblocklyandroidwebkit.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

public class EbotXBoard implements Closeable {
    public static final int PORT = 8266;

    /** The board's file system: name -> content of every file put, in the order put. */
    public final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<>());
    public final AtomicInteger resets = new AtomicInteger();
    /** Everything typed at the REPL (text frames after login). */
    public final StringBuffer repl = new StringBuffer();

    private final String password;
    private final MockWebServer server = new MockWebServer();
    private boolean verbose;

    public EbotXBoard(String password) {
        this.password = password;
    }

    public EbotXBoard start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new Session());
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), PORT);
        return this;
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    public String file(String name) {
        byte[] b = files.get(name);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    private void log(String s) {
        if (verbose) System.out.println(s);
    }

    private static ByteString status(int code) {
        return ByteString.of((byte) 'W', (byte) 'B', (byte) (code & 0xFF), (byte) (code >> 8 & 0xFF));
    }

    /** One WebREPL connection. */
    private class Session extends WebSocketListener {
        private final StringBuilder typed = new StringBuilder();
        private boolean loggedIn, reset;
        private final byte[] header = new byte[82];
        private int headerN;
        private String name;
        private int size;
        private ByteArrayOutputStream data;

        @Override
        public void onOpen(WebSocket ws, Response response) {
            ws.send("Password: ");
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            if (reset) return;
            if (!loggedIn) {
                for (char c : text.toCharArray()) {
                    if (c == '\r' || c == '\n') {
                        if (typed.toString().equals(password)) {
                            loggedIn = true;
                            log("login");
                            ws.send("\r\nWebREPL connected\r\n>>> ");
                        } else {
                            log("access denied");
                            ws.send("\r\nAccess denied\r\n");
                            ws.close(1000, null);
                        }
                        return;
                    }
                    typed.append(c);
                }
                return;
            }
            repl.append(text);
            if (text.indexOf('\u0004') >= 0 || text.contains("machine.reset()")) {
                reset = true;
                log("reset: " + resets.incrementAndGet());
            }
        }

        @Override
        public void onMessage(WebSocket ws, ByteString bytes) {
            if (reset || !loggedIn) return;
            byte[] in = bytes.toByteArray();
            int i = 0;
            while (i < in.length) {
                if (data != null) {
                    int n = Math.min(size - data.size(), in.length - i);
                    data.write(in, i, n);
                    i += n;
                } else {
                    int n = Math.min(header.length - headerN, in.length - i);
                    System.arraycopy(in, i, header, headerN, n);
                    headerN += n;
                    i += n;
                    if (headerN < header.length) return;
                    headerN = 0;
                    if (header[0] != 'W' || header[1] != 'A' || header[2] != 1) {
                        ws.send(status(1));
                        continue;
                    }
                    size = (header[12] & 0xFF) | (header[13] & 0xFF) << 8 | (header[14] & 0xFF) << 16 | (header[15] & 0xFF) << 24;
                    int len = (header[16] & 0xFF) | (header[17] & 0xFF) << 8;
                    name = new String(header, 18, Math.min(len, 64), StandardCharsets.UTF_8);
                    data = new ByteArrayOutputStream();
                    ws.send(status(0));
                }
                if (data.size() == size) {
                    files.put(name, data.toByteArray());
                    log("put " + name + " (" + size + " bytes):\n" + file(name));
                    data = null;
                    ws.send(status(0));
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        EbotXBoard board = new EbotXBoard(args.length > 0 ? args[0] : "ebotx");
        board.verbose = true;
        board.start();
        System.out.println("EbotX board stand-in: WebREPL on ws://127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }
}
