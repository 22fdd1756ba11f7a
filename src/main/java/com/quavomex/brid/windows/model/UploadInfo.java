package com.quavomex.brid.windows.model;

/**
 * One upload to the PC, keyed by path. schedule is the percent sent (100 when done); state is 0
 * while sending, 1 when done and 2 when failed. Sorted newest first by time (ms).
 */
public class UploadInfo implements Comparable<UploadInfo> {

    private String path;
    private long time;
    private int schedule;
    private int state;

    public UploadInfo(String path, long time, int schedule, int state) {
        this.path = path;
        this.time = time;
        this.schedule = schedule;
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
    public int compareTo(UploadInfo o) {
        return Long.compare(o.time, time);
    }
}
