package ORG.hd.d.par;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests of ParTasks with org.hd.d.par.level=1; needs a JVM of its own as the level is cached.
 */
public final class ParTasksLevelOneTest
  {
  /**
   * Set before any test, so the level is read and cached as 1.
   */
  @BeforeClass public static void setLevel() { System.setProperty(ParTasks.SYS_PROP_PAR, "1"); }

  /** Level 1 turns parallelism off: every element runs on the caller's thread. */
  @Test public void testLevelOneRunsOnCallersThread()
    {
    assertTrue(ParTasks.noParallelism());
    // Synchronized in case elements run on several threads; one thread still gives a single entry.
    final Set threads = Collections.synchronizedSet(new HashSet());
    ParTasks.apply(Arrays.asList(new Object[]{ "w", "x", "y", "z" }), obj -> threads.add(Thread.currentThread()), 4, ParTasks.UTILISATION_MIN);
    // Only the caller's thread in the set means no worker thread ran any element.
    assertEquals(Collections.singleton(Thread.currentThread()), threads);
    }
  }
