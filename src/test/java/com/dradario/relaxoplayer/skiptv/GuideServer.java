package com.dradario.relaxoplayer.skiptv;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/** Serves a test guide on 127.0.0.1, its {+N}/{-N} times written as minutes from now. */
public final class GuideServer implements AutoCloseable {
    final HttpServer server;
    /**
     * Truncated to whole minutes: 12:34:56.789 becomes 12:34:00.000. Tests can then compare stored
     * times exactly, such as now - 30 minutes.
     */
    final long now = System.currentTimeMillis() / 60_000L * 60_000L;

    public GuideServer(String resource, String path) throws Exception {
        byte[] body = gzip(aroundNow(resource));
        // Port 0 lets the system choose a free port; url reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    String aroundNow(String resource) throws Exception {
        String text;
        try (InputStream in = GuideServer.class.getResourceAsStream(resource)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        SimpleDateFormat xmltv = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        xmltv.setTimeZone(TimeZone.getTimeZone("UTC"));
        Matcher m = Pattern.compile("\\{([+-]\\d+)\\}").matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            // For {+30}, the group is "+30", which becomes 30 and now + 30 minutes, formatted in
            // UTC as "yyyyMMddHHmmss +0000". The zone's "+" is written as "\+", which
            // appendReplacement turns back into "+".
            m.appendReplacement(out, xmltv.format(new Date(now + Long.parseLong(m.group(1).replace("+", "")) * 60_000L)).replace("+", "\\+"));
        }
        return m.appendTail(out).toString();
    }

    static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer before the bytes are taken.
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
