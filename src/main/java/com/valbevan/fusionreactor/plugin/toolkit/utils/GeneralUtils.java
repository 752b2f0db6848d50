/*
 * Detects which monitored frameworks run in this JVM by probing JMX through the given service.
 * Vert.x and Kafka are found by scanning the domain names of the MBean servers it returns, and
 * Cassandra by reading one StorageService attribute; the methods share no state.
 */
package com.valbevan.fusionreactor.plugin.toolkit.utils;

import com.valbevan.fusionreactor.plugin.toolkit.jmx.IJMXService;

import java.util.Collection;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;

public class GeneralUtils {

    private GeneralUtils() {
    }

    public static String findVertx(IJMXService service) {
        // A set property is returned as the domain without looking at any MBean server.
        String systemprop = System.getProperty("vertx.metrics.options.jmxdomain");
        if (systemprop != null) return systemprop;
        Collection<MBeanServer> mBeanServers = service.getMBeanServers();
        for (MBeanServer server : mBeanServers) {
            String[] serverDomains = server.getDomains();
            for (String serverDomain : serverDomains) {
                // Case-insensitive prefix test on the first five characters, so "VertxMetrics"
                // matches; the first matching domain found wins.
                if (serverDomain.regionMatches(true, 0, "vertx", 0, 5)) {
                    return serverDomain;
                }
            }
        }
        return null;
    }

    public static String findKafka(IJMXService service) {
        Collection<MBeanServer> mBeanServers = service.getMBeanServers();
        for (MBeanServer server : mBeanServers) {
            String[] serverDomains = server.getDomains();
            for (String serverDomain : serverDomains) {
                if (serverDomain.equalsIgnoreCase("kafka.consumer")) {
                    return serverDomain;
                }
            }
        }
        return null;
    }

    public static boolean findCassandra(IJMXService service) {
        try {
            Object cluster = service.getAttribute("org.apache.cassandra.db:type=StorageService", "ClusterName");
            // A non-null cluster name signals Cassandra is present; a malformed name yields false.
            return cluster != null;
        } catch (MalformedObjectNameException e) {
            return false;
        }
    }
}
