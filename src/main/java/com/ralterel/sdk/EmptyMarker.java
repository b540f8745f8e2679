/*
 * An interface with no members, so implementing it adds only the type.
 */
package com.ralterel.sdk;

public interface EmptyMarker {
}
