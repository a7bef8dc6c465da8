package com.teltetro.animarmotivar;

import android.os.HandlerThread;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Set;

/**
 * Serves stubs/publi, the own ad server's stand-in, on loopback, and points the app at it through
 * its settings inpubli.url and inpubli.registro. Also waits for the threads the app starts.
 */
class ServidorPubli {

    static HttpServer servidor;

    static String iniciar() throws IOException {
        if (servidor == null) {
            servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            servidor.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) throws IOException {
                    File f = new File("stubs/publi", ex.getRequestURI().getPath());
                    byte[] datos = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
                    ex.sendResponseHeaders(f.isFile() ? 200 : 404, datos.length > 0 ? datos.length : -1);
                    OutputStream os = ex.getResponseBody();
                    os.write(datos);
                    os.close();
                }
            });
            servidor.start();
        }
        String base = "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";
        System.setProperty("inpubli.url", base);
        System.setProperty("inpubli.registro", base + "new_user.php");
        return base;
    }

    /**
     * Runs r and waits for the threads it started: InPubli's download, GuardarImagen's save.
     */
    static void esperarHilos(Runnable r) throws InterruptedException {
        Set<Thread> antes = Thread.getAllStackTraces().keySet();
        r.run();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!antes.contains(t) && !t.isDaemon() && !(t instanceof HandlerThread)) {
                t.join(5000);
            }
        }
    }
}
