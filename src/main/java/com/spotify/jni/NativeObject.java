package com.spotify.jni;

/**
 * A Java object backed by a native one. The native side keeps its handle in nativeHandle, 0 while
 * there is none, and frees it in destroy().
 */
public abstract class NativeObject {
    /**
     * Protected and not final, so subclasses and native code can write it.
     */
    protected long nativeHandle;

    public abstract void destroy();
}
