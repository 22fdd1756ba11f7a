package com.quavomex.brid.windows.model;

/**
 * One file pushed from the PC, keyed by path. size is in bytes; schedule is the percent received
 * (100 when done); state is 0 while receiving, 1 when done and 2 when failed. Sorted newest first
 * by time (ms).
 */
public class DownloadInfo implements Comparable<DownloadInfo> {

    private String path;
    private long size;
    private int schedule;
    private long time;
    private int state;

    public DownloadInfo(String path, long size, int schedule, long time, int state) {
        this.path = path;
        this.size = size;
        this.schedule = schedule;
        this.time = time;
        this.state = state;
    }

    public String getPath() {
        return path;
    }

    public int getSchedule() {
        return schedule;
    }

    public void setSchedule(int schedule) {
        this.schedule = schedule;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public int compareTo(DownloadInfo o) {
        return Long.compare(o.time, time);
    }
}
