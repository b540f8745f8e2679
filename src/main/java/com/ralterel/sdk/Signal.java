/*
 * Declares no members; CompletionTask implements it only as a tag.
 */
package com.ralterel.sdk;

public interface Signal {}
