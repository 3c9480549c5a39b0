package com.zennenix.sdk.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The eventOffline answer: each merchant's templates and the server's show count caps.
 */
public class ZennenixOfflineTemplateModel {

    private HashMap<String, ArrayList<ZennenixTemplateModel>> merchants;
    private int maxShowCount;
    private int totalShowCount;

    public HashMap<String, ArrayList<ZennenixTemplateModel>> getMerchants() {
        return merchants;
    }

    public int getMaxShowCount() {
        return maxShowCount;
    }

    public int getTotalShowCount() {
        return totalShowCount;
    }
}
