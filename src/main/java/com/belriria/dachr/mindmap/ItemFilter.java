/*
 * Predicate whose test returns whether the given item passes.
 */
package com.belriria.dachr.mindmap;

public interface ItemFilter<T> {

    boolean test(T item);
}
