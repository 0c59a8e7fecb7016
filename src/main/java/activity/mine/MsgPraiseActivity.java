/*
 * Lists likes by reusing the comment list with the "myvotes" endpoint and a fixed "liked your
 * work" line in place of decoded comment text.
 */
package activity.mine;

import entity.MessagePraiseBean;

public class MsgPraiseActivity extends MsgCommentActivity {
    @Override
    protected String title() {
        return "赞";
    }

    @Override
    protected String api() {
        return "myvotes";
    }

    @Override
    protected String content(MessagePraiseBean bean) {
        return "赞了你的作品";
    }
}
