/*
 * Abstracts per-platform ALPN handling on SSL sockets: checking support, offering protocols for a
 * hostname, and reading the negotiated protocol.
 */
package net.galtanor;

import java.util.List;

import javax.net.ssl.SSLSocket;

import protocol.AlpnProtocol;

public interface AlpnPlatform {
    boolean supportsSocket(SSLSocket socket);

    String getSelectedProtocol(SSLSocket socket);

    boolean isAlpnAvailable();

    void configureProtocols(SSLSocket socket, String hostname, List<? extends AlpnProtocol> protocols);
}
