/*
 * Declares one query that reports whether a transaction has been cancelled.
 */
package com.belriria.dachr.mindmap;

public interface CancellableTransaction {
    boolean isTransactionCancelled();
}
