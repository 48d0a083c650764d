package ORG.hd.d.par;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Run tasks, possibly in parallel, with a bounded number of threads.
 *
 * <p>The level of parallelism may be set with
 * the {@link #SYS_PROP_PAR SYS_PROP_PAR} property,
 * for example by running JVM as "java -Dorg.hd.d.par.level=2 <i>etc...</i>".
 *
 * <p>A value of 1 for this property suppresses parallelism completely.
 *
 * <p>In general caution should be applied when launching significant
 * numbers of threads during initialisation and other critical phases.
 */
public final class ParTasks
  {
  private ParTasks() { }
  private static final boolean debug = false;
  /** Thread group for the worker threads. */
  private static final ThreadGroup tg = new ThreadGroup("ParTasks");
  /**
   * Maximum available utilisation units.
   * A task's utilisation may range between 0 and the absolute maximum.
   */
  public static final int UTILISATION_ABSMAX = (1 << 30);
  /**
   * Maximum utilisation units for typical tasks.
   * A task's utilisation may range between {@link #UTILISATION_MIN min} and the absolute maximum.
   */
  public static final int UTILISATION_MAX = (1 << 8);
  /**
   * Minimum utilisation for typical tasks (1).
   */
  public static final int UTILISATION_MIN = 1;
  /**
   * Minimum utilisation unit (0).
   */
  public static final int UTILISATION_ABSMIN = 0;
  /** Arbitrary upper maximum system threads-limit.
   * We should not approach/exceed this limit.
   */
  private static final int SYS_PROP_MAXTHREADS__DEFAULT = (1 << 8);
  /**
   * System property name ("org.hd.d.par.level") for task/thread
   * concurrency level.
   * A value of 1 disables parallelism; an unset or invalid value
   * is treated as a concurrency of one without disabling parallelism.
   */
  public static final String SYS_PROP_PAR = "org.hd.d.par.level";
  /**
   * Default task level parallelism (1).
   */
  private static final int SYS_PROP_PAR__DEFAULT = 1;
  /** For performance optimisation we cache the result of "org.hd.d.par.level" the first time it is accessed
   * and keep it cached.
   * 
   * <b>IMPORTANT:</b> This means that once this is set or read it cannot be reset.
   * 
   * <p>{@link #getPropLevel} is not synchronised in order to help optimisation
   * and so this may need to be called some while after JVM/thread startup
   * in order to confirm the value that will be enforced.
   */
  private static int _cache_getPropLevel;
  public static int getPropLevel()
    {
    // Zero means "not yet read". Unset or invalid values are cached as -1 rather than left at 0,
    // so the slow synchronized path is taken at most a few times. This unsynchronized read may see
    // a stale 0 on another thread, which only costs a trip through _getPropLevel().
    if(0 != _cache_getPropLevel) return(_cache_getPropLevel);
    return(_getPropLevel());
    }
  private static synchronized int _getPropLevel()
    {
    // Re-check under the class lock so that threads racing past the fast path parse and report the
    // property only once.
    if(0 != _cache_getPropLevel) return(_cache_getPropLevel);
    final String s = System.getProperty(SYS_PROP_PAR);
    // Treat unset/empty property as unusual case that does not have to be as efficient.
    if(s == null || s.length() == 0)
      { return(_cache_getPropLevel = -1); }
    final int p;
    try { p = Integer.parseInt(s, 10); }
    catch(final NumberFormatException e)
      { System.err.println("ERROR: Unparsable non-integer value for property " + SYS_PROP_PAR + ": " + s + "."); return(_cache_getPropLevel = -1); }
    // Zero and negative levels are rejected here, so the cache only ever holds -1 or a value of at
    // least 1. 0 would be indistinguishable from "not yet read".
    if(p < UTILISATION_MIN)
      {
      System.err.println("ERROR: Unparsable (non-positive) value for property " + SYS_PROP_PAR + ": " + p + "."); return(_cache_getPropLevel = -1); }
    return(_cache_getPropLevel = p);
    }
  /** True if the user has requested no parallelism (level 1). */
  public static boolean noParallelism() { return(getPropLevel() == 1); }
  /**
   * Upper estimate of number of worthwhile threads in case bogus SYS_PROP_PAR is set.
   * This should only be used in estimation of processing power etc not as a cap on
   * the number of threads that can run together.
   * @return Upper estimate of number of worthwhile threads in case bogus SYS_PROP_PAR is set.
   * @see #SYS_PROP_PAR
   */
  public static int availableConcurrency() {
      // getPropLevel() returns -1 for unset or invalid values. That falls through to a concurrency
      // of 1, but unlike an explicit 1 it leaves parallelism enabled.
      final int c = getPropLevel();
      if(c > 0) {
          return c; }
      else {
          return UTILISATION_MIN;
      }
  }
  /** Extra utilisation units available for parallelism over and above the nominal "concurrency" level. */
  private static final int _parallelSlackness = (1 << 7);
  /**
   * Available CPU resource slack.
   */
  private static synchronized int _availableCPU() { return noParallelism() ? 0 :
          Math.max(0, (availableConcurrency() * UTILISATION_MAX) + _parallelSlackness - _currentUtil); }
  /** Current utilisation of CPU resources as collective CPUs. */
  private static int _currentUtil;
  /** Adjust current CPU resources. */
  private static synchronized int _adjustUtilisation(final int deltaUtil) {
  // Deltas may be negative. The running total is only consistent if every positive adjustment in
  // runTask is matched by the restoring one in its finally block.
  return(_currentUtil += deltaUtil); }
  /** Utilisation stack per running thread. */
  private static final ThreadLocal utilStack = new ThreadLocal();
  private static final boolean _cloneableNewThreads = true;
  /**
   * Get the current thread utilisation.
   */
  private static int _getThisThreadUtil()
    {
    // Empty or absent stack means this thread is not inside any runTask, so its current
    // utilisation counts as 0.
    final Stack threadUtilStack = (Stack) utilStack.get();
    return((threadUtilStack == null || threadUtilStack.size() < 1) ? 0 : (((Integer)threadUtilStack.peek()).intValue()));
    }
  /**
   * Runtime exceptions associated with this library, especially
   * exceptions from tasks trapped by helper frameworks.
   */
  public static class ParTasksException extends RuntimeException { public ParTasksException() { } public ParTasksException(final String s) { super(s); } }
  /**
   * <p>A <i>Cloneable Runnable</i> is a special type of {@link Runnable} that
   * defines a <i>maximum number of threads</i> value. A <i>Cloneable Runnable</i>
   * can be safely run in multiple threads simultaneously, provided that multiple
   * instances are created using the {@link Cloneable} interface.
   * This model allows defining, for example, a single
   * iterator which can be fanned out to a number of workers.
   */
  private static interface CloneableTask extends Runnable, Cloneable
    {
    /** Returns a copy of the original, ready to run. 
    * <p>This is not the same as the {@link Object#clone} method, since it implies
    * the <b>copy is safely usable in another thread</b>. */
    public Object clone();
    /** Maximum number of threads this task can use. */
    public int maxThreads();
    }
  /**
   * 
   * @param task -- An object derived from Runnable. 
   * @param taskUtil -- The task utilisation (per running thread).
   * @throws ParTasksException
   */
  public static void runTask(final java.lang.Runnable task, final int taskUtil) throws ParTasksException
  {
  // Checked before the try block, so a bad value never reaches the finally clause, which would
  // otherwise pop a stack that was never pushed.
  if(taskUtil < UTILISATION_ABSMIN || taskUtil > UTILISATION_ABSMAX) { throw new IllegalArgumentException("bad utilisation value"); }
  try {
  boolean hasStack = true; // Assume set unless turned off.
  final Stack threadUtilStack = (Stack)utilStack.get(); // Stack of sub-utilisations for this thread.
  // Read before the push below, so this is the enclosing task's utilisation (0 at top level). Only
  // the difference is charged globally.
  final int lastLevel = _getThisThreadUtil();
  // First runTask on this thread: a fresh stack is created and installed. The finally block
  // removes it again when it empties.
  if(threadUtilStack == null) { hasStack = false; }
  final Stack lutilStack = hasStack ? threadUtilStack : new Stack(); // Implementation stack copy for current thread.
  lutilStack.ensureCapacity(lutilStack.size() + 1); // Allow extra capacity for push immediately below.
  if(!hasStack) { utilStack.set(lutilStack); }
  // Stash thread utilisation on per-thread stack.
  lutilStack.push(new Integer(taskUtil));
  // Nested tasks replace rather than add to the outer level. For example, an outer task at 10
  // running an inner task at 4 changes the total by -6, and the finally block adds 6 back.
  _adjustUtilisation(taskUtil - lastLevel);
  // With all the preliminaries done, run the task.
  try { task.run(); } catch(final Throwable e) {
      System.err.println("ERROR: unexpected exception: " + e.getMessage());
      e.printStackTrace();
      throw new ParTasksException("ERROR: unexpected exception: " + e.getMessage());
  }
  Thread.yield();
  }
  finally {
  // Unstash prior utilisation value.
  Stack tus = (Stack) utilStack.get();
  // Always pops exactly the entry pushed above, whether the task completed or threw.
  tus.pop();
  // If the stack becomes empty we remove it from the thread-local as a memory optimisation.
  if(tus.size() == 0) { tus = null; utilStack.set(null); }
  // After the pop, the top of the stack is the enclosing task's level, or 0 once the stack is
  // gone. The global total returns to what it was before this call.
  final int baseUtil = tus == null ? 0 : (((Integer)tus.peek()).intValue());
  _adjustUtilisation(baseUtil - taskUtil); // Restore
  }
  }
   /**
   * <p>Run a <i>cloneable task</i> (as defined by the {@link CloneableTask}
   * interface) potentially as multiple parallel threads. Controlled by the
   * maximum number of threads from {@link CloneableTask#maxThreads()}. If the
   * maximum is one, this is identical to calling {@link #runTask(Runnable, int)}.
   * 
   * <p>Parallel processing is disabled if the <i>org.hd.d.par.level</i>
   * system property is set to one.
   * 
   * @param task a task implementing the {@link CloneableTask}
   * interface (which defines maximum number of threads).
   * @param taskUtil the <i>task utilisation</i> (per running thread), between
   * {@link #UTILISATION_ABSMIN} and {@link #UTILISATION_ABSMAX}.
   * @throws ParTasksException the base exception for any failure in task processing.
   */
  private static void runCloneableTasks(final CloneableTask task, final int taskUtil) throws ParTasksException {
    if(taskUtil < UTILISATION_ABSMIN || taskUtil > UTILISATION_ABSMAX) {
        throw new IllegalArgumentException("bad utilisation value");
    }
    // With one allowed thread, or the level set to 1, the task runs inline on the caller's thread
    // with no cloning.
    if(task.maxThreads() <= 1 || noParallelism()) {
      runTask(task, taskUtil);
    } else {
        // Use parallelism.
        final Throwable[] err = new Throwable[1];
        // The coordinator runs at UTILISATION_ABSMIN, so while it waits on joins it charges 0 and
        // the caller's utilisation is dropped for the duration. This leaves that budget to the
        // workers.
        runTask(new Runnable() {
        @Override public final void run() {
            try {
            final Thread[] threads = _launchNewThreads(task, taskUtil, err);
            // Wait for all threads so that errors are complete and available together.
            int i = threads.length;
            while(--i >= 0) {
                final Thread t = threads[i];
                // Interrupts are swallowed and the join retried. The caller never returns while
                // any worker is still alive.
                while(t.isAlive()) { try { t.join(); } catch(final java.lang.InterruptedException e) {} }
                }
            } catch(final Throwable e) { err[0] = e; }
            }}, UTILISATION_ABSMIN);
          // Checked only after every worker has been joined, so the error slot is final here.
          if(err[0] != null) {
              err[0].printStackTrace();
              throw new ParTasksException("Unexpected exception: " + err[0].getMessage());
          }
      }
    }
  /**
   * Kicks off the new threads for the given cloneable task and utilisation.
   * @param task
   * @param taskUtil
   * @param err -- Holder for error from a thread.
   * @return New threads if successfully started. 
   */
  private static synchronized Thread[] _launchNewThreads(final CloneableTask task, final int taskUtil, final Throwable[] err) {
      // Keeps the group below 256 active threads. For example, with maxThreads 8 and 250 active,
      // at most 6 are started. activeCount() is an estimate, so this is approximate.
      int numThreads = Math.min(task.maxThreads(), SYS_PROP_MAXTHREADS__DEFAULT - tg.activeCount());
      // At least one thread must be started.
      numThreads = Math.max(1, Math.min(numThreads, _availableCPU() / Math.max(taskUtil, 1)));
      final Thread[] threads = new Thread[numThreads];
      int i = numThreads;
      while(--i >= 0) {
          // Each worker runs its own clone through runTask, so each charges taskUtil on its own
          // thread-local stack. Failures go into the shared err slot rather than escaping the
          // thread.
          threads[i] = new Thread(tg, new Runnable() {
                  public final void run() {
                      try { ParTasks.runTask((Runnable) task.clone(), taskUtil); } catch(Throwable e) { err[0] = e; }
              }
            });
          threads[i].start();
      }
      return threads;
  }
  /**
   * Base class to implement a cloneable task.
   */
  private static abstract class TaskBase implements CloneableTask {
  @Override public Object clone()
  {
  // This is Object.clone(), a shallow copy. Clones of the anonymous tasks in apply() therefore
  // share the same captured iterator, collection and error slot, which is what lets workers divide
  // one collection between them.
  try { return super.clone(); } catch(final java.lang.CloneNotSupportedException e) { throw new Error(); }
  }
  @Override public abstract int maxThreads();
  @Override public abstract void run();
  }
  /**
   * Apply a processor function to all elements in the list. The function
   * may be run potentially as multiple parallel threads. Controlled by the
   * maximum number of threads. If the
   * maximum is one, this is identical to iterating through a simple
   * <code>Iterator</code> on the list.
   * 
   * @param col collection to be processed
   * @param tproc task processor implementing the {@link TaskProc} interface
   * @param maxThreads maximum number of threads to be used
   * @param taskUtil the <i>task utilisation</i> (per running thread), between
   * {@link #UTILISATION_ABSMIN} and {@link #UTILISATION_ABSMAX}.
   * @throws ParTasksException the base exception for any failure in task processing.
   */
  public static void apply(final Collection col, final TaskProc tproc, final int maxThreads,
      final int taskUtil) throws ParTasksException {
    // An empty collection returns immediately without starting any task or thread.
    if (col.size() == 0) {
        return;
    }
    // wrap collection and iterator in thread-safe versions
    final Collection scin = Collections.synchronizedCollection(col);
    // An iterator from a synchronized wrapper is not itself thread-safe. Every hasNext()/next()
    // pair below is done holding the scin lock, so each element is handed to exactly one worker.
    final Iterator it = scin.iterator();
    final Throwable[] err = new Throwable[1];
    CloneableTask task = new TaskBase()
    {
      @Override
      public int maxThreads() {
          // Never more threads than elements, and never fewer than 1. For example, maxThreads 8
          // over 3 elements gives 3, and maxThreads 0 gives 1.
          return Math.max(Math.min(maxThreads, scin.size()), 1); // In case too many threads for quick job, or scin.size() is 0.
      }
      @Override
      public void run() {
        while (true) // loop to process entries found
        {
          Object obj;
          synchronized (scin)
          {
            if (it.hasNext())
            {
              obj = it.next();
            }
            else
            {
              break; // break out of the loop
            }
          }
          // lock on the entry and process its data (may be a no-op)
          synchronized (obj)
          {
              try {
                  tproc.fn(obj);
              } catch(final Throwable e) { err[0] = e; break; }
        }
        }
      }
    };
    runCloneableTasks(task, taskUtil);
    // Reached only after all workers have finished, because runCloneableTasks joins them first.
    if(err[0] != null) {
        err[0].printStackTrace();
        throw new ParTasksException("Unexpected exception: " + err[0].getMessage());
    }
  }
  /**
   * Apply a filtering function to all elements in the list. The function
   * may be run potentially as multiple parallel threads. Controlled by the
   * maximum number of threads. If the
   * maximum is one, this is identical to iterating through a simple
   * <code>Iterator</code> on the list.
   * 
   * <p>The results are stored in the result collection. If a true value
   * is returned by the filter function, the entry will be stored (added)
   * to the result collection. If a false value is returned, the entry
   * is discarded.
   * 
   * @param col collection to be processed
   * @param filter task filter implementing the {@link TaskFilter} interface
   * @param maxThreads maximum number of threads to be used
   * @param taskUtil the <i>task utilisation</i> (per running thread), between
   * {@link #UTILISATION_ABSMIN} and {@link #UTILISATION_ABSMAX}.
   * @param result result collection to receive selected values
   * @throws ParTasksException the base exception for any failure in task processing.
   */
  public static void apply(final Collection col, final TaskFilter filter, final int maxThreads,
      final int taskUtil, final Collection result) {
    if (col.size() == 0) {
        return;
    }
    // wrap collection, iterator, and result in thread-safe versions
    final Collection scin = Collections.synchronizedCollection(col);
    final Iterator it = scin.iterator();
    // Results may be added from several threads at once, so they go through a synchronized view.
    // Their order follows completion, not the input order.
    final Collection sresult = Collections.synchronizedCollection(result);
    final Throwable[] err = new Throwable[1];
    CloneableTask task = new TaskBase()
    {
      @Override
      public int maxThreads() {
          return Math.max(Math.min(maxThreads, scin.size()), 1); // In case too many threads for quick job, or scin.size() is 0.
      }
      @Override
      public void run() {
        while (true) // loop to process entries found
        {
          Object obj;
          synchronized (scin)
          {
            if (it.hasNext())
            {
              obj = it.next();
            }
            else
            {
              break; // break out of the loop
            }
          }
          // lock on the entry and process its data
          synchronized (obj)
          {
            try {
              // store the object if true result found
              if (filter.fn(obj))
              {
                sresult.add(obj);
              }
            } catch(final Throwable e) { err[0] = e; break; }
          }
        }
      }
    };
    runCloneableTasks(task, taskUtil);
    if(err[0] != null) {
        err[0].printStackTrace();
        throw new ParTasksException("Unexpected exception: " + err[0].getMessage());
    }
  }
  /**
   * Apply a mapping function to all elements in the list. The function
   * may be run potentially as multiple parallel threads. Controlled by the
   * maximum number of threads. If the
   * maximum is one, this is identical to iterating through a simple
   * <code>Iterator</code> on the list.
   * 
   * <p>The results are stored in the result map
   * 
   * @param set set to be processed
   * @param f task mapping function implementing the {@link TaskMapper} interface
   * @param maxThreads maximum number of threads to be used
   * @param taskUtil the <i>task utilisation</i> (per running thread), between
   * {@link #UTILISATION_ABSMIN} and {@link #UTILISATION_ABSMAX}.
   * @param result result map to hold results (key=original value, value=mapped value)
   * @throws ParTasksException the base exception for any failure in task processing.
   */
  public static void apply(final Set set, final TaskMapper f, final int maxThreads,
      final int taskUtil, final Map result) {
    if (set.size() == 0) {
        return;
    }
    // wrap collection, iterator, and result in thread-safe versions
    final Collection scin = Collections.synchronizedCollection(set);
    final Iterator it = scin.iterator();
    // Keys are the original elements. Since the input is a set, each key is put at most once per
    // call.
    final Map sresult = Collections.synchronizedMap(result);
    final Throwable[] err = new Throwable[1];
    CloneableTask task = new TaskBase()
    {
      @Override
      public int maxThreads() {
          return Math.max(Math.min(maxThreads, scin.size()), 1); // In case too many threads for quick job, or scin.size() is 0.
      }
      @Override
      public void run() {
        while (true) // loop to process entries found
        {
          Object obj;
          synchronized (scin)
          {
            if (it.hasNext())
            {
              obj = it.next();
            }
            else
            {
              break; // break out of the loop
            }
          }
          // lock on the entry and process its data
          synchronized (obj)
          {
            try {
              // The mapper runs while holding the element's lock, and the put into the
              // synchronized map happens inside that lock too.
              sresult.put(obj, f.fn(obj));
            } catch(final Throwable e) { err[0] = e; break; }
          }
        }
      }
    };
    runCloneableTasks(task, taskUtil);
    if(err[0] != null) {
        err[0].printStackTrace();
        throw new ParTasksException("Unexpected exception: " + err[0].getMessage());
    }
  }
  /**
   * Processor task base interface. Used to apply processing to a
   * collection of objects using the {@link ParTasks#apply apply(Collection, TaskProc, int, int)}
   * method.
   */
  public interface TaskProc
  {
    /**
     * Processes an individual object.
     * 
     * @param obj object to be processed
     */
    public void fn(Object obj);
  }
  public interface TaskFilter
  {
    /**
     * Tests whether an individual object is selected or reject.
     * 
     * @param obj object to be tested
     * @return <code>true</code> to select object, <code>false</code> to reject
     */
    public boolean fn(Object obj);
  }
  /**
   * Mapping task base interface. Used to apply a mapping function to a
   * set of objects using the
   * {@link ParTasks#apply apply(Set, TaskMapper, int, int, Map)}
   * method, which stores the mapped values in the supplied map.
   */
  public interface TaskMapper
  {
    /**
     * Map an object to another.
     * 
     * @param obj object to be mapped
     * @return the mapped object
     */
    public Object fn(Object obj);
  }
  
  
  
  
  
  /**
   * Wrapper for a collection that allows multiple iterations.
   */
  public static class RepeatingIteratorCollection implements Collection
  {
    private final Collection col;
    /**
     * Constructor, wrapping a given collection.
     * 
     * @param col collection to be wrapped
     */
    public RepeatingIteratorCollection(final Collection col) {
      if(col == null) throw new NullPointerException();
      this.col = col;
    }
    /** True as this enables repeats. */
    public boolean willRepeat() { return(true); }
    @Override
    public final Iterator iterator()
    {
        return(new Iterator() {
            private Iterator _underlying = col.iterator();
            // The iterator that returned the last element, for remove().
            private Iterator _last = _underlying;
            private Iterator _repeatIfNecessary() {
                // Once the current pass is exhausted, a new iterator is taken from the start. For
                // a non-empty collection, hasNext() therefore never returns false, and a consumer
                // that loops until hasNext() is false will not stop on its own.
                if(! _underlying.hasNext() && RepeatingIteratorCollection.this.willRepeat()) {
                    // Create a new Iterator.
                    _underlying = col.iterator();
                }
                return(_underlying);
            }
            public boolean hasNext() { return(_repeatIfNecessary().hasNext()); }
            public Object next() { _last = _repeatIfNecessary(); return(_last.next()); }
            // Acts on the pass that returned the last element, even if hasNext() has since
            // started a new pass; that new pass is dropped and the next call starts it afresh.
            public void remove() { _last.remove(); _underlying = _last; }
            });
    }
    public boolean add(Object o) { return col.add(o); }
    public boolean addAll(Collection c) { return col.addAll(c); }
    public void clear() { col.clear(); }
    public boolean contains(Object o) { return col.contains(o); }
    public boolean containsAll(Collection c) { return col.containsAll(c); }
    public boolean equals(Object o) { return col.equals(o); }
    public int hashCode() { return col.hashCode(); }
    public boolean isEmpty() { return col.isEmpty(); }
    public boolean remove(Object o) { return col.remove(o); }
    public boolean removeAll(Collection c) { return col.removeAll(c); }
    public boolean retainAll(Collection c) { return col.retainAll(c); }
    public int size() { return col.size(); }
    public Object[] toArray() { return col.toArray(); }
    public Object[] toArray(Object[] o) { return col.toArray(o); }
  }
  
  
  
  
  
  
  
  
  
  
  
  }
