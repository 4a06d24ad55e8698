/*
 * Builds one shared HttpClientBuilder when the class loads and configures it with a proxy taken
 * from the standard JVM proxy system properties. initBuilder tries the https.proxyHost and
 * https.proxyPort pair first and falls back to the http pair only if that yields no proxy.
 * createProxy accepts a host only if it resolves and answers within ten seconds. getBuilder hands
 * the same builder instance to every caller, so settings one caller changes are seen by the
 * others.
 */
package com.norrirex.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.http.HttpHost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;

public class HttpClientUtil {
    private static final Logger LOG = Logger.getLogger(HttpClientUtil.class);

    /**
     * This runs during class initialization, so the first use of the class may block while the
     * reachability checks run.
     */
    private static HttpClientBuilder builder = initBuilder();
    
    private static HttpClientBuilder initBuilder() {
        HttpClientBuilder builder = HttpClients.custom();
        
        HttpHost proxy = null;
        proxy = createProxy("https", System.getProperty("https.proxyHost"), System.getProperty("https.proxyPort"));
        if (proxy == null) {
            proxy = createProxy("http", System.getProperty("http.proxyHost"), System.getProperty("http.proxyPort"));
        }
        
        if (proxy != null) {
            builder.setProxy(proxy);
        }
        
        return builder;
    }

    private static HttpHost createProxy(String scheme, String host, String port) {
        HttpHost proxy = null;
        boolean reachable = false;
        
        // Default port used when no port property is given; it also stays 443 if the port text
        // fails to parse, because the failed assignment leaves it unchanged.
        int num = 443;
        
        if (host != null) {
            try {
                InetAddress address = InetAddress.getByName(host);
                // isReachable waits up to 10000 ms; a host that resolves but does not answer
                // yields false with no log entry and no proxy.
                reachable = address.isReachable(10000);
            } catch (UnknownHostException e1) {
                LOG.error(String.format("Invalid %s.%s value %s.", scheme, "proxyHost", host));
            } catch (IOException e) {
                LOG.error(String.format("%s.%s %s is not reachable.", scheme, "proxyHost", host));
            }
            
            if (reachable) {
                try {
                    num = port == null ? 443 : Integer.valueOf(port);
                } catch (NumberFormatException e) {
                    LOG.error(String.format("Invalid %s.%s value %s.", scheme, "proxyPort", port));
                }
                
                // For example, port "70000" parses but falls outside 1..65535, so no proxy is
                // created for this scheme.
                if (num < 1 || num > 65535) {
                    LOG.error(String.format("Invalid %s.%s value %s.", scheme, "proxyPort", port));
                } else {
                    // The scheme argument appears only in log text; HttpHost is built from host
                    // and port alone, so it takes its default scheme of http.
                    proxy = new HttpHost(host, num);
                    LOG.info(String.format("HTTP client proxy is set to %s://%s:%s.", scheme, host, port));
                }
                
            }
        }
        
        return proxy;
    }

    public static HttpClientBuilder getBuilder() {
        return builder;
    }
}
