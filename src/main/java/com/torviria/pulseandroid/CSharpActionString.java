package com.torviria.pulseandroid;

/**
 * An exported method to C# compatible form.
 */
public interface CSharpActionString {
    /**
     * The method implemented on the C# side and called from Java.
     *
     * @param message the message.
     */
    void Raise(String message);
}
