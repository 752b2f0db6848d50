/*
 * Stand-in for the host agent (not part of the toolkit): starts an embedded OSGi framework,
 * registers the host's services and loads the toolkit's components from their descriptors, as the
 * host's Declarative Services runtime does.
 */
package com.valbevan.fusionreactor.host;

import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.ISessionProvider;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.osgi.configuration.ConfigurationHook;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.decompiler.api.IDecompilerImpl;
import com.valbevan.fusionreactor.plugin.decompiler.procyon.ProcyonDecompilerImpl;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.IJMXService;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StandInHost {
  public static final String LICENSE_KEY_SETTING = "license.key";
  public static final String INGEST_ENDPOINT = "fr.context.ingest.endpoint";
  public static final String CONFIG_EVENT_TOPIC = "transactionHeadersConfigEvent";

  private final Path storage;
  private final Framework framework;
  private final BundleContext context;
  private final HostConfiguration configuration;
  private final ContextIngestStandIn ingest;
  private final boolean ingestSetting;
  private final String sessionId = UUID.randomUUID().toString();
  private final Map<String, Object> components = new LinkedHashMap<String, Object>();

  /**
   * The host's configuration: the settings it was given; a change sends the configuration event.
   */
  public class HostConfiguration implements IConfiguration {
    private final Properties settings;

    HostConfiguration(Properties settings) {
      this.settings = settings;
    }

    public void set(String key, String value) {
      settings.setProperty(key, value);
      sendEvent(CONFIG_EVENT_TOPIC);
    }

    @Override
    public boolean getBooleanValueOrDefault(String key, boolean def) {
      String value = settings.getProperty(key);
      return value == null ? def : Boolean.parseBoolean(value);
    }

    @Override
    public String getStringValueOrDefault(String key, String def) {
      return settings.getProperty(key, def);
    }

    @Override
    public int getIntValueOrDefault(String key, int def) {
      String value = settings.getProperty(key);
      return value == null ? def : Integer.parseInt(value);
    }

    @Override
    public String getEncodedValue(String key) {
      return settings.getProperty(key);
    }
  }

  private StandInHost(Properties settings) throws Exception {
    storage = Files.createTempDirectory("host-framework");
    Map<String, String> frameworkConfig = new HashMap<String, String>();
    frameworkConfig.put(Constants.FRAMEWORK_STORAGE, storage.toString());
    frameworkConfig.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    frameworkConfig.put("felix.service.urlhandlers", "false");
    framework = new FrameworkFactory().newFramework(frameworkConfig);
    framework.start();
    context = framework.getBundleContext();
    configuration = new HostConfiguration(settings);
    ingest = new ContextIngestStandIn();
    ingestSetting = System.getProperty(INGEST_ENDPOINT) == null;
    if (ingestSetting) {
      System.setProperty(INGEST_ENDPOINT, ingest.endpoint());
    }
  }

  /**
   * Starts the framework with the host's services and the toolkit's components.
   */
  public static StandInHost start(Properties settings) throws Exception {
    StandInHost host = new StandInHost(settings);
    host.registerHostServices();
    host.loadComponents();
    return host;
  }

  public BundleContext getBundleContext() {
    return context;
  }

  public HostConfiguration getConfiguration() {
    return configuration;
  }

  public ContextIngestStandIn getIngest() {
    return ingest;
  }

  public String getSessionId() {
    return sessionId;
  }

  /** The toolkit's component instances by component name, in the order they were activated. */
  public Map<String, Object> getComponents() {
    return components;
  }

  private void registerHostServices() {
    context.registerService(LogService.class, printing(LogService.class), null);
    context.registerService(IFusionLoggerService.class, printing(IFusionLoggerService.class), null);
    context.registerService(IConfiguration.class, configuration, null);
    ConfigurationHook.setInstance(configuration);
    context.registerService(ILicense.class, new ILicense() {
      @Override
      public String getLicenseKey() {
        return configuration.getStringValueOrDefault(LICENSE_KEY_SETTING, null);
      }
    }, null);
    context.registerService(ISessionProvider.class, new ISessionProvider() {
      @Override
      public String getSessionId() {
        return sessionId;
      }
    }, null);
    context.registerService(IVersion.class, new IVersion() {
      @Override
      public String getVersion() {
        return "1.0.0";
      }

      @Override
      public String getBuildNumber() {
        return "1";
      }

      @Override
      public String getBranch() {
        return "main";
      }

      @Override
      public String getCommitRevision() {
        return "stand-in";
      }
    }, null);
    context.registerService(IDecompilerImpl.class, new ProcyonDecompilerImpl(), null);
  }

  /**
   * A logger that prints each message with its level and throwable; isLoggable answers from INFO up.
   */
  private static <T> T printing(Class<T> type) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
      @Override
      public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("log")) {
          StringBuilder line = new StringBuilder("[host log]");
          for (Object arg : args) {
            if (arg instanceof Throwable) {
              ((Throwable) arg).printStackTrace(System.out);
            } else if (arg != null && !(arg instanceof ServiceReference)) {
              line.append(' ').append(arg);
            }
          }
          System.out.println(line);
        } else if (method.getName().equals("isLoggable")) {
          return ((Level) args[1]).intValue() >= Level.INFO.intValue();
        } else if (method.getReturnType() == boolean.class) {
          return false;
        }
        return null;
      }
    }));
  }

  /**
   * Each component is created once its mandatory references can be bound: its references are
   * bound, it is activated and registered under the services its descriptor provides.
   */
  private void loadComponents() throws Exception {
    List<Element> pending = new ArrayList<Element>();
    for (URL folder : Collections.list(getClass().getClassLoader().getResources("OSGI-INF"))) {
      File[] descriptors = new File(folder.toURI()).listFiles();
      Arrays.sort(descriptors);
      for (File descriptor : descriptors) {
        pending.add(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor).getDocumentElement());
      }
    }
    boolean progress = true;
    while (progress) {
      progress = false;
      for (Iterator<Element> iterator = pending.iterator(); iterator.hasNext();) {
        Element component = iterator.next();
        if (satisfied(component)) {
          load(component);
          iterator.remove();
          progress = true;
        }
      }
    }
    if (!pending.isEmpty()) {
      throw new IllegalStateException("Unsatisfied component " + pending.get(0).getAttribute("name"));
    }
  }

  private boolean satisfied(Element component) {
    for (Element reference : children(component, "reference")) {
      // A reference whose cardinality attribute is absent reads as an empty string here, so it
      // counts as optional and never holds a component back. Declarative Services takes an absent
      // cardinality as 1..1, which is mandatory.
      if (reference.getAttribute("cardinality").startsWith("1") && context.getServiceReference(reference.getAttribute("interface")) == null) {
        return false;
      }
    }
    return true;
  }

  private void load(Element component) throws Exception {
    String name = component.getAttribute("name");
    Class<?> type = Class.forName(children(component, "implementation").get(0).getAttribute("class"));
    Object instance = type.getDeclaredConstructor().newInstance();
    // References are bound once, when the component loads, and no unbind method is ever called. A
    // service registered later is not bound to a component that is already active. Declarative
    // Services binds and unbinds dynamic and multiple references as services come and go.
    for (Element reference : children(component, "reference")) {
      String service = reference.getAttribute("interface");
      List<ServiceReference<?>> bound = new ArrayList<ServiceReference<?>>();
      if (reference.getAttribute("cardinality").endsWith("n")) {
        ServiceReference<?>[] all = context.getServiceReferences(service, null);
        bound.addAll(all == null ? Collections.<ServiceReference<?>>emptyList() : Arrays.asList(all));
      } else {
        ServiceReference<?> best = context.getServiceReference(service);
        if (best != null) {
          bound.add(best);
        }
      }
      for (ServiceReference<?> serviceReference : bound) {
        call(instance, reference.getAttribute("bind"), context.getService(serviceReference));
      }
    }
    String activate = component.getAttribute("activate");
    // Only a one-argument method whose parameter accepts the ComponentContext proxy is called. A
    // no-argument activate, or one taking a BundleContext or a Map, is skipped without a word.
    // Declarative Services accepts all of these signatures.
    call(instance, activate.isEmpty() ? "activate" : activate, componentContext(name));
    List<String> provides = new ArrayList<String>();
    for (Element provide : children(component, "provide")) {
      provides.add(provide.getAttribute("interface"));
    }
    if (!provides.isEmpty()) {
      Hashtable<String, Object> properties = new Hashtable<String, Object>();
      properties.put("component.name", name);
      context.registerService(provides.toArray(new String[0]), instance, properties);
    }
    components.put(name, instance);
  }

  private static List<Element> children(Element parent, String tag) {
    List<Element> found = new ArrayList<Element>();
    NodeList nodes = parent.getElementsByTagName(tag);
    for (int i = 0; i < nodes.getLength(); i++) {
      found.add((Element) nodes.item(i));
    }
    return found;
  }

  /**
   * Calls the one-argument method of that name, of any access, that takes the argument; none
   * there is no call.
   */
  private static void call(Object instance, String methodName, Object argument) throws Exception {
    for (Class<?> type = instance.getClass(); type != null; type = type.getSuperclass()) {
      for (Method method : type.getDeclaredMethods()) {
        if (method.getName().equals(methodName) && method.getParameterTypes().length == 1
            && method.getParameterTypes()[0].isInstance(argument)) {
          method.setAccessible(true);
          method.invoke(instance, argument);
          return;
        }
      }
    }
  }

  private ComponentContext componentContext(final String name) {
    return (ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ComponentContext.class},
        new InvocationHandler() {
          @Override
          public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getName().equals("getBundleContext")) {
              return context;
            }
            if (method.getName().equals("getProperties")) {
              Hashtable<String, Object> properties = new Hashtable<String, Object>();
              properties.put("component.name", name);
              return properties;
            }
            // Any ComponentContext method other than getBundleContext and getProperties throws
            // here. Declarative Services implements them all, for example locateService.
            throw new UnsupportedOperationException(method.getName());
          }
        });
  }

  /**
   * The event admin's part: hands the event to the handlers registered for its topic.
   */
  void sendEvent(String topic) {
    try {
      for (ServiceReference<EventHandler> handler : context.getServiceReferences(EventHandler.class, "(" + EventConstants.EVENT_TOPIC + "=" + topic + ")")) {
        context.getService(handler).handleEvent(new Event(topic, new HashMap<String, Object>()));
      }
    } catch (org.osgi.framework.InvalidSyntaxException e) {
      throw new IllegalArgumentException(topic, e);
    }
  }

  /**
   * Deactivates the components in reverse order, then stops the framework and the ingest stand-in.
   */
  public void stop() throws Exception {
    List<Map.Entry<String, Object>> loaded = new ArrayList<Map.Entry<String, Object>>(components.entrySet());
    Collections.reverse(loaded);
    for (Map.Entry<String, Object> component : loaded) {
      // The services a component provides are still registered while its deactivate runs;
      // framework.stop removes them only afterwards. Declarative Services unregisters a
      // component's services before it deactivates the component.
      call(component.getValue(), "deactivate", componentContext(component.getKey()));
    }
    framework.stop();
    framework.waitForStop(10000);
    ingest.stop();
    if (ingestSetting) {
      System.clearProperty(INGEST_ENDPOINT);
    }
    Iterator<Path> paths = Files.walk(storage).sorted(Comparator.reverseOrder()).iterator();
    while (paths.hasNext()) {
      Files.delete(paths.next());
    }
  }

  /**
   * Starts the host with the JVM's system properties as its settings, prints what the toolkit
   * registered, asks the JMX service one question and stops.
   */
  public static void main(String[] args) throws Exception {
    StandInHost host = start(System.getProperties());
    for (Map.Entry<String, Object> component : host.getComponents().entrySet()) {
      ServiceReference<?>[] registered = host.context.getServiceReferences((String) null, "(component.name=" + component.getKey() + ")");
      String services = registered == null ? "(no service)" : Arrays.toString((String[]) registered[0].getProperty(Constants.OBJECTCLASS));
      System.out.println("registered " + component.getKey() + " -> " + services);
    }
    IJMXService jmx = host.context.getService(host.context.getServiceReference(IJMXService.class));
    System.out.println("IJMXService.queryJMX(\"java.lang:type=Runtime\", null) -> " + jmx.queryJMX("java.lang:type=Runtime", null));
    host.stop();
  }
}
