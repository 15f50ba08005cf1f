/*
 * A list resource bundle that maps message keys to English text for transport-layer failures: the
 * client and server HELLO handshake, the client ACK, key handling, session start, and reading,
 * writing, encrypting or decrypting packets. getName returns the base name that
 * ResourceBundle.getBundle needs to load this bundle, and getContents supplies the key/message
 * table.
 */
package com.ca.siteminder.sdk.agentapi.resources;

import java.util.ListResourceBundle;

/**
 * Class for holding SiteMinder messages for the tli package
 */
public class SmTliMessages extends ListResourceBundle {

	public SmTliMessages() {
		super();
	}

	/**
	 * The returned string must match this class's package and name exactly, or a getBundle lookup
	 * by it throws MissingResourceException.
	 */
	public static String getName() {
		return "com.ca.siteminder.sdk.agentapi.resources.SmTliMessages";
	}

	/**
	 * ListResourceBundle calls this to build its key lookup; it hands back the shared static array
	 * itself, not a copy.
	 */
	public Object[][] getContents() {
		return contents;
	}

	/**
	 * Each row is a key and its message; getString on a key absent from this table throws
	 * MissingResourceException.
	 */
	static final Object[][] contents = {
		{"M_NO_CRYPTO_PROVIDER", "Unable to get crypto provider."},
		{"M_TRANSPORT_INVALID", "Invalid/Unsupported network transport."},
		{"M_SHARED_SECRET_INVALID", "Shared secret invalid."},
		{"M_HELLO_HASH_ERROR", "Error hashing client HELLO."},
		{"M_HELLO_WRITE_ERROR", "Error writing client HELLO."},
		{"M_HELLO_HASH_INVALID", "Client HELLO hash invalid."},
		{"M_HELLO_READ_ERROR", "Error reading server HELLO."},
		{"M_HELLO_TRUNCATED", "Server HELLO truncated or too short."},
		{"M_HELLO_VERSION_INVALID", "Server HELLO version incorrect."},
		{"M_HELLO_DECRYPT_ERROR", "Error decrypting server HELLO."},
		{"M_HELLO_CNONCE_INVALID", "Server HELLO stale or invalid."},
		{"M_HELLO_SECRET_INVALID", "Shared secret update invalid."},
		{"M_HELLO_RANDOMGEN_ERROR", "random generator failure."},
		{"M_HELLO_KEY_ERROR", "crypto key failure."},
		{"M_ACK_ENCRYPT_ERROR", "Error encrypting client ACK."},
		{"M_ACK_WRITE_ERROR", "Error writing client ACK."},
		{"M_ENCRYPTION_KEY_ERROR", "Encryption Key Failure."},
		{"M_KEY_UNWRAP_ERROR", "Key Unwrap Failure."},
		{"M_INIT_SESSION_ERROR", "Unable to initiate session."},
		{"M_PACKET_ALLOC_ERROR", "Error allocating TLI packet."},
		{"M_PACKET_READ_ERROR", "Error reading TLI packet."},
		{"M_PACKET_DECRYPT_ERROR", "Error decrypting TLI packet."},
		{"M_PACKET_ENCRYPT_ERROR", "Error encrypting TLI packet."},
		{"M_PACKET_WRITE_ERROR", "Error writing TLI packet."}
	};
}
