/*
 * Receives WeChat callbacks by inheriting all behaviour from Umeng's WXCallbackActivity; the
 * WeChat SDK expects a class of this name in the wxapi subpackage.
 */
package com.jz.shire.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
