/*
 * Message centre screen: it shows unread counts for votes, comments and follows, each opening its
 * own list screen, and a list of system notifications partly kept in a local xUtils database. Each
 * onResume fetches the data with the shared session cookies and fills the adapter with the new
 * notifications, followed by those stored earlier. It then saves the new ones to the database.
 * Tapping a notification opens SysNotActivity with it, rewrites the stored table from the current
 * list with that item marked read, and empties the list until the next fetch.
 */
package activity.mine;

import Utils.AutoLogin;
import Utils.ToastUtil;

import activity.BaseActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jz.shire.HttpUrl;
import com.jz.shire.R;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

import entity.MessageBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import widght.ListViewForScrollView;

public class MessageActivity extends BaseActivity {
	@ViewInject(R.id.tvAttentionNumber)
	private TextView tvAttentionNumber; //关注的未读消息数量
	@ViewInject(R.id.tvCommontNumber)
	private TextView tvCommontNumber; //评论的未读消息数量
	@ViewInject(R.id.tvVoteNumber)
	private TextView tvVoteNumber; //投票的未读消息数量

	@ViewInject(R.id.lvMessage)
	private ListViewForScrollView lvMessage;
	@ViewInject(R.id.tvMessage)
	private TextView tvMessage;
	@ViewInject(R.id.vLine)
	private View vLine;

	/**
	 * The activity reads and changes the adapter's public _listData directly, then calls
	 * notifyDataSetChanged.
	 */
	MessageAdapter adapter;

	/**
	 * Created in onCreate. It holds the MessageBean rows that carry the read state between visits.
	 */
	DbUtils db;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		ViewUtils.inject(this);
		getTitleActionBar().setLeftImages("", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posts "notify" on EventBus before closing, for any subscriber that takes String
				// events.
				EventBus.getDefault().post("notify");
				finish();
			}
		});
		getTitleActionBar().setTitle("我的消息");
		// A null store means no session cookies are held, for example after a failed login in
		// LoginActivity.
		if(HttpUrl.sCookieStore == null) {
			AutoLogin.autoLogin(this);
		}
		db = DbUtils.create(this);
		adapter = new MessageAdapter(this);
		lvMessage.setAdapter(adapter);

		lvMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MessageActivity.this, SysNotActivity.class);
				Bundle bundle = new Bundle();
				// putSerializable requires MessageBean to implement Serializable.
				bundle.putSerializable("message", adapter._listData.get(position));
				intent.putExtras(bundle);
				startActivity(intent);
				try {
					// Deletes every row, then saves the whole current list, so the table ends up
					// holding exactly what was displayed. For example, 2 new items and 3 stored
					// ones leave 5 rows, with the tapped one marked read.
					db.deleteAll(MessageBean.class);
					adapter._listData.get(position).setIsRead(true);
					for (int i = 0; i < adapter._listData.size(); i++) {
						db.save(adapter._listData.get(i));
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
				// The emptied list is refilled by getMyMessage when onResume runs on return from
				// SysNotActivity.
				adapter._listData.clear();
				adapter.notifyDataSetChanged();
			}
		});
		EventBus.getDefault().register(this);
	}

	@OnClick({R.id.llComment, R.id.llAttention, R.id.llPraise})
	private void clickEvent(View v) {
		switch (v.getId()) {
			case R.id.llComment:
				Intent intent = new Intent(this, MsgCommentActivity.class);
				startActivity(intent);
				break;
			case R.id.llAttention:
				intent = new Intent(this, MsgAttentionActivity.class);
				startActivity(intent);
				break;
			case R.id.llPraise:
				intent = new Intent(this, MsgPraiseActivity.class);
				startActivity(intent);
				break;
		}
	}

	private void getMyMessage() {
		RequestParams _params = new RequestParams();
		HttpUtils _http = new HttpUtils();
		_http.configCurrentHttpCacheExpiry(0);
		_http.configDefaultHttpCacheExpiry(0);
		_http.configCookieStore(HttpUrl.sCookieStore);
		// Uses the shared cookie store, so this request only succeeds with an active session.
		_http.send(HttpRequest.HttpMethod.GET, "http://203.0.113.10/api/user/mymessages", _params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					if (jsonObject.getString("success").equals("true")) {
						JSONObject resultObject = jsonObject.getJSONObject("data");
						String votes_unread_num = resultObject.getString("votes_unread_num");
						String commonts_unread_num = resultObject.getString("commonts_unread_num");
						String follows_unread_num = resultObject.getString("follows_unread_num");
						tvVoteNumber.setText(votes_unread_num);
						tvCommontNumber.setText(commonts_unread_num);
						tvAttentionNumber.setText(follows_unread_num);
						// A count of exactly "0" hides that badge.
						tvVoteNumber.setVisibility(votes_unread_num.equals("0") ? View.GONE : View.VISIBLE);
						tvCommontNumber.setVisibility(commonts_unread_num.equals("0") ? View.GONE : View.VISIBLE);
						tvAttentionNumber.setVisibility(follows_unread_num.equals("0") ? View.GONE : View.VISIBLE);
						JSONArray jsonArray = resultObject.getJSONArray("notify_list");
						// Clearing first keeps repeated onResume calls from duplicating entries.
						adapter._listData.clear();
						for (int i = 0; i < jsonArray.length(); i++) {
							adapter._listData.add(new Gson().fromJson(jsonArray.getJSONObject(i).toString(), MessageBean.class));
						}
						try {
							// Stored entries are added after the new ones. A null or empty result
							// adds nothing.
							List<MessageBean> list = db.findAll(MessageBean.class);
							if(list != null && list.size() != 0) {
								for (int i = 0; i < list.size(); i++) {
									adapter._listData.add(list.get(i));
								}
							}
						} catch (DbException e) {
							e.printStackTrace();
						}
						// The new items are saved after the database has been read, so they appear
						// once now and come back as stored entries on the next fetch.
						for (int i = 0; i < jsonArray.length(); i++) {
							try {
								db.save(new Gson().fromJson(jsonArray.getJSONObject(i).toString(), MessageBean.class));
							} catch (DbException e) {
								e.printStackTrace();
							}
						}

						// The header text and the divider are hidden whenever the combined list is
						// empty.
						if(adapter._listData.size() == 0) {
							tvMessage.setVisibility(View.GONE);
							vLine.setVisibility(View.GONE);
						}
						else {
							tvMessage.setVisibility(View.VISIBLE);
							vLine.setVisibility(View.VISIBLE);
						}
						adapter.notifyDataSetChanged();
					}
					else {
						// The login-prompt message ("请登录") gets no toast. Any other failure text
						// is shown.
						if(!jsonObject.getString("details").equals("请登录"))
						ToastUtil.showToast(MessageActivity.this, jsonObject.getString("details"));
					}
				} catch (JSONException e) {
				}
			}

			@Override
			public void onFailure(HttpException e, String msg) {
				Log.i("sa", msg);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		getMyMessage();

	}



	/**
	 * Turns each MessageBean into a row with its text, time and an unread dot. Read items are
	 * drawn in gray with the dot hidden.
	 */
	class MessageAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		public List<MessageBean> _listData = new ArrayList<>();

		public MessageAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The null checks make an absent list behave as an empty one.
			return _listData == null ? 0 : _listData.size();
		}

		@Override
		public Object getItem(int position) {
			return _listData == null ? null : _listData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return _listData == null ? 0 : position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row is inflated only when no recycled view is offered. The ViewHolder in its
			// tag saves repeated findViewById calls.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.sys_notifiition_item, null);
				holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				holder.tvPoint = (TextView) convertView.findViewById(R.id.tvPoint);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			MessageBean bean = _listData.get(position);
			holder.tvContent.setText(bean.getMessage());
			holder.tvTime.setText(bean.getCreated_at());
			if(bean.isRead()) {
				// INVISIBLE rather than GONE keeps the dot's space, so read and unread rows stay
				// aligned.
				holder.tvPoint.setVisibility(View.INVISIBLE);
				holder.tvContent.setTextColor(getResources().getColor(R.color.gray2));
			}
			else {
				holder.tvPoint.setVisibility(View.VISIBLE);
				holder.tvContent.setTextColor(getResources().getColor(R.color.dark_black));
			}
			return convertView;
		}

		private final class ViewHolder {
			private TextView tvContent;
			private TextView tvTime;
			private TextView tvPoint;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Receives String events posted on EventBus, and ignores them.
	 */
	public void onEventMainThread(String content) {
 	}
}
