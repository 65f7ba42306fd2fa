package com.torvitix;

public interface Channel {
    public abstract void setListener(DataListener video);

    public abstract int getState();

    public abstract void addListener(DataListener video);

    public abstract String getErrorMessage(int afterError);

    public abstract boolean isSupported(int propType, int detail);

    public abstract Object getValue(int propType, int detail);

    public abstract Class<?> getType(int propType);

    public abstract void write(Object writePacket, int afterBuild, int packetType);

    int getChannelCount();
}
