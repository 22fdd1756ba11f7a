/*
 * Mutable pair of a code state and a time, both kept as boxed values.
 */
package com.quavomex.brid.windows.model;

public class CodeState {

    /**
     * Boxed Integer and Long allow null. Unboxing a null into int or long throws
     * NullPointerException.
     */
    private Integer codeState;
    private Long codeTime;

    public CodeState(Integer codeState, Long codeTime) {
        this.codeState = codeState;
        this.codeTime = codeTime;
    }

    public Integer getCodeState() {
        return codeState;
    }

    public void setCodeState(Integer codeState) {
        this.codeState = codeState;
    }

    public Long getCodeTime() {
        return codeTime;
    }

    public void setCodeTime(Long codeTime) {
        this.codeTime = codeTime;
    }
}
