package com.torviria.pulseandroid;

/**
 * An exported method to C# compatible form.
 */
public interface CSharpAction {
    /**
     * The method implemented on the C# side and called from Java.
     */
    void Raise();
}
