package ORG.hd.d.par;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests of ParTasks with an invalid org.hd.d.par.level; needs a JVM of its own as the level is cached.
 */
public final class ParTasksInvalidLevelTest
  {
  /**
   * Set before any test, so the level is read and cached as "0"; the test expects this to read as
   * -1.
   */
  @BeforeClass public static void setLevel() { System.setProperty(ParTasks.SYS_PROP_PAR, "0"); }

  /** An invalid level reads as -1: a concurrency of 1, with parallelism still on. */
  @Test public void testInvalidLevel()
    {
    assertEquals(-1, ParTasks.getPropLevel());
    assertEquals(1, ParTasks.availableConcurrency());
    assertFalse(ParTasks.noParallelism());
    }
  }
