package com.valbevan.fusionreactor.plugin.toolkit.json.serializers;

/**
 * Thrown by an {@link ITransactionSerializer} that cannot serialize a transaction.
 */
public class SerializerException extends Exception {
	public SerializerException(String message) {
		super(message);
	}

	public SerializerException(String message, Throwable cause) {
		super(message, cause);
	}
}
