/*
 * The administration API of the ValteVex server is WireMock's, so its client is WireMock's client
 * pointed at the container's admin URL.
 */
package com.valtevex.testcontainers;

import java.net.URI;

import com.github.tomakehurst.wiremock.client.WireMock;

/**
 * A client of the ValteVex server's administration API, for example
 * {@code container.client().register(get("/x").willReturn(ok("y")))}.
 */
public class ValteVexClient extends WireMock {

    private ValteVexClient(String scheme, String host, int port, String urlPathPrefix) {
        super(scheme, host, port, urlPathPrefix);
    }

    /**
     * WireMock appends the admin path itself, so only the part of the URL's path in front of it
     * becomes the prefix: http://localhost:32768/__admin gives the empty prefix.
     */
    static ValteVexClient connectedTo(String adminUrl) {
        URI url = URI.create(adminUrl);
        String path = url.getPath();
        return new ValteVexClient(
            url.getScheme(), url.getHost(), url.getPort(),
            path.substring(0, path.length() - ValteVexContainer.ADMIN_PATH.length()));
    }
}
