/* Stand-in for the host agent's API (not part of the toolkit): the JSON serializer service type */
package com.valbevan.fusionreactor.osgi;

import java.io.InputStream;

public interface IJsonSerializer {
  enum Type {
    Json, Smile
  }

  enum ECompression {
    NONE, GZIP, ZLIB
  }

  String serialize(Object responseMap) throws SerializationException;

  byte[] serializeWith(Object responseMap, Type type) throws SerializationException;

  <T> T deserialize(byte[] data, Type type, Class<T> clazz) throws SerializationException;

  <T> T deserialize(InputStream data, Type type, Class<T> clazz) throws SerializationException;

  <T> T deserialize(String data, Type type, Class<T> clazz) throws SerializationException;

  <T> T deserialize(byte[] data, Type type, ECompression compression, Class<T> clazz) throws SerializationException;

  <T> T deserialize(InputStream stream, Type type, ECompression compression, Class<T> clazz) throws SerializationException;

  byte[] compress(byte[] content, ECompression eCompression) throws SerializationException;

  byte[] decompress(byte[] content, ECompression eCompression) throws SerializationException;
}
