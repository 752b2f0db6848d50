/*
 * Checks OSGIServiceFinder against the shared host fixture. findService, given only a type,
 * returns the very JMXServiceImpl component the host holds. findServiceSafe, given the host's
 * bundle context, returns the same IScheduler instance as findService. Both give null for
 * Runnable, which nothing registers.
 */
package com.valbevan.fusionreactor.plugin.toolkit.services;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.valbevan.fusionreactor.host.HostFixture;
import com.valbevan.fusionreactor.host.StandInHost;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.IJMXService;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.JMXServiceImpl;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;

import org.junit.jupiter.api.Test;

class OSGIServiceFinderTest {

  @Test
  void findsRegisteredServicesThroughTheActivatedFinderOrAContext() throws Exception {
    StandInHost host = HostFixture.host();
    assertSame(host.getComponents().get(JMXServiceImpl.class.getName()), OSGIServiceFinder.findService(IJMXService.class));
    assertSame(OSGIServiceFinder.findService(IScheduler.class), OSGIServiceFinder.findServiceSafe(IScheduler.class, host.getBundleContext()));
    assertNull(OSGIServiceFinder.findService(Runnable.class));
    assertNull(OSGIServiceFinder.findServiceSafe(Runnable.class, host.getBundleContext()));
  }
}
