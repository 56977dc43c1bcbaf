/*
 * Stand-in for the EasyProtector library's EmulatorCheckCallback.
 */
package com.xwkkx.testlibrary;

public interface EmulatorCheckCallback {
    void findEmulator(String emulatorInfo);
}
