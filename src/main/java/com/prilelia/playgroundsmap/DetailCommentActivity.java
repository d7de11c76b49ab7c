/*
 * Hosts the rating-and-comment form under a toolbar whose title is built from the playground
 * passed in the launching intent.
 */
package com.prilelia.playgroundsmap;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.photo.PlaygroundInfo;

import org.apache.commons.lang3.StringUtils;

public class DetailCommentActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_detail_comment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The launching intent must carry a "playgroundInfo" extra, because the next line
        // dereferences it.
        PlaygroundInfo playgroundInfo = (PlaygroundInfo) getIntent().getParcelableExtra("playgroundInfo");
        // The varargs join concatenates with no separator, and null elements count as empty. For
        // example, "Park" and " North" give "Park NorthYour rating and comment".
        setTitle(StringUtils.join(StringUtils.join(playgroundInfo.name, playgroundInfo.nameSuffix), "Your rating and comment"));
    }
}
