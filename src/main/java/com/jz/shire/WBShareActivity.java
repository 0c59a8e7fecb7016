/*
 * Handles the Weibo share callback by inheriting all behaviour from Umeng's
 * WBShareCallBackActivity.
 */
package com.jz.shire;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
