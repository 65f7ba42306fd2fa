/*
 * Declares what a channel offers: setting or adding data listeners, state and error-text queries,
 * property support, values and types keyed by integer codes, packet writing and a channel count.
 */
package com.torvitix;

public interface Channel {
    public abstract void setListener(DataListener listener);

    public abstract int getState();

    public abstract void addListener(DataListener listener);

    public abstract String getErrorMessage(int errorCode);

    public abstract boolean isSupported(int propType, int detail);

    public abstract Object getValue(int propType, int detail);

    public abstract Class<?> getType(int propType);

    public abstract void write(Object packet, int afterBuild, int packetType);

    int getChannelCount();
}
