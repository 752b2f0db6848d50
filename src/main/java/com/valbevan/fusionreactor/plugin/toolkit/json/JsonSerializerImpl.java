/*
 * Converts objects to and from JSON text or the binary Smile encoding with Jackson, and applies or
 * removes NONE, GZIP or ZLIB compression around those bytes. Each serialize and deserialize
 * overload picks a mapper from the Type argument and wraps Jackson's failures in
 * SerializationException. A Type that is neither Smile nor Json, including null, ends in that same
 * exception. The compressed deserialize overloads first undo the compression, through decompress
 * for arrays or by wrapping the stream, and then pass the plain data to the uncompressed
 * overloads. Both mappers are static, so every component instance shares them.
 */
package com.valbevan.fusionreactor.plugin.toolkit.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.valbevan.fusionreactor.osgi.IJsonSerializer;
import com.valbevan.fusionreactor.osgi.SerializationException;
import com.valbevan.fusionreactor.plugin.toolkit.http.ZLibCompressor;
import com.valbevan.fusionreactor.toolkit.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IJsonSerializer.class)
public class JsonSerializerImpl implements IJsonSerializer{
	/**
	 * Plain JSON mapper shared by all instances. Jackson's ObjectMapper can be used from several
	 * threads once configured, and nothing here reconfigures it.
	 */
	private static ObjectMapper mapper = new ObjectMapper();
	/**
	 * Built on SmileFactory, so this mapper reads and writes the binary Smile form instead of
	 * text.
	 */
	private static ObjectMapper smileMapper = new ObjectMapper(new SmileFactory());

	@Override
	public String serialize(final Object responseMap) throws SerializationException {
		try {
			return mapper.writeValueAsString(responseMap);
		} catch (final JsonProcessingException e) {
			throw new SerializationException("Failed to serialize object", e);
		}
	}


	@Override
	public byte[] serializeWith(final Object responseMap, final Type type) throws SerializationException {
		// Smile output is binary, so it is produced directly as bytes. The Json branch instead
		// reuses serialize and encodes the text as UTF-8.
		if (type == Type.Smile) {
			try {
				return smileMapper.writeValueAsBytes(responseMap);
			} catch (final JsonProcessingException e) {
				throw new SerializationException("Failed to serialize object", e);
			}
		}
		if (type == Type.Json) {
			return serialize(responseMap).getBytes(StandardCharsets.UTF_8);
		}
		throw new SerializationException("Serialization type not supported!");
	}


	@Override
	public <T> T deserialize(final byte[] data, final Type type, final Class<T> clazz) throws SerializationException{
		if (type == Type.Smile) {
			try {
				return smileMapper.readValue(data, clazz);
			} catch (final IOException e) {
				throw new SerializationException("Failed to deserialize object", e);
			}
		}
		if (type == Type.Json) {
			try {
				return mapper.readValue(data, clazz);
			} catch (final IOException e) {
				throw new SerializationException("Failed to deserialize object", e);
			}
		}
		throw new SerializationException("Serialization type not supported!");
	}

	@Override
	public <T> T deserialize(final InputStream data, final Type type, final Class<T> clazz) throws SerializationException {
		if (type == Type.Smile) {
			try {
				return smileMapper.readValue(data, clazz);
			} catch (final IOException e) {
				throw new SerializationException("Failed to deserialize object", e);
			}
		}
		if (type == Type.Json) {
			try {
				return mapper.readValue(data, clazz);
			} catch (final IOException e) {
				throw new SerializationException("Failed to deserialize object", e);
			}
		}
		throw new SerializationException("Serialization type not supported!");
	}

	@Override
	public <T> T deserialize(final String data, final Type type, final Class<T> clazz) throws SerializationException{
		if (type == Type.Smile) {
			try {
				return smileMapper.readValue(data, clazz);
			} catch (final IOException e) {
				throw new SerializationException("Failed to deserialize object", e);
			}
		}
		if (type == Type.Json) {
			try {
				return mapper.readValue(data, clazz);
			} catch (final IOException e) {
				throw new SerializationException("Failed to deserialize object", e);
			}
		}
		throw new SerializationException("Serialization type not supported!");
	}

	/**
	 * The whole array is decompressed into memory first and then parsed by the byte[] overload. A
	 * null content fails inside decompress with NullPointerException.
	 */
	@Override
	public <T> T deserialize(final byte[] data, final Type type, final ECompression compression, final Class<T> clazz) throws SerializationException {
		return deserialize(decompress(data, compression), type, clazz);
	}

	/**
	 * Deserialize the data at stream using the serialization type and specified compression
	 *
	 * @param stream the input stream to read the data from
	 * @param type the serialization type to use
	 * @param compression the compression used
	 * @param clazz the class to deserialize to
	 * @param <T> the type of the returned object
	 *
	 * @return the deserialized data
	 *
	 * @throws SerializationException if a parsing error occurs
	 */
	public <T> T deserialize(final InputStream stream, final Type type, final ECompression compression, final Class<T> clazz) throws SerializationException {
		InputStream inflatorStream;
		// Switching on a null compression throws NullPointerException before any case is tried.
		switch (compression) {
		case NONE:
			inflatorStream = stream;
			break;
		case GZIP:
			try {
				// GZIPInputStream reads and checks the gzip header in its constructor, so input
				// that is not gzip fails here. The body is inflated lazily as Jackson reads it.
				inflatorStream = new GZIPInputStream(stream);
			} catch (IOException e) {
				throw new SerializationException("Unable to decompress stream", e);
			}
			break;
		case ZLIB:
			try {
				// ZLIB data is read fully into a byte array and inflated in one step, so the whole
				// payload is held in memory. Any Throwable, errors included, becomes a
				// SerializationException.
				inflatorStream = new ByteArrayInputStream(ZLibCompressor.decompress(StreamUtils.streamToBytes(stream)));
			} catch (Throwable throwable) {
				throw new SerializationException("Unable to decompresss stream", throwable);
			}
			break;
		default:
			throw new SerializationException("Can only decompress on of: " + Arrays.toString(ECompression.values()));
		}
		return deserialize(inflatorStream, type, clazz);
	}

	/**
	 * For NONE this returns the input array itself, not a copy, while GZIP and ZLIB return new
	 * arrays. A null content fails with NullPointerException before the compression is looked at.
	 */
	public byte[] compress(byte[] content, ECompression eCompression) throws SerializationException {
		if (content == null) {
			throw new NullPointerException("bytes is null");
		}
		switch (eCompression) {
		case NONE:
			return content;
		case GZIP:
			// The uncompressed length is only a starting capacity. The buffer grows if the gzip
			// output is larger, as it can be for tiny inputs because of the gzip header and
			// trailer.
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(content.length);
			try {
				try {
					GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
					gzipOutputStream.write(content);
					// Closing the gzip stream finishes the deflater and writes the trailer, so
					// this must come before toByteArray or the returned bytes would be incomplete.
					gzipOutputStream.close();
					return byteArrayOutputStream.toByteArray();
				} catch (IOException e) {
					throw new SerializationException("Error while compressing byte[].", e);
				}

			} finally {
				try {
					byteArrayOutputStream.close();
				} catch (IOException e) {
					throw new SerializationException("Error while compressing byte[].", e);
				}
			}
		case ZLIB:
			try {
				return ZLibCompressor.compress(content);
			} catch (Throwable e) {
				throw new SerializationException("Error while compressing byte[].", e);
			}
		default:
			throw new SerializationException("Can only decompress on of: " + Arrays.toString(ECompression.values()));
		}
	}


	/**
	 * Works like compress in reverse: NONE returns the same array, GZIP inflates through streams
	 * into a new array, and ZLIB delegates to ZLibCompressor. Only DataFormatException is caught
	 * for ZLIB, whereas compress wraps any Throwable.
	 */
	public byte[] decompress(byte[] content, ECompression eCompression) throws SerializationException {
		if (content == null) {
			throw new NullPointerException("bytes is null");
		}
		switch (eCompression) {
			case NONE:
				return content;
			case GZIP:
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(content);
				try {
					try {
						GZIPInputStream gzipInputStream = new GZIPInputStream(byteArrayInputStream);
						try {
							return StreamUtils.streamToBytes(gzipInputStream);
						} catch (IOException e) {
							throw new SerializationException("Error while decompressing byte[].", e);
						} finally {
							// Closes the gzip stream after reading, whether or not the read
							// failed. The outer finally then closes the underlying array stream.
							gzipInputStream.close();
						}
					} catch (IOException e) {
						throw new SerializationException("Error while decompressing byte[].", e);
					}
				} finally {
					try {
						byteArrayInputStream.close();
					} catch (IOException e) {
						throw new SerializationException("Error while decompressing byte[].", e);
					}
				}
			case ZLIB:
				try {
					return ZLibCompressor.decompress(content);
				} catch (DataFormatException e) {
					throw new SerializationException("Error while decompressing byte[].", e);
				}
			default:
				throw new SerializationException("Can only decompress on of: " + Arrays.toString(ECompression.values()));
		}
	}
}
