package com.ca.siteminder.sdk.agentapi.management;

/**
 * Interface that defines commands available for the execution by a management request.
 */
public interface SmManagementCommands
{
	/**
	 * Updates the affiliate domain encryption keys.
	 * <p>
	 * Used by an administrator to update the shared key
	 * used to perform data encryption. You can use this
	 * command to update keys maintained by the agent API.
	 * </p>
	 */
	public static final int AFFILIATE_KEY_UPDATE = 189;

	/**
	 * Updates the agent-next encryption keys.
	 * <p>
	 * Used by an administrator to update the shared key,
	 * the agent next key used to perform data encryption.
	 * You can use this command to update a session key
	 * maintained by the agent API.
	 * </p>
	 */
	public static final int AGENT_KEY_UPDATE_NEXT = 190;

	/**
	 * Updates the agent-last encryption keys.
	 * <p>
	 * Used by an administrator command to update the
	 * agent-last key used to perform data encryption.
	 * You can use this command to update the last
	 * session key maintained by the agent API.
	 * </p>
	 */
	public static final int AGENT_KEY_UPDATE_LAST = 191;

	/**
	 * Updates the agent-current encryption keys.
	 * <p>
	 * Used by an administrator to update the
	 * agent-current key used to perform data encryption.
	 * You can use this command to update the current
	 * session key maintained by the agent API.
	 * </p>
	 */
	public static final int AGENT_KEY_UPDATE_CURRENT = 192;

	/**
	 * Updates the agent-persistent encryption key.
	 * <p>
	 * Used by an administrator command to update
	 * the agent-persistent  key, the data-encryption key.
	 * You can use this command to update a persistent
	 * key maintained by the Cryptographic Module.
	 * </p>
	 */
	public static final int AGENT_KEY_UPDATE_PERSISTENT = 193;

	/**
	 * Flushes all cached items from the server cache.
	 * <p>
	 * Used by an administrator command to flush realms,
	 * children realms and user caches.
	 * </p>
	 */
	public static final int CACHE_FLUSH_ALL = 194;

	/**
	 * Flushes all cached items for all users.
	 * <p>
	 * Used by an administrator command to flush
	 * the user caches.
	 * </p>
	 */
	public static final int CACHE_FLUSH_ALL_USERS = 195;

	/**
	 * Flushes all cached items for the specified user.
	 * <p>
	 * Used by an administrator command to flush
	 * specific user cache items.
	 * </p>
	 */
	public static final int CACHE_FLUSH_THIS_USER = 196;

	/**
	 * Flushes all cached items for all realms.
	 * <p>
	 * Used by an administrator command to flush
	 * all realms and children realms.
	 * </p>
	 */
	public static final int CACHE_FLUSH_ALL_REALMS = 197;

	/**
	 * Flushes all cached items for a realm.
	 * <p>
	 * Used by an administrator command to flush
	 * realms and children realms with the specified
	 * realm.
	 * </p>
	 */
	public static final int CACHE_FLUSH_THIS_REALM = 198;
}
