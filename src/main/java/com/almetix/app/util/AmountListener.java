/*
 * Callback that hands an integer amount to whoever registered for it.
 */
package com.almetix.app.util;

public interface AmountListener {
    void onAmount(int input);

}
