/*
 * Shows the activity_album_list layout with its caption taken from the "_caption" extra, and the
 * back icon closes the screen with finish(). A missing extra passes null to setText, which
 * TextView shows as empty text.
 */
package prirenia.amulya_mica.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.gallery.LocalizedActivity;

import prirenia.amulya_mica.R;

/**
 * The Notifications screen: a header whose caption comes from the "_caption" extra.
 */
public class BlankActivity extends LocalizedActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_list);
        ((TextView) findViewById(R.id.tvCaption)).setText(getIntent().getStringExtra("_caption"));
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
