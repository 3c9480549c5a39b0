/*
 * Robolectric tests of offline mode. The service receives merchant templates from eventOffline and
 * picks those whose rules match the scanned beacon. It posts them as one batch, reports them with
 * notifyTemplate and caches the transaction id per guid. The shared helper sets both answers and
 * the offline flag before the start, so each test only supplies templates and checks the results.
 */
package com.zennenix.sdk.service;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonElement;
import com.zennenix.sdk.model.ZennenixTemplateModel;
import com.zennenix.sdk.util.ZennenixConstant;
import com.zennenix.sdk.util.ZennenixSimpleCache;

import org.altbeacon.beacon.Beacon;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public class ZennenixOfflineTest extends ZennenixTestBase {

    /**
     * Builds one template in single-quoted JSON with one rule for device 769-13, the decoded
     * major-minor of the scanned beacon; rule type and range decide whether it matches.
     */
    private static String template(String guid, int ruleType, String range, String options, long encounterTime) {
        return "{'imageGuid':'" + guid + "','type':0,'pushText':'" + guid + "','options':{" + options + "},"
                + "'rules':[{'device':'769-13','type':" + ruleType + ",'range':'" + range + "','deviceEncounterTime':" + encounterTime + "}]}";
    }

    /**
     * Answers eventOffline with merchant m1's templates and notifyTemplate with the guid's new show
     * count, then scans one beacon in offline mode until a batch is posted.
     */
    private Beacon scanUntilOfflineBatchIsPosted(List<String> templates, String reportedGuid, int showCount) throws Exception {
        // The list's toString gives a bracketed, comma-separated JSON array, and only this answer
        // needs its single quotes turned to double quotes.
        answers.put("eventOffline", ("{'maxShowCount':1,'totalShowCount':0,'merchants':{'m1':" + templates + "}}").replace('\'', '"'));
        answers.put("notifyTemplate", "{\"transactionId\":\"tid-1\",\"templateResult\":[{\"guid\":\"" + reportedGuid + "\",\"showCount\":" + showCount + "}]}");
        ZennenixConstant.OFFLINE_SDK = true;
        // Tap mode on makes the init's UUIDs known from the first scan on, so the beacon's minor is
        // decoded at once: its major 0x0301 tells that the rules know it by minor 10 + 3.
        startWithInit("supportOffline", true, "thrustRssi", "-20", "thrustEventPeriod", "5");
        // Major 0x0301 is 769, which matches the rules' device 769-13.
        Beacon beacon = beacon(UUID, 0x0301, 10, -70);

        scan(beacon);
        take("eventOffline");
        await(() -> {
            scan(beacon);
            return notifications().size() == 1;
        });
        return beacon;
    }

    @Test
    public void offlineTemplatesAreChosenByTheirRulesPostedAndReported() throws Exception {
        // Show and encounter times are kept in seconds.
        long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        String max = "'maxTimes':5";
        List<String> templates = new ArrayList<>();
        // Rule type 0 lists proximities, type 1 a min:max range, and types 2 and 3 a bound to be
        // under or over. The expected set puts the beacon at near or far, with a value between 80
        // and 150: inside 50:200, outside 150:300 and 20:80, under 150 but not 50, over 50 but not
        // 150.
        templates.add(template("near", 0, "near far", max, 0));
        templates.add(template("all", 0, "all", max, 0));
        templates.add(template("immediate", 0, "immediate", max, 0));
        templates.add(template("between", 1, "50:200", max, 0));
        templates.add(template("nearer", 1, "150:300", max, 0));
        templates.add(template("farAway", 1, "20:80", max, 0));
        templates.add(template("closer", 2, "150", max, 0));
        templates.add(template("notCloser", 2, "50", max, 0));
        templates.add(template("farther", 3, "50", max, 0));
        templates.add(template("notFarther", 3, "150", max, 0));
        // "waiting" was first met now and needs a duration of 10, so it is not yet due. "recent"
        // was shown now and has a minFrequency of 10. "maxed" has reached its maxTimes of 2.
        templates.add(template("waiting", 0, "all", max + ",'duration':10", now));
        templates.add(template("recent", 0, "all", max + ",'minFrequency':10", 0));
        templates.add(template("maxed", 0, "all", "'maxTimes':2,'showCount':2", 0));
        // An earlier offline run showed "recent" just now; its show times are kept in the preferences.
        prefs().edit().putLong("recent", now).apply();
        Beacon beacon = scanUntilOfflineBatchIsPosted(templates, "near", 4);

        ArrayList<ZennenixTemplateModel> shown = contentIntent(notifications().get(0))
                .getParcelableArrayListExtra(ZennenixConstant.ZENNENIX_TEMPLATE_CONTENT_BATCH);
        TreeSet<String> shownGuids = new TreeSet<>();
        for (ZennenixTemplateModel model : shown) {
            shownGuids.add(model.getImageGuid());
        }
        assertEquals("[all, between, closer, farther, near]", shownGuids.toString());

        TreeSet<String> reportedGuids = new TreeSet<>();
        // Every shown template is reported for device 769-13.
        for (JsonElement guidDevice : json(take("notifyTemplate")).getAsJsonArray("guidDeviceList")) {
            assertEquals("769-13", guidDevice.getAsJsonObject().get("device").getAsString());
            reportedGuids.add(guidDevice.getAsJsonObject().get("guid").getAsString());
        }
        assertEquals(shownGuids, reportedGuids);
        // The guid-to-transaction map is filled from the notifyTemplate answer after the request,
        // so the test waits for it.
        await(() -> ZennenixSimpleCache.getInstance().getLru().get("com.zennenix.guid.tid.list.content") != null);
        assertEquals(Collections.singletonMap("near", "tid-1"), ZennenixSimpleCache.getInstance().getLru().get("com.zennenix.guid.tid.list.content"));
        for (ZennenixTemplateModel model : shown) {
            if (model.getImageGuid().equals("near")) {
                assertEquals(4, model.getOptions().getShowCount());
            }
        }

        // The server's maxShowCount of 1 allows no second batch.
        scan(beacon);
        scan(beacon);
        idle();
        assertEquals(1, notifications().size());
    }

    @Test
    public void offlineBatchOfPushOnlyTemplatesIsReported() throws Exception {
        // replaceFirst changes only the template's own type, which comes before the rule's
        // 'type':0 in the string.
        String pushOnly = template("coupon", 0, "all", "'maxTimes':5", 0).replaceFirst("'type':0", "'type':1");
        scanUntilOfflineBatchIsPosted(Collections.singletonList(pushOnly), "coupon", 1);

        assertEquals("coupon", json(take("notifyTemplate")).getAsJsonArray("guidDeviceList").get(0).getAsJsonObject().get("guid").getAsString());
        await(() -> ZennenixSimpleCache.getInstance().getLru().get("com.zennenix.guid.tid.list.content") != null);
        assertEquals(Collections.singletonMap("coupon", "tid-1"), ZennenixSimpleCache.getInstance().getLru().get("com.zennenix.guid.tid.list.content"));
    }
}
