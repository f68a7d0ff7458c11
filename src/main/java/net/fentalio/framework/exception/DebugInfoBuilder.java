/*
 * Collects debug text in one StringBuilder; append and insert return the builder for chaining, and
 * close empties it and releases its spare capacity.
 */
package net.fentalio.framework.exception;

public class DebugInfoBuilder {
    private final StringBuilder strDebugInfo = new StringBuilder();

    public DebugInfoBuilder append(Object... debugInfos) {
        for (Object debugInfo : debugInfos) {
            strDebugInfo.append(debugInfo);
        }
        return this;
    }

    public DebugInfoBuilder close() {
        try {
            strDebugInfo.delete(0,strDebugInfo.length());
            strDebugInfo.trimToSize();
        } catch (Exception ex) {
            LogEx.e(this.getClass().getName(), ex);
        }

        return this;
    }

    public DebugInfoBuilder insert(int index, Object... debugInfos) {
        // Inserting the arguments from last to first at one fixed index keeps their order, e.g.
        // insert(0, "a", "b") puts "b" at 0 and then "a" before it, giving "ab" followed by the
        // old text.
        for (int i = debugInfos.length - 1; i >= 0; i--) {
            Object debugInfo = debugInfos[i];
            strDebugInfo.insert(index, debugInfo);
        }
        return this;
    }

    public int length() {
        return strDebugInfo.length();
    }

    @Override
    public String toString() {
        return strDebugInfo.toString();
    }
}
