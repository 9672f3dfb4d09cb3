/*
 * Keeps a list of PoolItems guarded by one static lock, so every pool instance synchronizes on the
 * same monitor. acquire() takes items from the front and the release methods append at the back,
 * which makes the pool first-in, first-out. Exceptions inside the locked blocks are swallowed:
 * acquire() then returns null, and the release methods return without reporting anything.
 */
package pool;

import java.util.ArrayList;
import java.util.List;

/**
 * Bounded pool of {@link PoolItem}s; the oldest entries are dropped when it grows too large.
 */
public final class ObjectPool {

    public static final Object LOCK = new Object();
    private static final int MAX_SIZE = 50;
    private static final int CUT_SIZE = 10;
    public ArrayList<PoolItem> items;

    public final PoolItem acquire() {
        synchronized (LOCK) {
            try {
                if (!items.isEmpty()) {
                    return items.remove(0);
                }
            } catch (Exception e) {
            }
            return null;
        }
    }

    public final void release(PoolItem item) {
        synchronized (LOCK) {
            try {
                final int size = items.size();

                // Trimming starts only above 50 items, so the list can reach 51; releasing into a
                // list of 51 drops the oldest 10 and leaves 42.
                if (size > MAX_SIZE) {
                    final ArrayList<PoolItem> reduced = new ArrayList<>();
                    for (int i = CUT_SIZE; i < size; i++) {
                        reduced.add(items.get(i));
                    }
                    reduced.add(item);
                    items = reduced;
                } else {
                    items.add(item);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Adds all previously acquired items back into the pool.
     * Once the items have been released they can be reused by acquire().
     */
    public final void releaseAll(List<PoolItem> toRelease) {
        if (toRelease == null || toRelease.isEmpty()) {
            return;
        }

        synchronized (LOCK) {
            try {
                final int size = items.size();
                final int totalItemCount = size + toRelease.size();

                // Whatever the split, a trimmed list ends with the newest 40 items. For example,
                // 45 held plus 10 released keeps held items 15 to 44 and all 10 new ones, while 5
                // held plus 60 released keeps only released items 20 to 59.
                if (totalItemCount > MAX_SIZE) {
                    final ArrayList<PoolItem> reduced = new ArrayList<>();
                    final int newSize = totalItemCount - MAX_SIZE + CUT_SIZE;

                    if (newSize < size) {
                        for (int i = newSize; i < size; i++) {
                            reduced.add(items.get(i));
                        }
                        reduced.addAll(toRelease.subList(0, toRelease.size()));
                    } else {
                        for (int i = newSize - size; i < toRelease.size(); i++) {
                            reduced.add(toRelease.get(i));
                        }
                    }

                    items = reduced;
                } else {
                    items.addAll(toRelease);
                }
            } catch (Exception e) {
            }
        }
    }
}
