/*
 * Carries a selectFile flag. The no-argument constructor leaves it false, Java's default for
 * boolean.
 */
package com.quavomex.brid.windows.event;

/**
 * 上传文件消息
 */
public class UploadFileEvent {

    boolean selectFile;
    public UploadFileEvent(){
    }

    public UploadFileEvent(boolean selectFile) {
        this.selectFile = selectFile;
    }

    public boolean isSelectFile() {
        return selectFile;
    }
}
