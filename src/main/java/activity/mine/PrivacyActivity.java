/*
 * Reuses the static text page to show the privacy statement title and text resource.
 */
package activity.mine;

import com.jz.shire.R;

public class PrivacyActivity extends IntroducActivity {
    @Override
    protected String getPageTitle() {
        return "隐私声明";
    }

    @Override
    protected int getPageText() {
        return R.string.privacy_text;
    }
}
