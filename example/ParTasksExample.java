import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import ORG.hd.d.par.ParTasks;

/**
 * Example use of ParTasks: maps each distinct word given to its length,
 * and keeps the words longer than four letters.
 *
 * <p>Run after the build as
 * "java -cp target/classes example/ParTasksExample.java WORD...".
 */
public final class ParTasksExample
  {
  @SuppressWarnings("unchecked")
  public static void main(final String[] args)
    {
    // Duplicate arguments are dropped, so each word is mapped and filtered only once.
    final Set words = new LinkedHashSet(Arrays.asList(args));

    // TreeMap prints the words sorted, whatever order the workers finish in; for "pear apple" it
    // prints {apple=5, pear=4}.
    final Map lengths = new TreeMap();
    ParTasks.apply(words, new ParTasks.TaskMapper() {
        public Object fn(final Object obj) { return(Integer.valueOf(((String) obj).length())); }
        }, 4, ParTasks.UTILISATION_MIN, lengths);

    final Collection longWords = new ArrayList();
    ParTasks.apply(words, new ParTasks.TaskFilter() {
        // Strictly longer: "apple" (5) is kept, "pear" (4) is not.
        public boolean fn(final Object obj) { return(((String) obj).length() > 4); }
        }, 4, ParTasks.UTILISATION_MIN, longWords);

    System.out.println("lengths: " + lengths);
    System.out.println("longer than four letters: " + longWords);
    }
  }
