/*
 * Crashes the process on demand, either by throwing a Java exception on the calling thread or by
 * calling into native code.
 */
package com.pf.common.debug;

import com.pf.common.NativeEngine;

public enum CrashMaker
{
    JAVA
            {
                @Override
                public void crash()
                {
                    throw new RuntimeException("java crash test");
                }
            },
    C
            {
                @Override
                public void crash()
                {
                    triggerNativeCrash();
                }
            };

    /**
     * Initializing the enum fails when the engine is not loaded, so neither constant, not even
     * JAVA, is usable then.
     */
    static
    {
        NativeEngine.ensureLoaded();
    }

    static void triggerNativeCrash()
    {
        make();
    }

    private static native void make();

    public abstract void crash();
}
