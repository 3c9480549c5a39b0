/*
 * Checks the screen that a template notification opens, driving the real service through one
 * beacon event whose answer holds three templates. The two type 0 templates come out together on
 * notification 1 and the type 1 template alone on notification 2, and the test opens each screen
 * from its notification's content intent. Two further tests check that the screen finishes when
 * its intent carries no template, and that a template model survives a write to and read from a
 * Parcel with its nested rules, options and actions intact.
 */
package com.zennenix.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennenix.sdk.R;
import com.zennenix.sdk.model.ZennenixTemplateModel;
import com.zennenix.sdk.ui.activity.ZennenixMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ZennenixTemplateScreenTest extends ZennenixTestBase {

    /**
     * Runs the activity through its setup lifecycle with the given intent and returns the list
     * layout, in which each child view is one template row.
     */
    private LinearLayout open(Intent intent) {
        ZennenixMainActivity activity = Robolectric.buildActivity(ZennenixMainActivity.class, intent).setup().get();
        return activity.findViewById(R.id.zennenix_template_list);
    }

    /**
     * Reads the pushText shown in the row at index, so row order can be asserted.
     */
    private static String text(LinearLayout list, int index) {
        return ((TextView) list.getChildAt(index).findViewById(R.id.zennenix_template_text)).getText().toString();
    }

    @Test
    public void notificationOpensTheScreenWithItsTemplates() throws Exception {
        // Only the first template carries a rich push image, and its URL points at the mock
        // server's /img/ path, which serves a PNG.
        answerEventWith("[{'imageGuid':'g1','type':0,'pushText':'First','richPushImage':'" + server.url("/img/first.png") + "'},"
                + "{'imageGuid':'g2','type':0,'pushText':'Second'},"
                + "{'imageGuid':'g3','type':1,'pushText':'Single'}]");
        // Notifications are posted from callbacks, so the test idles the main looper until both
        // have arrived rather than checking at once.
        await(() -> notifications().size() == 2);

        // Uses the intent saved in the notification's PendingIntent, which is the same intent a
        // tap would deliver.
        LinearLayout batch = open(contentIntent(shadowOf(notificationManager()).getNotification(1)));
        assertEquals(2, batch.getChildCount());
        assertEquals("First", text(batch, 0));
        assertEquals("Second", text(batch, 1));
        ImageView image = batch.getChildAt(0).findViewById(R.id.zennenix_template_image);
        // The image loads asynchronously, so this waits until a drawable has been set instead of
        // asserting straight away.
        await(() -> image.getDrawable() != null);

        LinearLayout single = open(contentIntent(shadowOf(notificationManager()).getNotification(2)));
        assertEquals(1, single.getChildCount());
        assertEquals("Single", text(single, 0));
    }

    @Test
    public void screenHandedNoTemplateFinishes() {
        // Carries no extras at all, so the activity has no template to show.
        Intent intent = new Intent(app, ZennenixMainActivity.class);
        assertTrue(Robolectric.buildActivity(ZennenixMainActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void templateComesOutOfItsParcelWhole() {
        // Every nested part is filled (rules, options, actions) so that each one the parcel writes
        // is read back and checked; the single quotes are swapped for double quotes before
        // parsing.
        ZennenixTemplateModel model = gson.fromJson(("{'imageGuid':'g1','type':1,'pushText':'P','transactionId':'t1',"
                + "'rules':[{'device':'1-2','type':1,'range':'50:200'}],'options':{'maxTimes':3},"
                + "'actions':[{'type':'action','value':'v'}]}").replace('\'', '"'), ZennenixTemplateModel.class);
        Parcel parcel = Parcel.obtain();
        model.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts where writing began; without it createFromParcel
        // would read from the end of the written data.
        parcel.setDataPosition(0);

        ZennenixTemplateModel copy = ZennenixTemplateModel.CREATOR.createFromParcel(parcel);

        // Joins four scalar fields into one string so one assert covers them all, with the type
        // shown as 1.
        assertEquals("g1 1 P t1", copy.getImageGuid() + " " + copy.getType() + " " + copy.getPushText() + " " + copy.getTransactionId());
        assertEquals("50:200", copy.getRules().get(0).getRange());
        assertEquals(3, copy.getOptions().getMaxTimes());
        assertEquals("v", copy.getActions().get(0).getValue());
    }
}
