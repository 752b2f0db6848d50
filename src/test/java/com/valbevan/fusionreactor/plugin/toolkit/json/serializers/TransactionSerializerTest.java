/*
 * Tests the transaction serializer service. A transaction tree becomes a map with child maps under
 * "subs", and a limit culls subtransactions or whole masters. The tests also check that a custom
 * visitor walks each tree, that serializers registered in the bundle context are chosen by flavor,
 * and that header names come from the host configuration. txn() builds the fixtures, and
 * ConversionToolsTest uses it as well.
 */
package com.valbevan.fusionreactor.plugin.toolkit.json.serializers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionTraverser;
import com.valbevan.fusionreactor.host.HostFixture;
import com.valbevan.fusionreactor.host.StandInHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TransactionSerializerTest {
  private static ITransactionSerializerService service;

  @BeforeAll
  static void start() throws Exception {
    service = HostFixture.service(ITransactionSerializerService.class);
  }

  /**
   * Times 1000 to 1500 give the dur of 500 that the serialized map reports.
   */
  static BaseTransaction txn(String flavor, String id, BaseTransaction... children) {
    BaseTransaction txn = new BaseTransaction(flavor, id);
    txn.setThread(Thread.currentThread());
    txn.setTimes(1000, 1500);
    for (BaseTransaction child : children) {
      txn.addChild(child);
    }
    return txn;
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> subs(Map<String, Object> serialized) {
    return (List<Map<String, Object>>) serialized.get("subs");
  }

  @Test
  void transactionsBecomeMapsWithChildrenUnderSubs() {
    // The master has two children, but subs holds one entry, so the uemBrowser child is not
    // listed. A child names m1 as its parent, a grandchild names m1 as its master, and the master
    // itself has no mstr.
    BaseTransaction master = txn("WebRequest", "m1", txn("JDBCRequest", "c1", txn("JDBCRequest", "g1")), txn("uemBrowser", "u1"));
    Map<String, Object> map = service.serialize(master, true, -1, new HashMap<String, Object>());
    assertEquals("WebRequest", map.get("flv"));
    assertEquals("m1", map.get("id"));
    assertEquals(500L, map.get("dur"));
    assertNull(map.get("mstr"));
    assertEquals(1, subs(map).size());
    Map<String, Object> child = subs(map).get(0);
    assertEquals("m1", child.get("par"));
    assertEquals("m1", subs(child).get(0).get("mstr"));
    // With the second argument false, no subs key is written.
    assertFalse(service.serialize(master, false, -1, null).containsKey("subs"));
  }

  @Test
  void aLimitCullsSubtransactionsAndMastersOnRequest() {
    // A limit of 2 against four subtransactions keeps c1 and its child g1 and culls c2 and c3, so
    // cc is 2.
    BaseTransaction master = txn("WebRequest", "m1", txn("JDBCRequest", "c1", txn("JDBCRequest", "g1")), txn("JDBCRequest", "c2"), txn("JDBCRequest", "c3"));
    Map<String, Object> options = new HashMap<String, Object>();
    // Only the key's presence counts; its null value still makes the service write
    // OPT_OUTPUT_CULL_COUNT back into these options.
    options.put("OPT_OUTPUT_ADVISE_CULL_COUNT", null);
    Map<String, Object> map = service.serialize(Collections.singletonList(master), true, 2, options).get(0);
    assertEquals(1, subs(map).size());
    assertEquals(1, subs(subs(map).get(0)).size());
    assertEquals(2L, map.get("cc"));
    assertEquals(2, options.get("OPT_OUTPUT_CULL_COUNT"));

    List<BaseTransaction> masters = Arrays.asList(txn("WebRequest", "a"), txn("WebRequest", "b"), txn("WebRequest", "c"));
    // Without OPT_CULL_MASTERS a limit of 1 leaves all three masters; with it only one remains.
    assertEquals(3, service.serialize(masters, false, 1, new HashMap<String, Object>()).size());
    assertEquals(1, service.serialize(masters, false, 1, AConversionTools.<String>mapFromList("OPT_CULL_MASTERS")).size());
  }

  @Test
  void aCustomVisitorRunsOverEachTree() {
    final List<String> visited = new ArrayList<String>();
    // The visitor sees the tree top-down: m1, then c1, then g1.
    TransactionTraverser.TransactionVisitor<BaseTransaction> visitor = (transaction, argument) -> visited.add(transaction.getFullTransactionId());
    Map<String, Object> options = new HashMap<String, Object>();
    options.put("OPT_CUSTOM_VISITOR", visitor);
    service.serialize(txn("WebRequest", "m1", txn("JDBCRequest", "c1", txn("JDBCRequest", "g1"))), true, -1, options);
    assertEquals(Arrays.asList("m1", "c1", "g1"), visited);
  }

  @Test
  void registeredSerializersAreFoundByFlavor() throws Exception {
    StandInHost host = HostFixture.host();
    // Flavors are matched regardless of case, whether registered as one string or as an array. A
    // service registered with no flavor property is not used for Plain, which gets the built-in
    // map.
    register(host, "custom", "string");
    register(host, new String[] {"other", "Listed"}, "array");
    register(host, null, "none");
    assertEquals("string", service.serialize(txn("CUSTOM", "1"), false, -1, null).get("by"));
    assertEquals("array", service.serialize(txn("listed", "2"), false, -1, null).get("by"));
    assertEquals("Plain", service.serialize(txn("Plain", "3"), false, -1, null).get("flv"));
  }

  private static void register(StandInHost host, Object flavor, final String by) {
    Hashtable<String, Object> properties = new Hashtable<String, Object>();
    if (flavor != null) {
      properties.put("flavor", flavor);
    }
    host.getBundleContext().registerService(ITransactionSerializer.class,
        (txn, options, context) -> new HashMap<String, Object>(Collections.singletonMap("by", by)), properties);
  }

  @Test
  @SuppressWarnings("unchecked")
  void headerNamesComeFromTheConfigurationAndReloadOnItsEvent() throws Exception {
    StandInHost host = HostFixture.host();
    BaseTransaction web = txn("WebRequest", "w1");
    web.setProperty("Request/Header/X-One", "1");
    web.setProperty("Request/Header/X-Two", "2");
    web.setProperty("Response/Header/X-Res", "r");
    // Header names are separated by semicolons, and only Request/Header/ properties named here are
    // copied. A header list left unset gives null rather than an empty map.
    host.getConfiguration().set("request.header.names", "X-One");
    Map<String, Object> map = service.serialize(web, false, -1, null);
    assertEquals(Collections.singletonMap("X-One", "1"), map.get("req_h"));
    assertNull(map.get("resp_h"));

    // The next serialize call sees the new names without getting the service again.
    host.getConfiguration().set("request.header.names", "X-One;X-Two");
    host.getConfiguration().set("response.header.names", "X-Res");
    map = service.serialize(web, false, -1, null);
    assertEquals(2, ((Map<String, String>) map.get("req_h")).size());
    assertEquals(Collections.singletonMap("X-Res", "r"), map.get("resp_h"));

    BaseTransaction other = txn("Custom", "o1");
    other.setProperty("Request/Header/X-One", "1");
    // The Custom flavor gets no req_h here even though the header property is set.
    assertNull(service.serialize(other, false, -1, null).get("req_h"));
  }
}
