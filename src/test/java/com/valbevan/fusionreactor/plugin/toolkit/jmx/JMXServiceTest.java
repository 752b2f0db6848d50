/*
 * Tests the JMX service from the host fixture against the platform MBean server. Counter beans are
 * registered under fixed names once before all tests. The tests then check pattern and
 * query-expression lookups, attribute reads and writes, invocation, proxies, the bean tree built
 * from key properties, and domain lookups in GeneralUtils. The beans live in the JVM-wide platform
 * server, so a value such as Count written by one test is seen by any test that runs after it.
 */
package com.valbevan.fusionreactor.plugin.toolkit.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbevan.fusionreactor.host.HostFixture;
import com.valbevan.fusionreactor.plugin.toolkit.utils.GeneralUtils;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JMXServiceTest {
  private static IJMXService jmx;

  /**
   * Under the standard MBean naming rule this public interface, named after the class plus
   * "MBean", defines the bean's management interface. Getters and setters become the attributes
   * Count and Label, getClusterName gives the read-only ClusterName, and add becomes an operation.
   */
  public interface CounterMBean {
    int getCount();

    void setCount(int count);

    String getLabel();

    void setLabel(String label);

    String getClusterName();

    int add(int a, int b);
  }

  public static class Counter implements CounterMBean {
    /**
     * The query test reads this starting value back as 1.
     */
    private int count = 1;
    private String label = "";

    public int getCount() {
      return count;
    }

    public void setCount(int count) {
      this.count = count;
    }

    public String getLabel() {
      return label;
    }

    public void setLabel(String label) {
      this.label = label;
    }

    public String getClusterName() {
      return "test-cluster";
    }

    public int add(int a, int b) {
      return a + b;
    }
  }

  /**
   * registerMBean throws for a name that is already registered, so this runs once per class. The
   * vertx, kafka and cassandra names exist for the GeneralUtils test.
   */
  @BeforeAll
  static void register() throws Exception {
    jmx = HostFixture.service(IJMXService.class);
    for (String name : new String[] {"toolkit.test:type=Single", "toolkit.test:type=Multi,name=one", "toolkit.test:type=Multi,name=two",
        "vertx.metrics:type=x", "kafka.consumer:type=x", "org.apache.cassandra.db:type=StorageService"}) {
      ManagementFactory.getPlatformMBeanServer().registerMBean(new Counter(), new ObjectName(name));
    }
  }

  @Test
  void queriesReadsInvokesAndProxies() throws Exception {
    assertTrue(jmx.getMBeanServers().contains(ManagementFactory.getPlatformMBeanServer()));
    Collection<String> names = new HashSet<String>(Arrays.asList("toolkit.test:type=Single", "toolkit.test:type=Multi,name=one", "toolkit.test:type=Multi,name=two"));
    assertEquals(names, jmx.queryJMX("toolkit.test:*", null));
    // A *:* pattern filtered by domain must give the same three names as the domain pattern,
    // leaving out the other domains.
    assertEquals(names, jmx.queryJMX("*:*", new DomainQueryExp("toolkit.test")));

    JMXResult runtime = jmx.queryJMX("java.lang:type=Runtime", null, "Uptime", "Missing").iterator().next();
    assertTrue(runtime.<Long>getAttribute("Uptime") > 0);
    // An unknown attribute name yields null instead of failing the whole query.
    assertNull(runtime.getAttribute("Missing"));
    assertEquals("long", runtime.getAttributeInfo("Uptime").getType());
    // The pattern's group captures "Runtime" from "java.lang:type=Runtime".
    assertEquals("Runtime", runtime.cutObjectName(java.util.regex.Pattern.compile("java.lang:type=(\\w+)")));

    assertEquals(Integer.valueOf(1), jmx.getAttribute("toolkit.test:type=Single", "Count"));
    // The result is a list, one entry per matching bean; one bean adding 2 and 3 gives [5].
    assertEquals(Collections.singletonList(5), jmx.attemptInvoke("toolkit.test:type=Single", null, "add", new Object[] {2, 3}, new String[] {"int", "int"}));
    assertEquals(1, jmx.getMetaData("toolkit.test:type=Single", null).size());
    CounterMBean proxy = jmx.createJMXProxies("toolkit.test:type=Single", null, CounterMBean.class, false, false).iterator().next();
    assertEquals("test-cluster", proxy.getClusterName());
    assertThrows(MalformedObjectNameException.class, () -> jmx.queryJMX("no colon", null));
  }

  @Test
  @SuppressWarnings("unchecked")
  void beanTreeLevelsFollowTheKeyProperties() {
    // Each level is a map keyed by BeanTreeNode, first by domain and then by each key property
    // value in turn. A bean with one key is a node holding its object name with an empty map, and
    // Multi holds one and two. These lookups pass null as the second argument and still find the
    // nodes.
    Map<BeanTreeNode, Object> domain = (Map<BeanTreeNode, Object>) jmx.getBeanTree().get(new BeanTreeNode("toolkit.test", null));
    assertEquals(2, domain.size());
    BeanTreeNode single = domain.keySet().stream().filter(n -> n.getKey().equals("Single")).findFirst().get();
    assertEquals("toolkit.test:type=Single", single.getObjectName());
    assertTrue(((Map<?, ?>) domain.get(single)).isEmpty());
    Map<BeanTreeNode, Object> multi = (Map<BeanTreeNode, Object>) domain.get(new BeanTreeNode("Multi", null));
    assertEquals(2, multi.size());
    assertTrue(multi.containsKey(new BeanTreeNode("one", null)) && multi.containsKey(new BeanTreeNode("two", null)));
  }

  @Test
  @SuppressWarnings("unchecked")
  void aSingleKeyBeanKeepsTheSubtreeOfABeanSharingItsFirstValue() throws Exception {
    // The two-key bean is registered before the one-key bean on purpose; the check is that the
    // later Pool bean keeps the subtree that name=a created.
    for (String name : new String[] {"toolkit.shared:type=Pool,name=a", "toolkit.shared:type=Pool"}) {
      ManagementFactory.getPlatformMBeanServer().registerMBean(new Counter(), new ObjectName(name));
    }
    Map<BeanTreeNode, Object> domain = (Map<BeanTreeNode, Object>) jmx.getBeanTree().get(new BeanTreeNode("toolkit.shared", null));
    assertTrue(((Map<?, ?>) domain.get(new BeanTreeNode("Pool", null))).containsKey(new BeanTreeNode("a", null)));
  }

  @Test
  void setAttributeParsesTheTypeOrFails() throws Exception {
    // The value arrives as a string and is parsed by the named type. An unparsable value, an
    // unknown type, an absent bean or a malformed name each give false rather than an exception.
    assertTrue(jmx.setAttribute("toolkit.test:type=Single", "Count", "int", "7"));
    assertEquals(Integer.valueOf(7), jmx.getAttribute("toolkit.test:type=Single", "Count"));
    assertTrue(jmx.setAttribute("toolkit.test:type=Single", "Label", "java.lang.String", "new label"));
    assertEquals("new label", jmx.getAttribute("toolkit.test:type=Single", "Label"));
    assertFalse(jmx.setAttribute("toolkit.test:type=Single", "Count", "int", "seven"));
    assertFalse(jmx.setAttribute("toolkit.test:type=Single", "Count", "no.such.Type", "7"));
    assertFalse(jmx.setAttribute("toolkit.test:type=Absent", "Count", "int", "7"));
    assertFalse(jmx.setAttribute("not a name", "Count", "int", "7"));
  }

  @Test
  void generalUtilsFindDomainsThroughTheService() {
    assertEquals("vertx.metrics", GeneralUtils.findVertx(jmx));
    assertEquals("kafka.consumer", GeneralUtils.findKafka(jmx));
    assertTrue(GeneralUtils.findCassandra(jmx));
    // The system property takes precedence over the registered domain, and clearing it in finally
    // keeps it from reaching other tests.
    System.setProperty("vertx.metrics.options.jmxdomain", "configured");
    try {
      assertEquals("configured", GeneralUtils.findVertx(jmx));
    } finally {
      System.clearProperty("vertx.metrics.options.jmxdomain");
    }
  }
}
