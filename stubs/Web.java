/*
 * Stand-in for the web, for the start and the tests only (the app's URLs stay as written): a local
 * HTTP server on 127.0.0.1 and an https handler, installed once per JVM, that sends every https URL
 * the app opens to it, host, path and query kept. A site folder answers every host:
 * https://HOST/PATH?Q gets SITE/HOST/PATH?Q, else SITE/HOST/PATH, else 404; SITE/HOST.down makes
 * HOST answer 503. r.jina.ai/URL, the reader proxy, answers what the site holds for URL. The three
 * translation services answer in their own reply shapes with a stand-in translation: WORD before q.
 */
package com.ixtetor.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.file.Files;

import org.json.JSONObject;

/** الويب البديل: سيرفر محلي بيرد من فولدر الموقع. */
public class Web {

    static final String WORD = "ترجمة";

    /**
     * Serves the folder site from now on. The server and the handler are installed on the first
     * call; Robolectric gives each sandbox its own statics, so the port lives in System properties.
     */
    public static void serve(String site) throws IOException {
        System.setProperty("web.site", new File(site).getAbsolutePath());
        if (System.getProperty("web.port") != null) return;
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", Web::answer);
        s.start();
        System.setProperty("web.port", "" + s.getAddress().getPort());
        URL.setURLStreamHandlerFactory(p -> !p.equals("https") ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                // '|' (MyMemory's langpair) is no legal URI character for the server: sent quoted.
                return new URL("http://127.0.0.1:" + System.getProperty("web.port") + "/" + u.getHost()
                        + u.getFile().replace("|", "%7C")).openConnection();
            }
        });
    }

    static void answer(HttpExchange x) throws IOException {
        File site = new File(System.getProperty("web.site"));
        String path = x.getRequestURI().getRawPath().substring(1), q = x.getRequestURI().getRawQuery();
        String host = path.substring(0, (path + "/").indexOf('/'));
        boolean down = new File(site, host + ".down").exists();
        byte[] body = null;
        if (!down && (host.equals("translate.googleapis.com") || host.equals("clients5.google.com")
                || host.equals("api.mymemory.translated.net"))) {
            String from = "";
            for (String kv : q.split("&")) if (kv.startsWith("q=")) from = URLDecoder.decode(kv.substring(2), "UTF-8");
            String t = JSONObject.quote(WORD + " " + from);
            body = (host.startsWith("translate") ? "[[[" + t + "," + JSONObject.quote(from) + "]],null,\"en\"]"
                    : host.startsWith("clients5") ? "[[" + t + ",\"en\"]]"
                    : "{\"responseData\":{\"translatedText\":" + t + "},\"responseStatus\":200}").getBytes("UTF-8");
        } else if (!down) {
            // The reader proxy's path is the URL it reads: https://HOST2/PATH2 → HOST2/PATH2.
            if (host.equals("r.jina.ai")) path = path.substring(host.length() + 1).replaceFirst("^https?:/+", "");
            File f = new File(site, path + "?" + q);
            if (q == null || !f.isFile()) f = new File(site, path);
            if (f.isFile()) body = Files.readAllBytes(f.toPath());
        }
        int code = down ? 503 : body != null ? 200 : 404;
        x.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) x.getResponseBody().write(body);
        x.close();
    }
}
