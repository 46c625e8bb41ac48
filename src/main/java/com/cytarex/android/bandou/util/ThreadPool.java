/*
 * Two executors share one daemon thread factory. FIFO is an unbounded cached pool behind execute,
 * executeDelay and executorMethod; LIFO has four threads over a deque that serves the newest task
 * first. The executorMethod variants find a method by name and argument types through methodTask,
 * findMethod and accepts, invoke it on a worker, and post the result to the main looper through
 * postResult.
 */
package com.cytarex.android.bandou.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Background workers. Every ThreadPoolMethodCallBack is delivered on the main thread.
 */
public class ThreadPool {

    public interface ThreadPoolMethodCallBack {
        void callBack(String methodName, Object result);
    }

    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final ThreadFactory FACTORY = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // The shared counter gives every thread from either pool a distinct name.
            Thread t = new Thread(r, "ThreadPool-" + COUNT.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    };

    // Grows as needed, so a task that sleeps in a loop never starves the others.
    private static final ExecutorService FIFO = Executors.newCachedThreadPool(FACTORY);

    // New tasks go to the head of the queue: the most recently queued task runs first.
    private static final ThreadPoolExecutor LIFO = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
            new LinkedBlockingDeque<Runnable>() {
                @Override
                public boolean offer(Runnable r) {
                    // ThreadPoolExecutor queues through offer, so sending tasks to the head makes
                    // the queue LIFO. The deque is unbounded, so the pool never grows past its
                    // four core threads.
                    return offerFirst(r);
                }
            }, FACTORY);

    static {
        // Idle core threads end after 30 seconds instead of staying alive forever.
        LIFO.allowCoreThreadTimeOut(true);
    }

    /**
     * Primitive parameter types are swapped for their wrappers, because arguments arrive boxed and
     * int.class.isInstance is false for every object.
     */
    private static final Class<?>[][] BOXES = {{int.class, Integer.class}, {long.class, Long.class},
            {boolean.class, Boolean.class}, {float.class, Float.class}, {double.class, Double.class},
            {short.class, Short.class}, {byte.class, Byte.class}, {char.class, Character.class}};

    public static void execute(Runnable runnable) {
        FIFO.execute(runnable);
    }

    public static void executeLastInFirstOut(Runnable runnable) {
        LIFO.execute(runnable);
    }

    /** Calls cb on the main thread once delayMs has passed (waited on a worker). */
    public static void executeDelay(final long delayMs, final ThreadPoolMethodCallBack cb) {
        FIFO.execute(new Runnable() {
            @Override
            public void run() {
                // An interrupt ends the wait early, and the callback is still posted.
                sleep(delayMs);
                postResult(cb, "executeDelay", null);
            }
        });
    }

    public static void executorMethod(ThreadPoolMethodCallBack cb, Object target, String methodName, Object... args) {
        FIFO.execute(methodTask(cb, target, methodName, args));
    }

    public static void executorMethodLastInFirstOut(ThreadPoolMethodCallBack cb, Object target, String methodName, Object... args) {
        LIFO.execute(methodTask(cb, target, methodName, args));
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // ignored
        }
    }

    private static Runnable methodTask(final ThreadPoolMethodCallBack cb, final Object target,
                                       final String methodName, final Object[] args) {
        return new Runnable() {
            @Override
            public void run() {
                Object result = null;
                try {
                    // A null array stands for one null argument, or else for none.
                    Object[] a = args != null ? args : new Object[]{null};
                    // Example: with args null and both m(String) and m() declared, m(String) is
                    // found first and called with null. Without m(String), the lookup falls back
                    // to m().
                    Method m = findMethod(target.getClass(), methodName, a);
                    if (m == null && args == null) {
                        a = new Object[0];
                        m = findMethod(target.getClass(), methodName, a);
                    }
                    if (m != null) {
                        // This allows private and package methods of target to be called.
                        m.setAccessible(true);
                        // An exception thrown by the method arrives as InvocationTargetException
                        // and ends in a null result, just as a missing method does. The callback
                        // therefore cannot tell a failure from a null return.
                        result = m.invoke(target, a);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    result = null;
                }
                // Posted in every case with the requested name, so one callback can serve several
                // methods.
                postResult(cb, methodName, result);
            }
        };
    }

    private static void postResult(final ThreadPoolMethodCallBack cb, final String methodName, final Object result) {
        // Without a callback the work still runs; only the result is dropped.
        if (cb == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cb.callBack(methodName, result);
            }
        });
    }

    /** First declared method (class, then superclasses) whose parameters accept the arguments. */
    private static Method findMethod(Class<?> c, String name, Object[] args) {
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // getDeclaredMethods has no defined order. When two overloads accept the same
                // arguments, e.g. m(Object) and m(String) for "x", either may be chosen. A match
                // in a subclass always wins over one in a superclass.
                if (m.getName().equals(name) && accepts(m.getParameterTypes(), args)) {
                    return m;
                }
            }
        }
        return null;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        // The argument count must match exactly; there is no varargs expansion.
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            if (args[i] == null) {
                // null fits any reference parameter but no primitive one.
                if (t.isPrimitive()) {
                    return false;
                }
                continue;
            }
            for (Class<?>[] box : BOXES) {
                if (box[0] == t) {
                    t = box[1];
                }
            }
            // There is no widening: a Long argument fails an int parameter, while an Integer
            // passes once int is mapped to Integer.
            if (!t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
