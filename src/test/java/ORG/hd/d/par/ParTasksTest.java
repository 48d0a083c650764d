/*
 * Tests run ParTasks.apply and runTask with the level property unset, giving lambdas that record
 * what they see into synchronized collections, then check the results. Worker threads are captured
 * with Thread.currentThread, so the tests can count the distinct threads that ran and see whether
 * the caller's thread was among them. A latch and a sleep make timing observable: one forces four
 * tasks to overlap, and the other shows a failure is reported only after slower elements finish.
 */
package ORG.hd.d.par;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * Tests of ParTasks with the level property unset (the default level).
 */
public final class ParTasksTest
  {
  /**
   * Six distinct strings with lengths 1, 2, 5, 4, 6 and 6; the filter and mapper tests rely on
   * these lengths.
   */
  private static final List WORDS = Arrays.asList(new Object[]{ "a", "bb", "apple", "pear", "banana", "cherry" });

  /** Every element is processed exactly once. */
  @Test public void testApplyProcProcessesEveryElementOnce()
    {
    final List seen = Collections.synchronizedList(new ArrayList());
    ParTasks.apply(WORDS, obj -> seen.add(obj), 4, ParTasks.UTILISATION_MIN);
    assertEquals(new TreeSet(WORDS), new TreeSet(seen));
    // The TreeSet comparison alone would hide an element processed twice; matching sizes rule that
    // out.
    assertEquals(WORDS.size(), seen.size());
    }

  /** Light tasks run on as many threads as allowed, all at once. */
  @Test public void testApplyProcLightTasksRunOnFourThreads()
    {
    final Set threads = Collections.synchronizedSet(new HashSet());
    // Each task counts down and then waits for the count to reach zero, so the test passes only if
    // four tasks run at once; with fewer threads the wait times out after ten seconds and the task
    // throws.
    final CountDownLatch started = new CountDownLatch(4);
    ParTasks.apply(Arrays.asList(new Object[]{ "w", "x", "y", "z" }), obj -> {
        threads.add(Thread.currentThread());
        started.countDown();
        try { if(!started.await(10, TimeUnit.SECONDS)) { throw new IllegalStateException("not all four started"); } }
        catch(final InterruptedException e) { throw new IllegalStateException(e); }
        }, 4, ParTasks.UTILISATION_MIN);
    assertEquals(4, threads.size());
    }

  /** Heavy tasks at the default level have budget for a single worker only. */
  @Test public void testApplyProcHeavyTasksGetSingleWorker()
    {
    final Set threads = Collections.synchronizedSet(new HashSet());
    // UTILISATION_MAX marks each task as heavy, and all six elements are expected on a single
    // thread that is not the caller's.
    ParTasks.apply(WORDS, obj -> threads.add(Thread.currentThread()), 4, ParTasks.UTILISATION_MAX);
    assertEquals(1, threads.size());
    assertFalse(threads.contains(Thread.currentThread()));
    }

  /** An empty collection calls nothing. */
  @Test public void testApplyProcEmptyCollectionCallsNothing()
    {
    ParTasks.apply(new ArrayList(), obj -> fail("called on empty collection"), 4, ParTasks.UTILISATION_MIN);
    }

  /** A failing element gives ParTasksException, but only once the other workers are done. */
  @Test public void testApplyProcFailureThrownAfterAllWorkersDone()
    {
    final AtomicInteger done = new AtomicInteger();
    try
      {
      ParTasks.apply(Arrays.asList(new Object[]{ "ok1", "bad", "ok2", "ok3" }), obj -> {
          if("bad".equals(obj)) { throw new RuntimeException("bad element"); }
          // The good elements sleep so that the bad one fails well before they finish; done being
          // 3 afterwards shows apply waited for them before throwing.
          try { Thread.sleep(200); } catch(final InterruptedException e) { throw new IllegalStateException(e); }
          done.incrementAndGet();
          }, 4, ParTasks.UTILISATION_MIN);
      fail("expected ParTasksException");
      }
    catch(final ParTasks.ParTasksException e) { assertTrue(e.getMessage().contains("bad element")); }
    assertEquals(3, done.get());
    }

  /** The filter keeps exactly the selected elements. */
  @Test public void testApplyFilterKeepsSelected()
    {
    final List result = new ArrayList();
    // Lengths 5, 6 and 6 pass; "pear" has exactly four letters and is dropped by the strict
    // comparison.
    ParTasks.apply(WORDS, obj -> ((String) obj).length() > 4, 4, ParTasks.UTILISATION_MIN, result);
    assertEquals(new TreeSet(Arrays.asList(new Object[]{ "apple", "banana", "cherry" })), new TreeSet(result));
    assertEquals(3, result.size());
    }

  /** The mapper puts each element with its mapped value. */
  @Test public void testApplyMapperMapsEachElement()
    {
    final Map result = new HashMap();
    // The words go in as a HashSet, and each of the six must come back as a key mapped to its
    // length, for example "apple" to 5.
    ParTasks.apply(new HashSet(WORDS), obj -> Integer.valueOf(((String) obj).length()), 4, ParTasks.UTILISATION_MIN, result);
    assertEquals(WORDS.size(), result.size());
    for(final Object w : WORDS) { assertEquals(Integer.valueOf(((String) w).length()), result.get(w)); }
    }

  /** runTask runs the task on the caller's own thread. */
  @Test public void testRunTaskRunsOnCallersThread()
    {
    final Thread[] ran = new Thread[1];
    ParTasks.runTask(() -> ran[0] = Thread.currentThread(), ParTasks.UTILISATION_MAX);
    assertSame(Thread.currentThread(), ran[0]);
    }

  /** A utilisation out of range and a failing task are reported. */
  @Test public void testRunTaskErrors()
    {
    // These values are one step past each end of the allowed range; the task calls fail, so each
    // must be rejected before the task runs.
    final int[] bad = { ParTasks.UTILISATION_ABSMIN - 1, ParTasks.UTILISATION_ABSMAX + 1 };
    for(final int u : bad)
      {
      try { ParTasks.runTask(() -> fail("ran with bad utilisation"), u); fail("expected IllegalArgumentException"); }
      catch(final IllegalArgumentException e) { }
      }
    // The task's own exception comes back wrapped, with its message kept in the ParTasksException
    // message.
    try { ParTasks.runTask(() -> { throw new RuntimeException("boom"); }, ParTasks.UTILISATION_MIN); fail("expected ParTasksException"); }
    catch(final ParTasks.ParTasksException e) { assertTrue(e.getMessage().contains("boom")); }
    }

  /** The iterator starts over after the last element, unless willRepeat() says no. */
  @Test public void testRepeatingIteratorCollection()
    {
    final Iterator it = new ParTasks.RepeatingIteratorCollection(Arrays.asList(new Object[]{ "a", "b" })).iterator();
    assertEquals("a", it.next());
    assertEquals("b", it.next());
    // After the last element the iterator wraps round to the first instead of ending.
    assertTrue(it.hasNext());
    assertEquals("a", it.next());

    final boolean[] repeat = { true };
    final Iterator once = new ParTasks.RepeatingIteratorCollection(Arrays.asList(new Object[]{ "a", "b" }))
      { @Override public boolean willRepeat() { return(repeat[0]); } }.iterator();
    assertEquals("a", once.next());
    // Turning willRepeat off before the end is reached stops the wrap, so hasNext is false once
    // "b" has been returned.
    repeat[0] = false;
    assertEquals("b", once.next());
    assertFalse(once.hasNext());

    final List list = new ArrayList(Arrays.asList(new Object[]{ "a", "b" }));
    final Iterator last = new ParTasks.RepeatingIteratorCollection(list).iterator();
    last.next();
    last.next();
    assertTrue(last.hasNext());
    // remove takes the element last returned, "b", out of the backing list, and the next call
    // still wraps round to "a".
    last.remove();
    assertEquals(Collections.singletonList("a"), list);
    assertEquals("a", last.next());
    }
  }
