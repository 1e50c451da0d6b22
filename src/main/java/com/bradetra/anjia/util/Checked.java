/*
 * Two-outcome callback: implementers get ok() for one result and no() for the other.
 */
package com.bradetra.anjia.util;

public interface Checked {

    void ok();

    void no();

}
