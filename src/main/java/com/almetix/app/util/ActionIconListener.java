/*
 * Callback for a click on an action icon at a list position.
 */
package com.almetix.app.util;

public interface ActionIconListener {
    void onActionIconClick(int position);

}
