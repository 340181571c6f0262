/*
 * Lists up to 100 stored messages of type notice for the session user, newest first, and marks
 * each unread one as read when it is listed. onCreateView builds the list, loads it once and
 * registers with EventBus so that each posted PushStub reloads it; onDestroy unregisters. Each
 * load records whether the query returned nothing, which isEmpty reports.
 */
package com.syrifen.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syrifen.AppContext;
import com.syrifen.jilintong.R;
import com.syrifen.push.MessageAdapter;
import com.syrifen.push.PushMessage;
import com.syrifen.push.PushStub;
import com.syrifen.push.table.Message;
import com.application.client.ApiClient;
import com.application.util.JsonUtil;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 通知中心
 */
public class NoticeFragment extends Fragment implements EmptyStateProvider {

    private MessageAdapter adapter;
    private TextView tvNoMsg;
    private ListView listView;
    private ApiClient userInfo = AppContext.getInstance().getSession();
    /**
     * False until the first load, then set from the latest query.
     */
    private boolean empty;

    public NoticeFragment() {
    }

    @Override
    public boolean isEmpty() {
        return empty;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEventMainThread(PushStub stub) {
        loadNotices();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_msg, null);
        tvNoMsg = view.findViewById(R.id.tv_no_msg);
        listView = view.findViewById(R.id.list_view);
        adapter = new MessageAdapter(getActivity(), R.layout.message_item, null);
        listView.setAdapter(adapter);
        loadNotices();
        // onCreateView can run again for the same instance while onDestroy runs only once, and
        // EventBus rejects registering a subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return view;
    }

    private void loadNotices() {
        List<PushMessage> msgList = new ArrayList<PushMessage>();
        // LIKE without wildcards matches a TYPE equal to notice, and SQLite's LIKE ignores ASCII
        // case, so NOTICE also matches.
        List<Message> list = SugarRecord.find(Message.class,
                "TYPE like 'notice'  AND username = ?", new String[]{String.valueOf(userInfo.getUsername())}, null,
                "timestamp DESC", "100");
        empty = list.isEmpty();
        if (empty) {
            tvNoMsg.setVisibility(View.VISIBLE);
        } else {
            tvNoMsg.setVisibility(View.GONE);
            for (Message msg : list) {
                PushMessage pushMessage = new PushMessage();
                pushMessage.setFromMap(JsonUtil.toStringMap(msg));
                msgList.add(pushMessage);
                // One save per unread notice, so opening the list alone marks every listed notice
                // as read.
                if (!msg.getRead()) {
                    msg.setRead(true);
                    SugarRecord.save(msg);
                }
            }
        }
        adapter.setMessages(msgList);
        adapter.notifyDataSetChanged();
    }
}
