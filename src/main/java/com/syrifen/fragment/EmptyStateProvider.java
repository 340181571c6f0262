/*
 * Reports whether the implementer's last loaded list came back empty.
 */
package com.syrifen.fragment;

public interface EmptyStateProvider {
    boolean isEmpty();
}
