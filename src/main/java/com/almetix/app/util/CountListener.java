package com.almetix.app.util;

public interface CountListener {
    void onCount(int input);

}
