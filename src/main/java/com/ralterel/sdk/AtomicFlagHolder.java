package com.ralterel.sdk;

import sun.misc.Unsafe;

public abstract class AtomicFlagHolder
{
    public static final Unsafe UNSAFE;
    public static final long stateOffset;
    public static final VolatileIntHolder state;

    static
    {
        state = new VolatileIntHolder();
        UNSAFE = UnsafeHolder.UNSAFE;
        try
        {
            // Offset of field "a" for the raw writes below; failure aborts class initialisation.
            stateOffset = UNSAFE.objectFieldOffset(VolatileIntHolder.class.getDeclaredField("a"));
        }
        catch (Exception ex)
        {
            throw new ExceptionInInitializerError(ex);
        }
    }

    public static void resetOrdered()
    {
        // Ordered write of zero: not reordered with earlier writes, but not made visible at once.
        UNSAFE.putOrderedInt(state, stateOffset, 0);
    }

    public static void resetVolatile()
    {
        // Full volatile write of zero, visible to other threads immediately.
        UNSAFE.putIntVolatile(state, stateOffset, 0);
    }
}
