package com.ralterel.sdk;

/**
 * A task handed to the SDK's async pool.
 */
public abstract class PoolTask {
    public abstract Object getResult();

    public abstract boolean exec();
}
