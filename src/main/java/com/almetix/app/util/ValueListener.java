package com.almetix.app.util;

public interface ValueListener {
    void onValue(int input);

}
