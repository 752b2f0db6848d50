/*
 * Tests the context store service against the shared host's ingest. A post must record its type,
 * tags, a credential and the parsed JSON. blobToJson must reject some inputs and compact a JSON
 * string. Query and endpoint strings must be built with encoding, and nothing may be sent while
 * the licence service is unbound. Counts taken before each post index the new records, because the
 * shared ingest also holds what other tests stored.
 */
package com.valbevan.fusionreactor.plugin.toolkit.contextstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.host.ContextIngestStandIn;
import com.valbevan.fusionreactor.host.HostFixture;
import com.valbevan.fusionreactor.osgi.IContextStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ContextStoreTest {
  private static IContextStore store;
  private static ContextIngestStandIn ingest;

  @BeforeAll
  static void start() throws Exception {
    store = HostFixture.service(IContextStore.class);
    ingest = HostFixture.host().getIngest();
  }

  @Test
  void postsJsonAndMapBlobsWithTagsAndCredential() throws Exception {
    // The new record's index is the size before posting; e.g. with 3 earlier records the first
    // post lands at index 3.
    int before = ingest.stored().size();
    assertTrue(store.post("thread-dump", "{\"a\":1}", Collections.singletonMap("host", "h1")));
    ContextIngestStandIn.StoredContext stored = ingest.stored().get(before);
    assertEquals("thread-dump", stored.type);
    assertEquals("host=h1", stored.tags);
    // The credential is the host's session id and the licence key from HostFixture's settings,
    // joined by a colon.
    assertEquals(HostFixture.host().getSessionId() + ":" + HostFixture.LICENCE_KEY, stored.credential);
    // Parsed JSON numbers come back as Long, so the value 1 compares equal only to 1L.
    assertEquals(Collections.singletonMap("a", 1L), stored.json);

    Map<String, Object> blob = new HashMap<String, Object>();
    blob.put("b", "two");
    assertTrue(store.post("heap", blob, null));
    stored = ingest.stored().get(before + 1);
    assertEquals("heap", stored.type);
    // A null tags map gives null tags, not an empty string.
    assertEquals(null, stored.tags);
    assertEquals(blob, stored.json);
  }

  @Test
  void blobRules() {
    ContextStoreImpl impl = new ContextStoreImpl();
    // Null, an empty string, an empty map, a value that is neither string nor map, and unparseable
    // text each throw; the blob's text is the failure message.
    for (Object blob : new Object[] {null, "", Collections.emptyMap(), 42, "not json"}) {
      assertThrows(IllegalArgumentException.class, () -> impl.blobToJson(blob), String.valueOf(blob));
    }
    // Whitespace around the JSON and between its tokens is dropped.
    assertEquals("{\"a\":1}", impl.blobToJson(" {\"a\" : 1} "));
  }

  @Test
  void endpointAndQueryBuilding() throws Exception {
    ContextStoreImpl impl = new ContextStoreImpl();
    Map<String, String> tags = new LinkedHashMap<String, String>();
    tags.put("a", "1");
    tags.put("b", "2");
    assertEquals("?a=1&b=2", impl.mapToQueryParameters(tags));
    // The key's space becomes '+', and the value's '&' and '=' become %26 and %3D, so the value
    // cannot split into extra parameters.
    assertEquals("?a+b=1%26c%3D2", impl.mapToQueryParameters(Collections.singletonMap("a b", "1&c=2")));
    // A null map gives an empty string with no "?".
    assertEquals("", impl.mapToQueryParameters(null));
    // The endpoint is the ingest base, then version "/" type, then the query as given, so the base
    // must already end with a slash.
    assertEquals(ingest.endpoint() + "v3/t?a=1", impl.getEndpoint("v3", "t", "?a=1"));
    // An empty version, a null type or a null query each throw IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> impl.getEndpoint("", "t", ""));
    assertThrows(IllegalArgumentException.class, () -> impl.getEndpoint("v3", null, ""));
    assertThrows(IllegalArgumentException.class, () -> impl.getEndpoint("v3", "t", null));
  }

  @Test
  void withoutTheLicenceServiceNothingIsSent() throws Exception {
    // The cast works because the registered service is the ContextStoreImpl instance itself, as
    // LoadPluginTest checks; its licenseService field is read directly.
    ContextStoreImpl impl = (ContextStoreImpl) store;
    ILicense license = impl.licenseService;
    int before = ingest.stored().size();
    impl.unbindLicenseService(license);
    try {
      assertFalse(store.post("thread-dump", "{\"a\":1}", null));
      assertEquals(before, ingest.stored().size());
    } finally {
      // Rebinding in finally restores the shared service for later tests even when an assertion
      // fails.
      impl.bindLicenseService(license);
    }
  }
}
