// Stand-in for the StartApp ad SDK's banner: a plain box with the word إعلان in place of an ad.
package com.startapp.sdk.ads.banner;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Banner extends FrameLayout {
    public Banner(Activity a) { super(a); }

    public void loadAd() {
        // The placeholder is added once, so the ad box shows as if an ad had arrived.
        if (getChildCount() > 0) return;
        TextView t = new TextView(getContext());
        t.setText("إعلان");
        t.setGravity(Gravity.CENTER);
        t.setTextColor(0xff000000);
        t.setBackgroundColor(0xffffd54f);
        addView(t, new LayoutParams(LayoutParams.MATCH_PARENT, 120));
    }
}
