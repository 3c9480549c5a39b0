/*
 * Collects templates from the starting intent and finishes at once if there are none; otherwise it
 * adds one inflated row per template to zennenix_template_list. The intent's action picks the
 * source: the template push action reads a single parcel, and any other action that has a batch
 * extra reads the list. The image loader is a process-wide singleton set up here on first use, so
 * later opens reuse it.
 */
package com.zennenix.sdk.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zennenix.sdk.R;
import com.zennenix.sdk.model.ZennenixTemplateModel;
import com.zennenix.sdk.util.ZennenixConstant;

import java.util.ArrayList;

/**
 * Opened from a template notification: shows each template it is handed, a single push-only one
 * or the batch, with its push text and rich push image. It finishes when it is handed none.
 */
public class ZennenixMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        ArrayList<ZennenixTemplateModel> templates = new ArrayList<>();
        // The constant comes first, so a null action falls to the else branch instead of throwing.
        if (ZennenixConstant.ZENNENIX_ACTION_TEMPLATE_PUSH.equals(intent.getAction())) {
            ZennenixTemplateModel model = intent.getParcelableExtra(ZennenixConstant.ZENNENIX_TEMPLATE_CONTENT_SINGLE);
            // A push intent without the single extra yields null and leaves the list empty, so the
            // activity finishes.
            if (model != null) {
                templates.add(model);
            }
        } else if (intent.hasExtra(ZennenixConstant.ZENNENIX_TEMPLATE_CONTENT_BATCH)) {
            ArrayList<ZennenixTemplateModel> batch = intent.getParcelableArrayListExtra(ZennenixConstant.ZENNENIX_TEMPLATE_CONTENT_BATCH);
            // Rows follow the batch's order.
            templates.addAll(batch);
        }

        if (templates.isEmpty()) {
            // Finishing before setContentView means no layout is inflated for an empty intent, and
            // return skips the rest of onCreate.
            finish();
            return;
        }

        setContentView(R.layout.zennenix_activity_main);
        // The loader may only be set up once per process; the isInited check stops a second open
        // from setting it up again.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }

        LinearLayout templateList = findViewById(R.id.zennenix_template_list);
        for (ZennenixTemplateModel model : templates) {
            // With attachToRoot false, the row takes templateList's layout params but is only
            // added by addView below.
            View item = getLayoutInflater().inflate(R.layout.zennenix_template_item, templateList, false);
            TextView text = item.findViewById(R.id.zennenix_template_text);
            text.setText(model.getPushText());
            // Without a rich image, the row's image view stays as the layout defines it.
            if (model.getRichPushImage() != null) {
                ImageView image = item.findViewById(R.id.zennenix_template_image);
                ImageLoader.getInstance().displayImage(model.getRichPushImage(), image);
            }
            templateList.addView(item);
        }
    }
}
