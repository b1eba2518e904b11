/*
 * Lists SMS threads read by ReadSMS through SMSadapter and, from API 19 on, shows a banner
 * inviting the user to make this app the default SMS app. onViewCreated creates MyMessageHandler,
 * hands it to UchatApp, registers the broadcast receiver and calls init(), which builds the list
 * and its click handlers. Taps open SMSInfomation and post what 3 (update the thread's read state)
 * and what 2 (redraw rows) to the handler; what 1, posted here once this app becomes default and
 * by MessageBoxList after a send, reruns init(). The receiver reloads the threads on each
 * broadcast, and onDestroy unregisters it, empties the handler's queue and closes the database.
 */
package com.alvano.uchat.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvano.uchat.R;
import com.alvano.uchat.application.UchatApp;
import com.alvano.uchat.bean.RecentContactBean;
import com.alvano.uchat.db.DBOperatorService;
import com.alvano.uchat.uitl.BaseIntentUtil;
import com.alvano.uchat.uitl.ReadSMS;
import com.alvano.uchat.uitl.Tools;
import com.alvano.uchat.view.adapter.SMSadapter;
import com.alvano.uchat.view.ui.Switchno;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageFragment extends Fragment {
    private static final String TAG = "MessageFragment";
    private SMSadapter adapter;
    private ListView listView;
    /**
     * Built in init(); the receiver reuses it, so init() must run before the first broadcast is
     * handled.
     */
    private ReadSMS rsms;
    private LinearLayout kongll;
    private View root;
    private RelativeLayout sms_down;
    private ImageView lo;
    private TextView smspackage;
    private TextView set;
    /**
     * Kept in a field so the polling task can repost itself; onDestroy removes it from the handler
     * queue.
     */
    private Runnable mRunnable;

    /**
     * Runs on the looper of the thread that constructs it, the main thread in onViewCreated, so
     * init() and adapter calls here touch views on that thread. what 1 rebuilds everything, what 2
     * only redraws rows, what 3 passes the "id" extra to ReadSMS.updateRead.
     */
    public final class MyMessageHandler extends Handler {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1) {
                init();
            }

            if (msg.what == 2) {
                if (adapter == null) {
                    return;
                }

                adapter.notifyDataSetChanged();
            }

            if (msg.what == 3) {
                String id = msg.getData().getString("id");
                ReadSMS.updateRead(getActivity(), id);
            }
        }
    }

    private MyMessageHandler mhandler = null;
    private UchatApp application;
    private DBOperatorService dbo;
    private String[] lianxiren1 = {"发送短信", "保存联系人", "删除"};
    /**
     * True from onCreateView until showData, or a resume with this app as default, clears it.
     */
    private boolean isInit = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isInit = true;
        return inflateAndSetupView(inflater, container, savedInstanceState, R.layout.home_sms_page);
    }

    private View inflateAndSetupView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState, int layoutResourceId) {
        // attachToRoot is false, so the caller's container adds the view; the parent check below
        // detaches root if it already has a parent.
        root = inflater.inflate(layoutResourceId, container, false);

        ViewGroup parent = (ViewGroup) root.getParent();

        if (parent != null)
            parent.removeView(root);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mhandler = new MyMessageHandler();
        application = (UchatApp) getActivity().getApplication();
        // Registered on UchatApp so MessageBoxList can post what 1 to this fragment.
        application.setMessageHandler(mhandler);
        // Applies to the whole host activity, not only this fragment.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        // 注册广播
        IntentFilter filter = new IntentFilter("jason.broadcast.action1");
        // Broadcasts reach onReceive on the main thread after this method returns, so init() below
        // has already set rsms, adapter, listView and kongll by then.
        getActivity().registerReceiver(broadcastReceiver, filter);
        init();
    }

    /**
     * Rebuilds the views, the banner and the list from scratch. The handler also calls it, so it
     * must stay callable more than once. Each call closes the previous DBOperatorService and
     * creates a new one.
     */
    public void init() {
        // 数据库操作
        if (dbo != null) {
            dbo.close();
        }
        dbo = new DBOperatorService(getActivity());
        listView = (ListView) root.findViewById(R.id.list);
        kongll = (LinearLayout) root.findViewById(R.id.kong);
        sms_down = (RelativeLayout) root.findViewById(R.id.sms_down);
        lo = (ImageView) root.findViewById(R.id.lo);
        smspackage = (TextView) root.findViewById(R.id.smspackage);
        set = (TextView) root.findViewById(R.id.set);
        final String myPackageName = getActivity().getPackageName();
        // From KitKat on, a single default SMS app exists and getDefaultSmsPackage is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // null when the device has no default SMS app; the banner visibility is then left as
            // it was.
            String sms = Telephony.Sms.getDefaultSmsPackage(getActivity());
            if (sms != null) {
                if (!sms.equals(myPackageName)) {
                    // Another app is default: the banner shows its icon and name, and a tap opens
                    // the system dialog asking to make this app default.
                    sms_down.setVisibility(View.VISIBLE);
                    lo.setImageDrawable(Tools.getAppIcon(getActivity(), sms));
                    smspackage.setText("“" + Tools.getProgramNameByPackageName(getActivity(), sms) + "”是您的短信应用");
                    set.setText("您可以在设置中更改此设置");
                    sms_down.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
                            startActivity(intent);
                            // Poll until this app becomes the default SMS app, then reload
                            mRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Once this package is the default, what 1 follows after 500
                                    // ms, so init() reruns and hides the banner. Until then the
                                    // check reschedules itself every 1000 ms, until onDestroy.
                                    if (myPackageName.equals(Telephony.Sms.getDefaultSmsPackage(getActivity()))) {
                                        mhandler.sendEmptyMessageDelayed(1, 500);
                                    } else {
                                        mhandler.postDelayed(mRunnable, 1000);
                                    }
                                }
                            };
                            // First check runs 1000 ms after the system dialog is opened.
                            mhandler.postDelayed(mRunnable, 1000);
                        }
                    });
                } else {
                    sms_down.setVisibility(View.GONE);
                }
            }
            // A fresh adapter and reader are built on each init(); here getThreads gets 10, in the
            // pre-API 19 branch below it gets 0.
            adapter = new SMSadapter(getActivity());
            rsms = new ReadSMS(getActivity());
            List<RecentContactBean> list_mmt = rsms.getThreadsNum(rsms.getThreads(10));
            // The kong placeholder takes the list's place when there are no threads.
            if (list_mmt.size() == 0) {
                listView.setVisibility(View.INVISIBLE);
                kongll.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                kongll.setVisibility(View.INVISIBLE);
            }
            adapter.assignment(list_mmt);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Map<String, String> map = new HashMap<String, String>();
                    RecentContactBean rcb = adapter.getItem(position);
                    map.put("threadId", rcb.getThread_id());
                    map.put("phoneNumber", rcb.getNumber());
                    BaseIntentUtil.intentSysDefault(getActivity(), SMSInfomation.class, map);
                    // Read state is written only when this app is the default SMS app, since from
                    // API 19 only the default app may write the SMS provider.
                    String sms = Telephony.Sms.getDefaultSmsPackage(getActivity());
                    if (sms != null) {
                        if (sms.equals(myPackageName)) {
                            // Nonzero means unread. what 3 is queued before what 2 below, so the
                            // handler updates the provider before the rows redraw, and setRead(0)
                            // changes the row in memory so the redraw already shows it read.
                            if (rcb.getRead() != 0) {
                                Message msg = new Message();
                                msg.what = 3;
                                Bundle b = new Bundle();
                                b.putString("id", rcb.getThread_id());
                                msg.setData(b);
                                mhandler.sendMessage(msg);
                                rcb.setRead(0);
                            }
                        }
                    }

                    // equals is called on the row's number, so getNumber() must be non-null here.
                    if (rcb.getNumber().equals(Switchno.number)) {
                        Switchno.removeno(getActivity());
                    }
                    Message msg = new Message();
                    msg.what = 2;
                    mhandler.sendMessage(msg);
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    final RecentContactBean rcb = adapter.getItem(position);
                    showContactDialog(lianxiren1, rcb, position, parent);
                    // Returning true consumes the long press so the item click does not also fire.
                    return true;
                }
            });
        } else {
            // Before API 19 there is no default SMS app, so the banner is left untouched and read
            // state is updated on every unread tap.
            adapter = new SMSadapter(getActivity());
            rsms = new ReadSMS(getActivity());
            // Passes 0 to getThreads, unlike the 10 used from API 19 on and by the receiver.
            List<RecentContactBean> list_mmt = rsms.getThreadsNum(rsms.getThreads(0));
            if (list_mmt.size() == 0) {
                listView.setVisibility(View.INVISIBLE);
                kongll.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                kongll.setVisibility(View.INVISIBLE);
            }
            adapter.assignment(list_mmt);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Map<String, String> map = new HashMap<String, String>();
                    RecentContactBean rcb = adapter.getItem(position);
                    map.put("threadId", rcb.getThread_id());
                    map.put("phoneNumber", rcb.getNumber());
                    BaseIntentUtil.intentSysDefault(getActivity(), SMSInfomation.class, map);
                    if (rcb.getRead() != 0) {
                        Message msg = new Message();
                        msg.what = 3;
                        Bundle b = new Bundle();
                        b.putString("id", rcb.getThread_id());
                        msg.setData(b);
                        mhandler.sendMessage(msg);
                        rcb.setRead(0);
                    }

                    if (rcb.getNumber().equals(Switchno.number)) {
                        Switchno.removeno(getActivity());
                    }
                    Message msg = new Message();
                    msg.what = 2;
                    mhandler.sendMessage(msg);
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    final RecentContactBean rcb = adapter.getItem(position);
                    showContactDialog(lianxiren1, rcb, position, parent);
                    return true;
                }
            });
        }
    }

    /**
     * which indexes items in order. With lianxiren1, 0 opens the conversation, 1 adds a
     * contact and 2 asks before deleting. Reordering the array changes which action each label
     * runs.
     */
    private void showContactDialog(String[] items, final RecentContactBean rcb, final int position, AdapterView<?> parent) {

        AlertDialog.Builder build = new AlertDialog.Builder(getActivity()).setTitle(Tools.getPersonNameByNumber(getActivity(), rcb.getNumber()))
                .setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case 0:
                                Map<String, String> map = new HashMap<String, String>();
                                // Updates the read state in the local database for this number,
                                // whereas a plain tap goes through what 3 and ReadSMS.updateRead.
                                dbo.updateMessageReadedState("1", rcb.getNumber(), "1");
                                if (rcb.getNumber().equals(Switchno.number)) {
                                    Switchno.removeno(getActivity());
                                }

                                map.put("threadId", rcb.getThread_id());
                                map.put("phoneNumber", rcb.getNumber());
                                BaseIntentUtil.intentSysDefault(getActivity(), SMSInfomation.class, map);
                                break;

                            case 1:
                                Uri insertUri = ContactsContract.Contacts.CONTENT_URI;
                                Intent intent = new Intent(Intent.ACTION_INSERT, insertUri);
                                // The "phone" extra pre-fills the number in the contact editor.
                                intent.putExtra("phone", rcb.getNumber());
                                startActivityForResult(intent, 1008);
                                break;

                            case 2:
                                // Deletion waits for confirmation in a second dialog.
                                showDelete(rcb, position);
                                break;
                        }
                    }
                });
        build.show();
    }

    /**
     * Deletes the whole conversation for the thread id, then removes the row at position when the
     * provider deleted it (from API 19 it ignores an app that is not the default SMS app). position
     * is the index captured at the long press, so it must still address the same row when the
     * dialog is confirmed.
     */
    private void showDelete(RecentContactBean rcb, final int position) {
        final RecentContactBean mRcb = rcb;
        new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle("是否删除此信息").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String id = mRcb.getThread_id();
                // Deleting the conversations/<thread id> URI removes every message of that thread
                // at once.
                Uri mUri = Uri.parse("content://sms/conversations/" + id);
                if (getActivity().getContentResolver().delete(mUri, null, null) > 0) {
                    adapter.remove(position);
                }
                // Runs even when nothing was deleted, redrawing the unchanged rows.
                adapter.notifyDataSetChanged();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }

    /**
     * Always reloads with getThreads(10), the argument init() uses on API 19 and later.
     * When rows come, the list replaces the kong placeholder.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An empty reload leaves the list and placeholder visibility as they were; only a
            // non-empty one shows the list.
            List<RecentContactBean> list_mmt = rsms.getThreadsNum(rsms.getThreads(10));
            if (list_mmt.size() > 0) {
                listView.setVisibility(View.VISIBLE);
                kongll.setVisibility(View.INVISIBLE);
            }
            adapter.assignment(list_mmt);
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);

        // Repeats init()'s banner check so returning from the system dialog updates or hides the
        // banner without a full reload; this tap handler opens the dialog but starts no polling.
        final String myPackageName = getActivity().getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String sms = Telephony.Sms.getDefaultSmsPackage(getActivity());
            if (sms != null) {
                if (!sms.equals(myPackageName)) {
                    sms_down.setVisibility(View.VISIBLE);
                    lo.setImageDrawable(Tools.getAppIcon(getActivity(), sms));
                    smspackage.setText("“" + Tools.getProgramNameByPackageName(getActivity(), sms) + "”是您的短信应用");
                    set.setText("您可以在设置中更改此设置");
                    sms_down.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
                            startActivity(intent);
                        }
                    });
                } else {
                    sms_down.setVisibility(View.GONE);
                    if (isInit) {
                        isInit = false;
                    }
                }
            }
        }

        // Covers a fragment that is already visible when resumed, where setUserVisibleHint may
        // have run before.
        if(getUserVisibleHint()){
            showData();
        }
    }

    /**
     * Reports whether the top activity of the most recent task belongs to com.android.mms;
     * getRunningTasks(1) returns at most one task, and an empty result gives false.
     */
    protected static boolean isTopActivity(Activity activity) {
        boolean isTopActivity;
        String packageName = "com.android.mms";
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
        if (tasksInfo.size() > 0) {
            if (packageName.equals(tasksInfo.get(0).topActivity.getPackageName())) {
                isTopActivity = true;
            } else {
                isTopActivity = false;
            }
        } else {
            isTopActivity = false;
        }
        return isTopActivity;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            showData();
        }
    }

    /**
     * Only clears isInit.
     */
    private void showData() {
        if (isInit) {
            isInit = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);

    }

    @Override
    public void onDestroy() {
        if (broadcastReceiver != null) {
            // Unregistered through the activity, the same Context it was registered with in
            // onViewCreated.
            getActivity().unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        // Drops the polling runnable and any pending what 1, 2 or 3, so none of them reruns init()
        // or touches views after destroy.
        mhandler.removeCallbacksAndMessages(null);
        if (dbo != null) {
            dbo.close();
        }
        super.onDestroy();
    }
}
