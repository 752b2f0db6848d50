package com.valbevan.fusionreactor.plugin.toolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.host.StandInHost;
import com.valbevan.fusionreactor.osgi.IContextStore;
import com.valbevan.fusionreactor.osgi.IJsonSerializer;
import com.valbevan.fusionreactor.osgi.JsonObfuscator;
import com.valbevan.fusionreactor.plugin.toolkit.contextstore.ContextStoreImpl;
import com.valbevan.fusionreactor.plugin.toolkit.decompiler.DecompilerImpl;
import com.valbevan.fusionreactor.plugin.toolkit.decompiler.IDecompiler;
import com.valbevan.fusionreactor.plugin.toolkit.http.HttpFetcherServiceImpl;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.IJMXService;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.JMXServiceImpl;
import com.valbevan.fusionreactor.plugin.toolkit.json.JsonObfuscatorImpl;
import com.valbevan.fusionreactor.plugin.toolkit.json.JsonSerializerImpl;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.ITransactionSerializerService;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.impl.TransactionSerializerService;
import com.valbevan.fusionreactor.plugin.toolkit.services.OSGIServiceFinder;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;
import com.valbevan.fusionreactor.plugin.toolkit.thread.ThreadScheduler;
import com.valbevan.test.OsgiClassloaderValidationTarget;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;

class LoadPluginTest {

  @Test
  void everyComponentIsCreatedBoundActivatedAndRegistered() throws Exception {
    // Uses its own host rather than the shared HostFixture one because the test stops it at the
    // end; stopping the shared host would leave HostFixture handing later tests a stopped host.
    StandInHost host = StandInHost.start(new Properties());
    BundleContext context = host.getBundleContext();
    List<Class<?>> components = Arrays.<Class<?>>asList(ContextStoreImpl.class, DecompilerImpl.class, HttpFetcherServiceImpl.class,
        JMXServiceImpl.class, JsonObfuscatorImpl.class, JsonSerializerImpl.class, TransactionSerializerService.class,
        OSGIServiceFinder.class, ThreadScheduler.class, OsgiClassloaderValidationTarget.class);
    for (Class<?> component : components) {
      // The components map is keyed by fully qualified class name, and isInstance is also false
      // for a missing (null) entry, so both a wrong type and an absent component fail with the
      // class name as the message.
      assertTrue(component.isInstance(host.getComponents().get(component.getName())), component.getName());
    }
    // With the loop above, an equal size means nothing beyond the ten listed classes was created.
    assertEquals(components.size(), host.getComponents().size());

    Class<?>[] services = {IContextStore.class, IDecompiler.class, IHttpFetcherService.class, IJMXService.class,
        IJsonSerializer.class, JsonObfuscator.class, ITransactionSerializerService.class, IScheduler.class};
    for (Class<?> service : services) {
      // The registered object's own runtime class name is used to find the component, so
      // assertSame proves the service is the component instance itself, not a wrapper or copy.
      Object registered = context.getService(context.getServiceReference(service));
      assertSame(host.getComponents().get(registered.getClass().getName()), registered);
    }

    // the JSON obfuscator: activation shares it, deactivation clears it
    JsonObfuscator obfuscator = JsonObfuscator.getInstance();
    assertSame(context.getService(context.getServiceReference(JsonObfuscator.class)), obfuscator);
    // "?" is what the active instance gives for this JSON holding a password field.
    assertEquals("?", obfuscator.obfuscate("{\"password\":\"secret\"}"));
    host.stop();
    // After stop, getInstance gives null, so callers of the static accessor must cope with no
    // instance once the host is down.
    assertNull(JsonObfuscator.getInstance());
  }
}
