/*
 * Tests AConversionTools, which turns thread info, lock lists, memory snapshots, throwable chains
 * and stack frames into maps with short keys. It also tests ATransactionPropertyExtractor, which
 * reads property names from a bundle resource and evaluates OGNL against a transaction. The thread
 * test parks a real worker thread so that ThreadMXBean reports both a held monitor and a lock
 * being waited on.
 */
package com.valbevan.fusionreactor.plugin.toolkit.json.serializers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.MemorySnapshot;
import com.valbevan.fusionreactor.host.HostFixture;
import com.valbevan.fusionreactor.toolkit.thread.ExtendedThreadInfo;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import ognl.OgnlException;

import org.junit.jupiter.api.Test;
import org.osgi.service.component.ComponentContext;

class ConversionToolsTest {

  @Test
  @SuppressWarnings("unchecked")
  void threadInfoBecomesAMapWithStackLocksAndTransaction() throws Exception {
    // The test thread takes the lock first. The worker then enters the monitor, signals, and parks
    // on the lock. ReentrantLock parks the thread, so the worker shows as WAITING and not BLOCKED.
    final Object monitor = new Object();
    final ReentrantLock lock = new ReentrantLock();
    final CountDownLatch holding = new CountDownLatch(1);
    lock.lock();
    Thread worker = new Thread(() -> {
      synchronized (monitor) {
        holding.countDown();
        lock.lock();
        lock.unlock();
      }
    }, "worker");
    worker.start();
    holding.await();
    // countDown runs before lock(), so the latch alone does not prove the worker is parked yet;
    // polling waits for that.
    while (worker.getState() != Thread.State.WAITING) {
      Thread.sleep(5);
    }
    // The two true flags ask for locked monitors and locked synchronizers, which the lock block is
    // built from.
    ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(new long[] {worker.getId()}, true, true)[0];
    ExtendedThreadInfo extended = new ExtendedThreadInfo(info, worker);
    BaseTransaction running = TransactionSerializerTest.txn("WebRequest", "t1");
    // Every method called on this proxy returns the fixture's bundle context, whichever method it
    // is.
    ComponentContext componentContext = (ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ComponentContext.class},
        (proxy, method, args) -> HostFixture.host().getBundleContext());
    try {
      // Passes the worker's id in the set, a function that returns the running transaction for any
      // thread, and a function that builds a profile id from a thread id.
      Map<String, Object> map = AConversionTools.assembleToMap(extended, Collections.singleton(worker.getId()), true,
          thread -> running, (short) 8, componentContext, threadId -> "profile-" + threadId, false);
      assertEquals("worker", map.get("n"));
      assertEquals("WAITING", map.get("ts"));
      assertEquals(1, map.get("dl"));
      assertFalse(((List<?>) map.get("s")).isEmpty());
      assertEquals("t1", ((Map<String, Object>) map.get("txns")).get("id"));
      assertEquals(Collections.singletonList("profile-" + worker.getId()), map.get("pid"));
      // the monitor held is listed; the lock waited on, which is also the park blocker, is not
      List<Map<String, Object>> locks = (List<Map<String, Object>>) map.get("l");
      assertEquals(1, locks.size());
      assertEquals("M", locks.get(0).get("lt"));
      // The lock's hex value is the identity hash code of the monitor object.
      assertEquals(AConversionTools.toHexString(System.identityHashCode(monitor)), locks.get(0).get("lh"));

      // Once the transaction is NASCENT, the list overload with no id set and no profile function
      // leaves out txns, dl and pid.
      running.setStatus(ETransactionStatus.NASCENT);
      map = AConversionTools.assembleToMap(Collections.singletonList(extended), null, true, thread -> running, (short) 8, componentContext, null, false).get(0);
      assertFalse(map.containsKey("txns") || map.containsKey("dl") || map.containsKey("pid"));
    } finally {
      lock.unlock();
      worker.join();
    }
  }

  @Test
  void lockBlockSkipsOnlyTheLockWaitedOn() {
    // Worked case: monitors carry hashes 1 and 2, ownable locks carry 2 and 3, and 2 is passed as
    // the hash waited on. Both entries with hash 2 are dropped, which leaves monitor 0x1, ownable
    // 0x3 and the blocker, reported by its class name. The monitor's stack depth of -1 is kept as
    // sf.
    MonitorInfo[] monitors = {new MonitorInfo("A", 1, -1, null), new MonitorInfo("B", 2, -1, null)};
    LockInfo[] ownables = {new LockInfo("C", 2), new LockInfo("D", 3)};
    Object blocker = new Object();
    List<Map<String, Object>> locks = AConversionTools.assembleLockBlock(monitors, ownables, blocker, 2);
    assertEquals(3, locks.size());
    assertEquals(Arrays.asList("M", "0x1", "O", "0x3", "P", "java.lang.Object"),
        Arrays.asList(locks.get(0).get("lt"), locks.get(0).get("lh"), locks.get(1).get("lt"), locks.get(1).get("lh"), locks.get(2).get("lt"), locks.get(2).get("lcn")));
    assertEquals(-1, locks.get(0).get("sf"));
  }

  @Test
  @SuppressWarnings("unchecked")
  void memoryThrowablesAndFrames() {
    Map<String, Object> memory = AConversionTools.memSnapshotToMap(new MemorySnapshot());
    // Key order is fixed as free, max, used, usedp, tot, and used equals tot minus free.
    assertEquals(Arrays.asList("free", "max", "used", "usedp", "tot"), Arrays.asList(memory.keySet().toArray()));
    assertEquals((Long) memory.get("tot") - (Long) memory.get("free"), memory.get("used"));

    BaseTransaction txn = new BaseTransaction("WebRequest", "e1");
    // With no trapped throwable the result is null, not an empty list; a chain is listed outer
    // first, then each cause.
    assertNull(AConversionTools.mapThrowables(txn));
    txn.setTrappedThrowable(new IllegalStateException("outer", new java.io.IOException("inner")));
    List<Map<String, Object>> chain = AConversionTools.mapThrowables(txn);
    assertEquals(Arrays.asList("java.lang.IllegalStateException", "java.io.IOException"), Arrays.asList(chain.get(0).get("type"), chain.get(1).get("type")));
    assertEquals("inner", chain.get(1).get("message"));

    // A line number of -2 marks a native method in StackTraceElement. Such a frame keeps only cn,
    // n and mn, with no file or line.
    Map<String, Object> nativeFrame = AConversionTools.assembleFrameBlock(new StackTraceElement[] {new StackTraceElement("C", "m", null, -2)}).get(0);
    assertEquals(Arrays.asList("cn", "n", "mn"), Arrays.asList(nativeFrame.keySet().toArray()));
    assertEquals(true, nativeFrame.get("n"));
    assertEquals("0xff", AConversionTools.toHexString(255));
    // A value that is not a number gives null.
    assertNull(AConversionTools.toHexString("255"));
  }

  /**
   * Binds the extractor to the fixture's bundle and the resource that names the properties to
   * extract.
   */
  static class RequestProperties extends ATransactionPropertyExtractor {
    RequestProperties(BaseTransaction txn) throws Exception {
      super(txn, HostFixture.host().getBundleContext(), "txn-properties.properties");
    }
  }

  @Test
  void propertiesNamedInABundleResourceAreExtractedAndOgnlEvaluates() throws Exception {
    BaseTransaction txn = TransactionSerializerTest.txn("WebRequest", "p1", TransactionSerializerTest.txn("JDBCRequest", "c1"));
    txn.setProperty("Request/URL", "/shop?id=7");
    txn.setProperty("Response/Status", 200);
    txn.setProperty("StartDate", new Date(0));
    txn.setSecureProperty("Request/URL", "/shop?id=*");
    // Plain extraction returns raw values with a Date turned into its toString text. Secure
    // extraction uses the secure value where one is set and keeps other keys with null.
    Map<String, Object> plain = new RequestProperties(txn).extract(false);
    assertEquals("/shop?id=7", plain.get("url"));
    assertEquals(200, plain.get("status"));
    assertEquals(new Date(0).toString(), plain.get("started"));
    Map<String, Object> secure = new RequestProperties(txn).extract(true);
    assertEquals("/shop?id=*", secure.get("url"));
    assertTrue(secure.containsKey("status") && secure.get("status") == null);

    // The expression is evaluated with the transaction as root, and an unknown property throws
    // OgnlException.
    assertEquals("WebRequest", ATransactionPropertyExtractor.ognl("flavor", txn));
    assertEquals(1, ATransactionPropertyExtractor.ognl("directChildren.size()", txn));
    assertThrows(OgnlException.class, () -> ATransactionPropertyExtractor.ognl("noSuchProperty", txn));
  }
}
