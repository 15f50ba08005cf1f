/*
 * Checks that Utils.getToken returns the text between matching tags, and an empty string when the
 * tags are absent.
 */
package com.talbevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UtilsTest
{
	@Test
	void getTokenFindsTheTokenBetweenItsTagsOrNothing()
	{
		assertEquals("alice", Utils.getToken("<user>alice</user>", "<user>", "</user>", 0));
		assertEquals("", Utils.getToken("<name>alice</name>", "<user>", "</user>", 0));
	}
}
