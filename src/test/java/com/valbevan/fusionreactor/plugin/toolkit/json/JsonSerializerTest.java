/*
 * Tests the JSON serializer service from the host fixture. It checks JSON text and Smile round
 * trips, a round trip through every ECompression mode for both byte arrays and streams, and
 * SerializationException for a missing type or corrupt input. DATA is a one-entry map that all
 * three tests use.
 */
package com.valbevan.fusionreactor.plugin.toolkit.json;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valbevan.fusionreactor.host.HostFixture;
import com.valbevan.fusionreactor.osgi.IJsonSerializer;
import com.valbevan.fusionreactor.osgi.IJsonSerializer.ECompression;
import com.valbevan.fusionreactor.osgi.IJsonSerializer.Type;
import com.valbevan.fusionreactor.osgi.SerializationException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JsonSerializerTest {
  private static IJsonSerializer json;
  private static final Map<String, Object> DATA = Collections.<String, Object>singletonMap("name", "value");

  @BeforeAll
  static void start() throws Exception {
    json = HostFixture.service(IJsonSerializer.class);
  }

  @Test
  void serializesAndDeserializesJsonAndSmile() throws Exception {
    assertEquals("{\"name\":\"value\"}", json.serialize(DATA));
    assertEquals(DATA, json.deserialize("{\"name\":\"value\"}", Type.Json, Map.class));
    byte[] smile = json.serializeWith(DATA, Type.Smile);
    // A Smile document begins with a header whose first byte is ':'.
    assertEquals(':', smile[0]);
    assertEquals(DATA, json.deserialize(smile, Type.Smile, Map.class));
    assertEquals(DATA, json.deserialize(new ByteArrayInputStream(smile), Type.Smile, Map.class));
    // serializeWith for Json must give exactly the UTF-8 bytes of the text serialize returns.
    assertArrayEquals(json.serialize(DATA).getBytes(StandardCharsets.UTF_8), json.serializeWith(DATA, Type.Json));
    Map<String, Object> accented = Collections.<String, Object>singletonMap("name", "caf\u00e9");
    // A non-ASCII character round trips only if both directions use the same encoding.
    assertEquals(accented, json.deserialize(json.serializeWith(accented, Type.Json), Type.Json, Map.class));
  }

  @Test
  void eachCompressionRoundTripsBytesAndStreams() throws Exception {
    byte[] plain = json.serializeWith(DATA, Type.Json);
    // Covers every enum value, NONE included. Only NONE may leave the bytes unchanged, and an
    // empty array must survive each mode.
    for (ECompression compression : ECompression.values()) {
      byte[] packed = json.compress(plain, compression);
      if (compression != ECompression.NONE) {
        assertNotEquals(new String(plain, StandardCharsets.UTF_8), new String(packed, StandardCharsets.ISO_8859_1));
      }
      assertArrayEquals(plain, json.decompress(packed, compression));
      assertArrayEquals(new byte[0], json.decompress(json.compress(new byte[0], compression), compression));
      assertEquals(DATA, json.deserialize(packed, Type.Json, compression, Map.class));
      assertEquals(DATA, json.deserialize(new ByteArrayInputStream(packed), Type.Json, compression, Map.class));
    }
    // 0x1f is the first byte of the gzip magic number, and 0x78 is the usual first byte of a zlib
    // header.
    assertEquals((byte) 0x1f, json.compress(plain, ECompression.GZIP)[0]);
    assertEquals((byte) 0x78, json.compress(plain, ECompression.ZLIB)[0]);
  }

  @Test
  void unsupportedTypeAndCorruptDataFail() throws Exception {
    // A null type is rejected with this exact message.
    assertEquals("Serialization type not supported!", assertThrows(SerializationException.class, () -> json.serializeWith(DATA, null)).getMessage());
    assertThrows(SerializationException.class, () -> json.deserialize("{}", null, Map.class));
    assertThrows(SerializationException.class, () -> json.deserialize("{oops", Type.Json, Map.class));
    byte[] junk = "not compressed".getBytes(StandardCharsets.UTF_8);
    assertThrows(SerializationException.class, () -> json.decompress(junk, ECompression.GZIP));
    assertThrows(SerializationException.class, () -> json.decompress(junk, ECompression.ZLIB));
    byte[] packed = json.compress(json.serializeWith(DATA, Type.Json), ECompression.ZLIB);
    // Cutting the last 4 bytes removes the zlib stream's Adler-32 trailer, so decompression must
    // fail and not return partial data.
    assertThrows(SerializationException.class, () -> json.decompress(Arrays.copyOf(packed, packed.length - 4), ECompression.ZLIB));
    assertThrows(SerializationException.class, () -> json.deserialize(new ByteArrayInputStream(junk), Type.Json, ECompression.ZLIB, Map.class));
  }
}
