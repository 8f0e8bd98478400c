/*
 * Holds one mount entry (mount point, device and whether it is mounted read-write) and records
 * whether the read-write flag has been set since construction.
 */
package com.oblalix.storageanalyzer.core;

public class MountInfo {
    private final String mountPoint;
    private final String device;
    private boolean readWrite;
    /**
     * Becomes true on any setReadWrite call, even one that passes the current value; the
     * constructor never sets it.
     */
    private boolean changed = false;

    public static final MountInfo EMPTY = new MountInfo("", "", false);

    public MountInfo(String mountPoint, String device, boolean readWrite) {
        this.mountPoint = mountPoint;
        this.device = device;
        this.readWrite = readWrite;
    }

    public void setReadWrite(boolean readWrite) {
        this.readWrite = readWrite;
        this.changed = true;
    }

    public String getMountPoint() {
        return mountPoint;
    }

    public boolean isReadWrite() {
        return readWrite;
    }

    public boolean isChanged() {
        return changed;
    }

    public String getDevice() {
        return device;
    }
}
