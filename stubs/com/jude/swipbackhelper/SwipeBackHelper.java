// Stand-in for SwipeBackHelper: no swipe gesture; a page only keeps whether swiping back is enabled.
package com.jude.swipbackhelper;

import android.app.Activity;

public class SwipeBackHelper {
    public static class SwipeBackPage {
        boolean enable = true;

        public SwipeBackPage setSwipeBackEnable(boolean enable) {
            this.enable = enable;
            return this;
        }
    }

    public static SwipeBackPage getCurrentPage(Activity activity) {
        return new SwipeBackPage();
    }
}
