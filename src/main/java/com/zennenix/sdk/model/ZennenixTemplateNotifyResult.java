package com.zennenix.sdk.model;

import java.util.ArrayList;

/**
 * The notifyTemplate answer: the transaction id and the show count of each template guid.
 */
public class ZennenixTemplateNotifyResult {

    private String transactionId;
    private ArrayList<ZennenixTemplateGuidShowCount> templateResult;

    public String getTransactionId() {
        return transactionId;
    }

    public ArrayList<ZennenixTemplateGuidShowCount> getTemplateResult() {
        return templateResult;
    }
}
