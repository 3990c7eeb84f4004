/*
 * Wraps another SSLSocketFactory so that each socket it creates has SSLv3 removed from its enabled
 * protocols, while cipher suites pass straight through. Each createSocket overload delegates
 * first, then filters the result through noSSLv3.
 */
package com.sydabex.common.tools.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory that hands on to another and removes SSLv3 from the protocols of every socket it
 * makes.
 */
public class NoSSLv3SocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    public NoSSLv3SocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Sockets that are not SSLSockets come back untouched. Filtering keeps the order of the
     * remaining protocols, e.g. enabled {SSLv3, TLSv1, TLSv1.2} become {TLSv1, TLSv1.2}; if SSLv3
     * was the only one, the list set is empty.
     */
    private Socket noSSLv3(Socket socket) {
        if (socket instanceof SSLSocket) {
            List<String> protocols = new ArrayList<>();
            for (String protocol : ((SSLSocket) socket).getEnabledProtocols()) {
                if (!"SSLv3".equals(protocol)) {
                    protocols.add(protocol);
                }
            }
            ((SSLSocket) socket).setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This overload layers TLS over an already connected socket s; autoClose tells whether
        // closing the TLS socket also closes s.
        return noSSLv3(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return noSSLv3(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return noSSLv3(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return noSSLv3(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return noSSLv3(delegate.createSocket(address, port, localAddress, localPort));
    }
}
