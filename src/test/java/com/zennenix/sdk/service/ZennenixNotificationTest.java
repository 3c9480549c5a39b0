/*
 * Robolectric tests of how the templates in an event answer become notifications, impression and
 * action requests, and broadcasts. Each test answers the event with a template list and waits for
 * the posted notifications, whose ids follow the templates' order.
 */
package com.zennenix.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.zennenix.sdk.R;
import com.zennenix.sdk.model.ZennenixTemplateModel;
import com.zennenix.sdk.util.ZennenixConstant;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

public class ZennenixNotificationTest extends ZennenixTestBase {

    @Test
    public void eventTemplatesArePostedWithTheirImpressions() throws Exception {
        // An empty answer for the g1 impression link, the first request the templates cause.
        answers.put("g1", "");
        answerEventWith("[{'imageGuid':'g1','type':0,'pushText':'Normal','impressionLink':'" + server.url("/imp/g1") + "'},"
                + "{'imageGuid':'g2','type':2,'pushText':'Html'},"
                + "{'imageGuid':'g3','type':1,'pushText':'Push > <0x1F600>','notificationSound':'Chime.mp3'},"
                + "{'imageGuid':'g4','type':0,'pushText':'Dropped','actions':[{'type':'action','value':''}]},"
                + "{'imageGuid':'g5','type':1,'pushText':'','actions':[{'type':'action','value':'https://shop','valueType':'url'}]}]");

        // Five templates give two notifications. g1 and g2 share a batch and g3 is push-only. g4,
        // whose action has an empty value, is dropped. g5, with empty pushText, posts nothing and
        // only sends its url action.
        await(() -> notifications().size() == 2);
        List<String> sent = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            // The impression link request has no body, so its entry is the path alone.
            JsonObject body = request.getBodySize() > 0 ? json(request) : new JsonObject();
            sent.add(request.getPath() + " " + (body.has("guid") ? body.get("guid").getAsString() + " " + body.get("type").getAsString() : ""));
        }
        // g1's link is hit first, then each shown template and g5 are reported as impressions,
        // then g5's url action; g4 is never sent.
        assertEquals("[/imp/g1 , /api/notify g1 impression, /api/notify g2 impression, /api/notify g3 impression, "
                + "/api/notify g5 impression, /api/notify g5 url]", sent.toString());
        assertNoRequest();
        Notification batch = shadowOf(notificationManager()).getNotification(1);
        Intent batchIntent = contentIntent(batch);
        assertEquals(ZennenixConstant.ZENNENIX_ACTION_TEMPLATE_HTML5, batchIntent.getAction());
        ArrayList<ZennenixTemplateModel> templates = batchIntent.getParcelableArrayListExtra(ZennenixConstant.ZENNENIX_TEMPLATE_CONTENT_BATCH);
        assertEquals("g1", templates.get(0).getImageGuid());
        assertEquals("g2", templates.get(1).getImageGuid());
        assertEquals("Normal", shadowOf(batch).getContentText());

        Notification pushOnly = shadowOf(notificationManager()).getNotification(2);
        // The <0x1F600> marker in pushText is expected as that code point, written here as its
        // UTF-16 surrogate pair.
        assertEquals("Push > \uD83D\uDE00", shadowOf(pushOnly).getContentText());
        assertEquals(ZennenixConstant.ZENNENIX_ACTION_TEMPLATE_PUSH, contentIntent(pushOnly).getAction());
        // Though g3 names Chime.mp3, the channel's sound is expected to be the SDK's
        // zennenix_notification raw resource.
        assertTrue(notificationManager().getNotificationChannel("zennenix").getSound().toString().endsWith("/" + R.raw.zennenix_notification));

        // g5's url action is broadcast with its type and value.
        Intent result = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(ZennenixConstant.ZENNENIX_TEMPLATE_RESULT_ACTION, result.getAction());
        assertEquals("url", result.getStringExtra(ZennenixConstant.ZENNENIX_ACTION_TYPE));
        assertEquals("https://shop", result.getStringExtra(ZennenixConstant.ZENNENIX_ACTION_VALUE));
    }

    @Test
    public void richImageIsShownWhenItLoads() throws Exception {
        answerEventWith("[{'imageGuid':'g1','type':0,'pushText':'Image','richPushImage':'" + server.url("/img/ok.png") + "'}]");

        await(() -> notifications().size() == 1);
        assertNotNull(notifications().get(0).getLargeIcon());
    }

    @Test
    public void richImageIsGivenUpAfterFiveSecondsForItsOwnNotificationOnly() throws Exception {
        answerEventWith("[{'imageGuid':'g1','type':0,'pushText':'Slow','richPushImage':'" + server.url("/img/slow.png") + "'},"
                + "{'imageGuid':'g2','type':1,'pushText':'Quick','richPushImage':'" + server.url("/img/ok.png") + "'}]");
        // Taking the slow.png request shows its load has begun; g2's quick image lets its
        // notification appear first.
        take("slow.png");
        await(() -> notifications().size() == 1);

        // Five seconds on the main looper time out g1's image: g1 is then posted without a large
        // icon under id 1, while g2 keeps its icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(2, notifications().size());
        assertNull(shadowOf(notificationManager()).getNotification(1).getLargeIcon());
        assertNotNull(shadowOf(notificationManager()).getNotification(2).getLargeIcon());
    }
}
