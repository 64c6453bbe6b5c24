/*
 * Serves a firmware file over NanoHTTPD so the camera can fetch it during an update. The path can
 * be changed at any time and is read afresh on each request, so a newly chosen file is served
 * without a restart.
 */
package com.evtebex.bl2028n.uniplugin.http;

import com.evtebex.bl2028n.uniplugin.utils.FileUnit;

import java.io.ByteArrayInputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the chosen firmware file to the camera at /REQ_OTA_PATH; every other path is 404.
 */
public class HttpServer extends NanoHTTPD {
    public static final int SERVER_PORT = 8686;
    public static final String REQ_OTA_PATH = "ota.rbl";

    private volatile String otaFilePath;

    public HttpServer(int port) {
        super(port);
    }

    public void setOTAFileByPath(String path) {
        otaFilePath = path;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = otaFilePath;
        // Integer.MAX_VALUE lets readFile return the whole file. A missing or unreadable file
        // gives null, and the request gets 404.
        byte[] data = path == null ? null : FileUnit.readFile(path, Integer.MAX_VALUE);
        if (data == null || !session.getUri().equals("/" + REQ_OTA_PATH)) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }
        return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new ByteArrayInputStream(data), data.length);
    }
}
