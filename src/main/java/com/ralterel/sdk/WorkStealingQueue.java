/*
 * Holds PoolTasks in a ring array indexed by two ever-growing counters, base and top, which are
 * masked by the array length. Slots are read and written through Unsafe so that ordered, volatile
 * and compare-and-swap access can be mixed. push, tryUnpush, execLocalTasks, removeTask and
 * tryRemove work the top end, while poll and execTasks take from the base end. Every take clears
 * the slot atomically before using the task, so two threads racing for one slot cannot both get
 * it. Field a serves as the lock word for tryLock and tryRemove.
 */
package com.ralterel.sdk;

import java.util.concurrent.RejectedExecutionException;

import sun.misc.Unsafe;

public final class WorkStealingQueue {
    /**
     * A slot's address is ((index & (length - 1)) << arrayIndexShift) + arrayBaseOffset.
     */
    public static final int arrayBaseOffset;
    public static final int arrayIndexShift;
    public static final Unsafe U;

    /**
     * Offset of field a, the word that tryLock and tryRemove compare and swap.
     */
    public static final long statusOffset;

    public final ClassLoaderWrapper owner;
    public final ArrayAccess pool;

    // Lock word; its offset is resolved through the field name.
    public volatile int a;
    public int seed;
    public int hint;
    public int tag;
    public volatile int lockState;
    /**
     * Index of the oldest task; takers at this end advance it only after claiming the slot.
     */
    public volatile int base;
    /**
     * One past the newest task, so top - base is the task count and equal values mean empty.
     */
    public int top;

    /**
     * Length is always a power of two, 8192 at first and then doubled, so masking wraps indexes;
     * it stays null until growArray first runs.
     */
    public PoolTask[] slots;

    public WorkStealingQueue(ArrayAccess pool, ClassLoaderWrapper owner) {
        this.pool = pool;
        this.owner = owner;
        // Both counters start equal, so the queue starts empty; only their difference and their
        // low bits matter.
        this.top = 0x1000;
        this.base = 0x1000;
    }

    /**
     * Adds the task at top with an ordered store. It does so only when an array exists. If the
     * queue was empty before, the pool is signalled; if this push filled the array, the array
     * grows.
     */
    public final void push(PoolTask task) {
        int localTop = this.top;
        PoolTask[] localSlots = this.slots;
        if (localSlots != null) {
            int localCap = localSlots.length;

            if (localCap > 0) {
                long offset = ((long) ((localCap - 1) & localTop) << arrayIndexShift) + arrayBaseOffset;
                ArrayAccess localPool = this.pool;

                this.top = localTop + 1;

                U.putOrderedObject(localSlots, offset, task);
                int localSize = this.base - localTop;
                if (localSize == 0 && localPool != null) {
                    AtomicFlagHolder.resetVolatile();

                    localPool.signalWork();
                } else if (localSize + localCap == 1) {
                    this.growArray();
                }
            }
        }
    }


    /**
     * Doubles the capacity, starting at 8192, and throws RejectedExecutionException beyond
     * 67108864. The new array is installed first, then each task from base to top is moved by
     * CAS-ing its old slot to null, so a task another thread already claimed is not copied too.
     */
    public final void growArray() {
        PoolTask[] oldSlots = this.slots;
        int oldCap = oldSlots != null ? oldSlots.length : 0;
        int cap = oldCap > 0 ? oldCap << 1 : 1 << 13;
        if (cap < 8192 || cap > 67108864) {
            throw new RejectedExecutionException("Queue capacity exceeded");
        }
        PoolTask[] newSlots = this.slots = new PoolTask[cap];

        if (oldSlots != null) {
            int oldMask;
            if ((oldMask = oldCap - 1) > 0) {
                int b;
                int top;
                if ((top = this.top) - (b = this.base) > 0) {
                    PoolTask[] a = oldSlots;
                    int mask = cap - 1;

                    do {
                        long offset = ((long) (b & oldMask) << arrayIndexShift) + arrayBaseOffset;
                        PoolTask t;
                        if ((t = (PoolTask) U.getObjectVolatile(a, offset)) != null && U.compareAndSwapObject(a, offset, t, null)) {
                            newSlots[b & mask] = t;
                        }
                    } while (++b != top);

                    AtomicFlagHolder.resetOrdered();
                }
            }
        }
    }

    /**
     * Takes the oldest task. If base moved between reads, another taker won and the loop retries.
     * A null slot with exactly one task left returns null, while a null slot with more tasks left
     * is retried.
     */
    public final PoolTask poll() {
        while (true) {
            int bTS = this.base;
            int localTop = this.top;
            PoolTask[] localSlots;
            int sz;
            int len;
            if ((localSlots = this.slots) == null || (sz = bTS - localTop) >= 0 || (len = localSlots.length) <= 0) {
                return null;
            }
            long offset = ((long) ((len - 1) & bTS) << arrayIndexShift) + arrayBaseOffset;
            PoolTask t = (PoolTask) U.getObjectVolatile(localSlots, offset);

            if (bTS != this.base) {
                continue;
            }

            if (t != null) {
                if (U.compareAndSwapObject(localSlots, offset, t, null)) {
                    this.base = bTS + 1;
                    return t;
                }
            } else if (sz == -1) {
                break;
            }
        }

        return null;
    }

    /**
     * Removes the task only if it is the newest one, by CAS-ing the top slot to null and then
     * lowering top.
     */
    public final boolean tryUnpush(PoolTask task) {
        int localBase = this.base;
        int localTop = this.top;
        PoolTask[] slots;
        int slen;
        if ((slots = this.slots) != null && localBase != localTop && (slen = slots.length) > 0) {
            int s = localTop - 1;
            long nextIndex = ((long) ((slen - 1) & s) << arrayIndexShift) + arrayBaseOffset;

            if (U.compareAndSwapObject(slots, nextIndex, task, null)) {
                this.top = s;
                AtomicFlagHolder.resetOrdered();
                return true;
            }
        }
        return false;
    }

    /**
     * Drains the queue through poll and calls cancel(false) on each task whose state is not
     * negative; a throw from cancel is ignored.
     */
    public final void cancelAll() {
        PoolTask task;
        while ((task = this.poll()) != null) {
            if (task.state >= 0) {
                try {
                    task.cancel(false);
                } catch (Throwable ignore) {
                    continue;
                }
            }
        }
    }

    /**
     * Runs tasks newest first, each claimed by clearing its slot atomically so a concurrent poll
     * cannot take it too. A limit of 0 means no limit. It stops when the queue is empty or the
     * top slot is null.
     */
    public final void execLocalTasks(int limit) {
        int remaining = limit;

        do {
            int b = this.base;
            int t = this.top;
            PoolTask[] slots;
            int m;
            int s;
            PoolTask task;
            if ((slots = this.slots) == null || b == t || (m = slots.length) <= 0
                    || (task = (PoolTask) U.getAndSetObject(slots, ((long) ((m - 1) & (s = t - 1)) << arrayIndexShift) + arrayBaseOffset, null)) == null) {
                return;
            }
            top = s;
            AtomicFlagHolder.resetOrdered();
            task.execute();
        } while (remaining == 0 || --remaining != 0);

    }

    /**
     * Runs tasks oldest first, each claimed by clearing its slot atomically. A limit of 0 means no
     * limit. A null slot (a task taken by another thread) with more than one task remaining is
     * retried.
     */
    public final void execTasks(int limit) {
        int executed = 0;
        while (true) {
            int t = this.base;
            int localTop = this.top;
            PoolTask[] a;
            int sz;
            int m;
            if ((a = slots) == null || (sz = t - localTop) >= 0 || (m = a.length) <= 0) {
                return;
            }
            int id = t + 1;
            PoolTask task;
            // getAndSet claims the slot, and base advances only for the thread that got a non-null
            // task.
            if ((task = (PoolTask) U.getAndSetObject(a, ((long) ((m - 1) & t) << arrayIndexShift) + arrayBaseOffset, null)) != null) {
                base = id;
                task.execute();
                if (limit == 0 || ++executed != limit) {
                    continue;
                }
            } else if (sz != -1) {
                executed = 0;
                continue;
            }
            return;
        }
    }


    /**
     * Scans down from the newest slot and stops at the first null. If the CAS claims the task, top
     * drops by one, each newer task shifts one slot down to close the gap, and the task runs on
     * this thread.
     */
    public final void removeTask(PoolTask task) {
        int localTop;
        PoolTask[] a;
        int len;
        if (base - (localTop = top) < 0 && (a = slots) != null && (len = a.length) > 0) {
            int m = len - 1;
            int s = localTop - 1;
            int j = s;
            while (true) {
                long position = ((j & m) << arrayIndexShift) + arrayBaseOffset;
                PoolTask t;
                if ((t = (PoolTask) U.getObject(a, position)) == null) {
                    return;
                }

                if (t == task) {
                    if (U.compareAndSwapObject(a, position, t, null)) {
                        top = s;
                        // For example, with tasks at 5..8, removing the one at 6 moves 7 into 6
                        // and 8 into 7, matching the new top of 8.
                        while (j != s) {
                            int next = j + 1;
                            long rPosition = ((next & m) << arrayIndexShift) + arrayBaseOffset;
                            PoolTask r = (PoolTask) U.getObject(a, rPosition);
                            U.putObjectVolatile(a, rPosition, null);
                            U.putOrderedObject(a, ((j & m) << arrayIndexShift) + arrayBaseOffset, r);
                            j = next;
                        }

                        AtomicFlagHolder.resetOrdered();
                        t.execute();
                    }
                    return;
                }
                j--;
            }
        }
    }

    /**
     * Claims the lock word a by swapping 0 to 1, and returns false if it is already held.
     */
    public final boolean tryLock() {
        return U.compareAndSwapInt(this, statusOffset, 0, 1);
    }

    /**
     * Acts only when the task is the newest one. Under the lock it rechecks that top and the array
     * are unchanged, clears the slot by CAS and lowers top, then releases the lock with an ordered
     * store of 0. A held lock or any mismatch returns false.
     */
    public final boolean tryRemove(PoolTask task) {
        boolean removed = false;
        PoolTask[] slots;
        int slen;
        int size = this.top - 1;
        long offset;
        if ((slots = this.slots) != null && (slen = slots.length) > 0) {
            offset = ((long) ((slen - 1) & size) << arrayIndexShift) + arrayBaseOffset;
            if ((PoolTask) U.getObject(slots, offset) == task && U.compareAndSwapInt(this, statusOffset, 0, 1)) {
                if (this.top == size + 1 && this.slots == slots && U.compareAndSwapObject(slots, offset, task, null)) {
                    this.top = size;
                    removed = true;
                }

                U.putOrderedInt(this, statusOffset, 0);
            }
        }
        return removed;
    }

    static {
        Unsafe unsafe = UnsafeHolder.UNSAFE;
        U = unsafe;
        try {
            statusOffset = unsafe.objectFieldOffset(WorkStealingQueue.class.getDeclaredField("a"));
            arrayBaseOffset = unsafe.arrayBaseOffset(PoolTask[].class);
            int s;
            // s & (s - 1) is zero only for powers of two, which the shift-based addressing needs.
            if (((s = unsafe.arrayIndexScale(PoolTask[].class)) & s - 1) != 0) {
                throw new ExceptionInInitializerError("array index scale not a power of two");
            } else {
                // The shift is log2 of the scale: a scale of 4 gives 31 - 29 = 2, and a scale of 8
                // gives 3.
                arrayIndexShift = 31 - Integer.numberOfLeadingZeros(s);
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

}
