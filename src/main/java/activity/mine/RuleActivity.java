/*
 * Reuses the static text page to show the registration rules title and text.
 */
package activity.mine;

import com.jz.shire.R;

public class RuleActivity extends IntroducActivity {
    @Override
    protected String getPageTitle() {
        return "注册规则";
    }

    @Override
    protected int getPageText() {
        return R.string.rule_text;
    }
}
