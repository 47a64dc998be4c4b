// Stands in for the driver download server: answers on 127.0.0.1 with a driver zip built from a local folder.
package com.cyvaren.nfc.configurator.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DriverServer {

    private final HttpServer server;
    private final File driverFolder;
    private boolean cutShort;

    private DriverServer(HttpServer server, File driverFolder) {
        this.server = server;
        this.driverFolder = driverFolder;
    }

    public static DriverServer start(File driverFolder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        DriverServer driverServer = new DriverServer(server, driverFolder);
        server.createContext("/", driverServer::send);
        server.start();
        return driverServer;
    }

    // The app fills %s with its driverVersion setting
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/driver?v=%s";
    }

    public void stop() {
        server.stop(0);
    }

    // From now on serves only the first half of the zip, as a download that breaks off leaves it
    public void cutShort() {
        cutShort = true;
    }

    private void send(HttpExchange exchange) throws IOException {
        byte[] zip = zip();
        if (cutShort) {
            zip = Arrays.copyOf(zip, zip.length / 2);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, zip.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(zip);
        }
    }

    // Tables as drv_<table>.txt, images with upper-case names
    private byte[] zip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File[] files = driverFolder.listFiles();
            if (files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    String name = file.getName();
                    String entry;
                    if (name.endsWith(".txt")) {
                        entry = "drv_" + name;
                    } else if (name.endsWith(".gif")) {
                        entry = name.toUpperCase(Locale.ROOT);
                    } else {
                        continue;
                    }
                    zip.putNextEntry(new ZipEntry(entry));
                    zip.write(Files.readAllBytes(file.toPath()));
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }
}
