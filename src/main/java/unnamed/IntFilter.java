/*
 * Predicate that accepts or rejects a single int value.
 */
package unnamed;

public interface IntFilter {

    boolean test(int value);
}
