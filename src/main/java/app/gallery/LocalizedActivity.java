/*
 * Activity base that replaces its base context with one set to the saved language before attaching
 * it, so its resources load in that language.
 */
package app.gallery;

import android.content.Context;
import android.os.Bundle;

import base.BaseActivity;

public class LocalizedActivity extends BaseActivity {
    @Override
    public void attachBaseContext(Context newBase) {
        Context context = LanguageUtils.wrapContext(newBase);
        super.attachBaseContext(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
    }


}
