// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.threads;

/** Tasks run at once, in the calling thread (with its request context). */
public class ThreadPools {
    /**
     * Runs the task in the caller's thread before returning, while the platform runs it on a pool
     * thread.
     */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        task.run();
    }
}
