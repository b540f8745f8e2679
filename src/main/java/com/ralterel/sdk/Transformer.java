/*
 * Maps one input object to an output. TransformTask passes it a failure's cause.
 */
package com.ralterel.sdk;

public interface Transformer {
    Object transform(Object input);
}
