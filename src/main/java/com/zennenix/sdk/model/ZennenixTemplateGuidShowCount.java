/*
 * One entry of a notifyTemplate answer's templateResult: a template guid and the show count the
 * server reports for it.
 */
package com.zennenix.sdk.model;

public class ZennenixTemplateGuidShowCount {

    private String guid;
    private int showCount;

    public String getGuid() {
        return guid;
    }

    public int getShowCount() {
        return showCount;
    }
}
