/*
 * Runs the app's SIP voice calls and text messages as a started service on top of the doubango
 * NgnEngine. onStartCommand reads the SIP identity from the local database, starts and configures
 * the engine, registers in a background thread and attaches one broadcast receiver for
 * registration, invite and messaging events. The receiver adopts incoming calls into mAVSession,
 * plays tones, opens and closes the call screens, writes call logs and stores incoming messages,
 * then posts codes to MyServiceHandler. The same handler, kept on the application object, also
 * takes commands to answer, hang up, dial and send messages, and turns codes 888 and 456 into app
 * broadcasts. mAVSession, imSession and isTrue are public static, so they are visible outside the
 * service.
 */
package com.alvano.uchat.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.CallLog;
import android.util.Log;

import com.alvano.uchat.R;
import com.alvano.uchat.application.UchatApp;
import com.alvano.uchat.bean.MessageBean;
import com.alvano.uchat.db.DBOperatorService;
import com.alvano.uchat.uitl.Tools;
import com.alvano.uchat.view.Answerphone;
import com.alvano.uchat.view.Callphone;
import com.alvano.uchat.view.Contactinfo;
import com.alvano.uchat.view.DialFragment;
import com.alvano.uchat.view.MessageBoxList;
import com.alvano.uchat.view.SMSInfomation;
import com.alvano.uchat.view.ui.Switchno;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.StringTokenizer;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.events.NgnInviteEventTypes;
import org.doubango.ngn.events.NgnMessagingEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnInviteSession;
import org.doubango.ngn.sip.NgnMessagingSession;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.ngn.utils.NgnUriUtils;

public class UchatService extends Service {

    protected static final String TAG = "UchatService";

    /**
     * Created in onStartCommand, which runs on the main thread, so its messages are handled on the
     * main looper after the receiver returns.
     */
    private MyServiceHandler handler = null;
    private UchatApp application;
    /**
     * Replaced with a new instance built from the broadcast context on every received SIP event,
     * not only in onStartCommand.
     */
    private DBOperatorService db;
    /**
     * Messages already stored for the sender of the latest incoming message; on pre-KitKat devices
     * the new bean is appended to it.
     */
    private List<MessageBean> mlist = null;
    /**
     * Both hold values from the latest incoming message: its To URI and the number parsed from it.
     */
    private String smsdial = null;
    private String toUri = null;
    private SharedPreferences spf = null;

    /**
     * 负责收发消息的纽带
     */
    public static NgnMessagingSession imSession = null;
    /**
     * 负责通话的纽带
     */
    public static NgnAVSession mAVSession = null;

    /* ---Sip-- */
    private static String SIP_DOMAIN = null;
    /**
     * Rewritten from the database on every onStartCommand; domain and host both come from
     * getUserfromSip, and username and password both come from getUserfromPhone.
     */
    private static String SIP_USERNAME = null;
    private static String SIP_PASSWORD = null;
    private static String SIP_SERVER_HOST = null;
    /**
     * Standard SIP port, written as the proxy port during registration.
     */
    private static final int SIP_SERVER_PORT = 5060;

    /**
     * Set to true when a call reaches INCALL or EARLY_MEDIA; at termination it chooses between
     * logging a connected call and the reason-phrase handling. In this file it is cleared only in
     * the Request Timeout branch.
     */
    public static boolean isTrue = false;

    /**
     * action1 is broadcast with the sender's number under "tel" after an incoming message is
     * stored (code 888); action2 carries the dialed number after a call ends with Request Timeout
     * (code 456).
     */
    public static final String action1 = "jason.broadcast.action1";
    public static final String action2 = "jason.broadcast.action2";
    public static final String action3 = "jason.broadcast.action3";

    /**
     * Both are read from the application object when an event needs them, so each event uses
     * whatever handler the application holds at that moment.
     */
    private DialFragment.MyChatHandler mHandler = null;
    private Callphone.MyCallHandler callHandler = null;

    /**
     * Time in millis of the last successful send; the OUTGOING, SUCCESS and FAILURE message events
     * log the time elapsed since it, and it stays 0 until a send succeeds.
     */
    private long sts = 0;
    /**
     * Keeps the receiver from being registered twice when onStartCommand runs more than once on
     * the same instance.
     */
    private boolean sipReceiverRegistered = false;

    /**
     * mConfigurationService is already set here because field initializers run before the
     * constructor body, even though those fields are declared further down.
     */
    public UchatService() {
        // 允许3G连接
        mConfigurationService.putBoolean(NgnConfigurationEntry.NETWORK_USE_3G, true);
        // Commit stores the 3G setting before the engine is started in onStartCommand.
        mConfigurationService.commit();
    }

    /**
     * Private preferences file; the receiver reads its isNotice flag to decide whether to show a
     * popup on pre-KitKat devices.
     */
    private final static String FILE_NAME = "tmp";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The engine is stopped first, then the current call and the receiver are released.
        if (mEngine.isStarted()) {
            mEngine.stop();
        }

        // A still-connected call is hung up because the service that tracks it is going away.
        if (mAVSession != null) {
            mAVSession.setContext(null);
            if (mAVSession.isConnected()) {
                mAVSession.hangUpCall();
            }
        }

        if (mSipBroadCastRecv != null) {
            // Nulling the field after unregistering makes a second pass through onDestroy skip
            // this block.
            unregisterReceiver(mSipBroadCastRecv);
            mSipBroadCastRecv = null;
        }

        // 在onDestory()中，启动自己
        Intent localIntent = new Intent();
        // The service asks to be started again as it is destroyed, so a fresh onStartCommand
        // restarts the engine and repeats registration.
        localIntent.setClass(this, UchatService.class); // 销毁时重新启动Service
        this.startService(localIntent);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only through startService.
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    /**
     * 启动引擎，向SIP服务器注册，并监听SIP事件。
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /**
         * 开启服务
         */
        handler = new MyServiceHandler();
        // The handler is stored on the application object so other components can reach it.
        application = (UchatApp) getApplication();
        application.setServiceHandler(handler);
        spf = getSharedPreferences(FILE_NAME, MODE_PRIVATE);
        db = new DBOperatorService(this);

        // The identity is read on every start, but it is written to the engine only when the
        // service is not yet registered.
        SIP_DOMAIN = db.getUserfromSip();
        SIP_SERVER_HOST = db.getUserfromSip();
        SIP_USERNAME = db.getUserfromPhone();
        SIP_PASSWORD = db.getUserfromPhone();

        // The engine is a process-wide singleton; it is started only if needed, then checked again
        // because start may not succeed.
        if (!mEngine.isStarted()) {
            Log.i(TAG, "mEngine.isStarted()------false");
            mEngine.start();
        }

        if (mEngine.isStarted()) {
            Log.i(TAG, "mEngine.isStarted()------true");

            // Configuration is written only when not registered, so an existing registration keeps
            // its identity.
            if (!mSipService.isRegistered()) {
                Log.i(TAG, "mSipService.isRegistered()------false");
                // IMPI is the plain user name and IMPU the public SIP URI built from it; for
                // example user 1001 and domain d give "sip:1001@d".
                mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_IMPI, SIP_USERNAME);
                mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_IMPU,
                        String.format("sip:%s@%s", SIP_USERNAME, SIP_DOMAIN));
                mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_PASSWORD, SIP_PASSWORD);
                mConfigurationService.putString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, SIP_SERVER_HOST);
                mConfigurationService.putInt(NgnConfigurationEntry.NETWORK_PCSCF_PORT, SIP_SERVER_PORT);
                mConfigurationService.putString(NgnConfigurationEntry.NETWORK_REALM, SIP_DOMAIN);
                mConfigurationService.commit();

                // register runs on its own thread so it stays off the main thread; if mSipService
                // is null the thread fetches the engine and SIP service again first.
                new Thread(new Runnable() {
                    public void run() {
                        if (mSipService != null) {
                            mSipService.register(UchatService.this);
                        } else {
                            mEngine = NgnEngine.getInstance();
                            mSipService = mEngine.getSipService();
                            mSipService.register(UchatService.this);
                        }
                    }
                }).start();
                // This runs right after the thread is started, so it usually logs the state before
                // register has finished.
                Log.i(TAG, "mEngine.isRegistered()------???:" + mSipService.isRegistered());

            } else {
                Log.i(TAG, "mEngine.isRegistered()------true");
            }
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
        intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intentFilter.addAction(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT);
        if (!sipReceiverRegistered) {
            registerReceiver(mSipBroadCastRecv, intentFilter);
            sipReceiverRegistered = true;
        }

        return super.onStartCommand(intent, START_STICKY, startId);
    }

    // Main message handler: process all SIP events
    private BroadcastReceiver mSipBroadCastRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            db = new DBOperatorService(context);

            final String action = intent.getAction();

            // Registration Events
            if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {
                NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                if (args == null) {
                    Log.i(TAG, "Invalid registration event args");
                    return;
                }
                // Every registration outcome is received, but none of them triggers any action.
                switch (args.getEventType()) {
                    case REGISTRATION_NOK:
                        break;
                    case UNREGISTRATION_OK:
                        break;
                    case REGISTRATION_OK:
                        break;
                    case REGISTRATION_INPROGRESS:
                        break;
                    case UNREGISTRATION_INPROGRESS:
                        break;
                    case UNREGISTRATION_NOK:
                        break;
                }
            }

            // Invite Events
            else if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
                // 获得session
                NgnInviteEventArgs args = intent.getParcelableExtra(NgnInviteEventArgs.EXTRA_EMBEDDED);
                if (args == null) {
                    Log.e(TAG, "Invalid event args");
                    return;
                }

                // pick up the session of an incoming call
                if (UchatService.mAVSession == null) {
                    // Only an INCOMING event can adopt a session, and only while no call is
                    // current, so a second incoming call during a call is not taken over.
                    if (args.getEventType() == NgnInviteEventTypes.INCOMING) {
                        UchatService.mAVSession = NgnAVSession.getSession(args.getSessionId());
                    }
                }

                // Events for any other session id are dropped; from here on the session's own
                // state, not the event type, picks the branch.
                if (UchatService.mAVSession == null || (args.getSessionId() != UchatService.mAVSession.getId())) {
                    return;
                }

                final NgnInviteSession.InviteState callState = UchatService.mAVSession.getState();
                Log.i(TAG, "getPhrase------------its------->" + "args：" + args.getPhrase());
                switch (callState) {
                    case INCOMING:
                        Log.i(TAG, "callState------------its------->INCOMING");
                        // 接听铃声
                        mEngine.getSoundService().startRingTone();
                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // a receiver context rather than from an activity.
                        Intent i = new Intent();
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setClass(context, Answerphone.class);
                        // The contact name is looked up using the caller's display name as a
                        // number; without a match the display name is used as both name and
                        // number.
                        if (Tools.getPersonNameByNumber(context, UchatService.mAVSession
                                .getRemotePartyDisplayName()) != null) {
                            i.putExtra(
                                    "name",
                                    Tools.getPersonNameByNumber(context, UchatService.mAVSession
                                            .getRemotePartyDisplayName()));
                            i.putExtra("number", UchatService.mAVSession.getRemotePartyDisplayName());
                        } else {
                            i.putExtra("name", UchatService.mAVSession.getRemotePartyDisplayName());
                            i.putExtra("number", UchatService.mAVSession.getRemotePartyDisplayName());
                        }
                        context.startActivity(i);
                        break;

                    case INCALL:// 这个是接通时才走的
                        Log.i(TAG, "callState------------its------->INCALL");
                        mEngine.getSoundService().stopRingTone();
                        mEngine.getSoundService().stopRingBackTone();
                        // The call screen's handler gets code 1, the speaker is switched off and
                        // the call is marked as connected.
                        callHandler = application.getCallHandler();
                        Message m = new Message();
                        m.what = 1;
                        callHandler.sendMessage(m);
                        UchatService.mAVSession.setSpeakerphoneOn(false);
                        // Marks the call as connected so that termination logs it as a completed
                        // outgoing call.
                        isTrue = true;
                        break;

                    // Early media is treated exactly like a connected call: tones stop, the call
                    // screen gets code 1 and isTrue is set.
                    case EARLY_MEDIA:
                        Log.i(TAG, "callState------------its------->INCALL");
                        mEngine.getSoundService().stopRingTone();
                        mEngine.getSoundService().stopRingBackTone();
                        callHandler = application.getCallHandler();
                        Message mc = new Message();
                        mc.what = 1;
                        callHandler.sendMessage(mc);
                        UchatService.mAVSession.setSpeakerphoneOn(false);
                        isTrue = true;
                        break;
                    // The remote side is ringing; the ringback tone plays until INCALL,
                    // EARLY_MEDIA or termination stops it.
                    case REMOTE_RINGING:
                        Log.i(TAG, "callState------------its------->REMOTE_RINGING");
                        // 正在连接铃声
                        mEngine.getSoundService().startRingBackTone();
                        break;

                    // Both states run the same cleanup, which ends by clearing mAVSession, so
                    // whichever arrives second is dropped by the session check above.
                    case TERMINATING:
                        Log.i(TAG, "callState------------its------->TERMINATING");
                        // falls through
                    case TERMINATED:
                        Log.i(TAG, "callState------------its------->TERMINATED");
                        // 结束所有声音
                        mEngine.getSoundService().stopRingTone();
                        mEngine.getSoundService().stopRingBackTone();

                        callHandler = application.getCallHandler();
                        if (callHandler != null) {
                            Message mcc = new Message();
                            mcc.what = 1;
                            callHandler.sendMessage(mcc);
                        }
                        UchatService.mAVSession.setSpeakerphoneOn(false);

                        // With a To URI the number is parsed and the end is handled by isTrue and
                        // the reason phrase; without one both call screens are simply closed.
                        if (UchatService.mAVSession.getToUri() != null) {
                            String sipUri = UchatService.mAVSession.getToUri();
                            String split = ":@";
                            StringTokenizer token = new StringTokenizer(sipUri, split);
                            // The first nextToken call switches the delimiters to the characters
                            // s, i, p, ':' and '@', so "sip:1001@host" yields "1001"; a number
                            // containing those letters would be cut at them.
                            String calldial = token.nextToken("sip:@");

                            if (isTrue) {
                                if (Callphone.instance != null) {
                                    // The parsed number is mapped through getNumberBeanLocation
                                    // and written as an outgoing call log entry before the call
                                    // screen closes.
                                    calldial = db.getNumberBeanLocation(calldial);
                                    Contactinfo.insertCallLog(context, calldial, calldial, 0, CallLog.Calls.OUTGOING_TYPE, "0");
                                    Callphone.instance.finish();
                                }
                            } else {
                                // For a call that never connected, the SIP reason phrase decides:
                                // Decline logs it with the contact name, Request Timeout hands the
                                // number to the service handler, and Transport error only closes
                                // the call screen.
                                if (args.getPhrase().equals("Decline")) {
                                    if (Callphone.instance != null) {
                                        calldial = db.getNumberBeanLocation(calldial);
                                        String name = Tools.getPersonNameByNumber(context, calldial);
                                        Contactinfo.insertCallLog(context, calldial, name, 0, CallLog.Calls.OUTGOING_TYPE, "0");
                                        Callphone.instance.finish();
                                    }
                                } else if (args.getPhrase().equals("Request Timeout")) {
                                    Message msge = new Message();
                                    Bundle b = new Bundle();
                                    b.putString("tel", calldial);
                                    msge.setData(b);
                                    // Code 456 is turned into an action2 broadcast by
                                    // MyServiceHandler, with the number under "tel".
                                    msge.what = 456;
                                    handler.sendMessage(msge);
                                    isTrue = false;
                                } else if (args.getPhrase().equals("Transport error")) {
                                    if (Callphone.instance != null) {
                                        Callphone.instance.finish();
                                    }
                                }
                            }

                        } else {
                            // The vibrator is cancelled only when the answer screen is open, right
                            // after it is finished.
                            if (Answerphone.instance != null) {
                                Answerphone.instance.finish();
                                Answerphone.vibrator.cancel();
                            }

                            if (Callphone.instance != null) {
                                Callphone.instance.finish();
                            }
                        }

                        // The chat screen's handler, if present, gets code 1 after every call end.
                        mHandler = application.getChatHandler();
                        if (mHandler != null) {
                            Message msg = new Message();
                            msg.what = 1;
                            mHandler.sendMessage(msg);
                        }
                        // Clearing the session lets the next INCOMING event be adopted and makes
                        // later events for this call fail the session check.
                        UchatService.mAVSession = null;
                        break;
                }
            }
            // / Messaging events
            else if (NgnMessagingEventArgs.ACTION_MESSAGING_EVENT.equals(action)) {
                NgnMessagingEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                if (args == null) {
                    Log.e(TAG, "Invalid messaging event args");
                    return;
                }

                // imSession is replaced by the session of every messaging event and cleared again
                // after an incoming message is handled.
                imSession = NgnMessagingSession.getSession(args.getSessionId());
                Log.i(TAG, "imSession-----------------" + imSession);
                switch (args.getEventType()) {
                    case INCOMING:
                        Log.i(TAG, "INCOMING------------its------->" + "INCOMING");
                        if (imSession != null) {
                            toUri = imSession.getToUri();
                            String split = ":@";
                            StringTokenizer token = new StringTokenizer(toUri, split);
                            // Same tokenizer step as for calls: "sip:1001@host" gives smsdial
                            // "1001".
                            smsdial = token.nextToken("sip:@");
                            mlist = db.getMessageList(smsdial);

                            byte[] contentBytes = args.getPayload(); // 接收的数据
                            String contentStr = null;// 接收的消息内容
                            try {
                                // KitKat and newer store the message through SMSInfomation; older
                                // versions save it in the app database as a MessageBean.
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                                    contentStr = new String(contentBytes, "UTF-8");
                                    if (SMSInfomation.active) {
                                        if (smsdial.equals(SMSInfomation.address)) {
                                            // The fourth argument is 1 only when the SMS screen is
                                            // active and showing this sender, otherwise 0.
                                            SMSInfomation.insertSMS(context, smsdial, "1", 1, contentStr,
                                                    System.currentTimeMillis());
                                            Log.i(TAG, "it's insertSMS 1 active");
                                        } else {
                                            SMSInfomation.insertSMS(context, smsdial, "1", 0, contentStr,
                                                    System.currentTimeMillis());
                                            Log.i(TAG, "it's insertSMS 0 active");
                                        }
                                    } else {
                                        SMSInfomation.insertSMS(context, smsdial, "1", 0, contentStr,
                                                System.currentTimeMillis());
                                        Log.i(TAG, "it's insertSMS 0 no active");
                                    }
                                    // On this path the popup is shown for every incoming message;
                                    // the isNotice preference is not consulted.
                                    Switchno.show(context, smsdial, contentStr);
                                    Message msge = new Message();
                                    Bundle b = new Bundle();
                                    b.putString("tel", smsdial);
                                    msge.setData(b);
                                    msge.what = 888;
                                    handler.sendMessage(msge);
                                } else {
                                    contentStr = new String(contentBytes, "UTF-8");// 消息内容
                                    // isNotice, false by default, controls whether a popup is
                                    // shown when the sender's conversation is not on screen.
                                    boolean strisremember = spf.getBoolean("isNotice", false);
                                    // msgType ends as 1 only when the message box is open on this
                                    // sender, otherwise 2.
                                    int msgType = 2;
                                    if (MessageBoxList.active) {
                                        if (smsdial.equals(MessageBoxList.address)) {
                                            msgType = 1;
                                        } else {
                                            if (strisremember) {
                                                Switchno.show(context, smsdial, contentStr);
                                            }
                                            msgType = 2;
                                        }
                                        // Messages less than 50000 ms after the stored date get
                                        // show 0, others 1, and the date always moves to now; for
                                        // example a date of 100000 and a message at 130000 differ
                                        // by 30000, so show becomes 0.
                                        if (System.currentTimeMillis() - MessageBoxList.date < 50000) {
                                            MessageBoxList.show = 0;
                                            MessageBoxList.date = System.currentTimeMillis();
                                        } else {
                                            MessageBoxList.show = 1;
                                            MessageBoxList.date = System.currentTimeMillis();
                                        }
                                    } else {
                                        if (strisremember) {
                                            Switchno.show(context, smsdial, contentStr);
                                        }
                                        msgType = 2;
                                        if (System.currentTimeMillis() - MessageBoxList.date < 50000) {
                                            MessageBoxList.show = 0;
                                            MessageBoxList.date = System.currentTimeMillis();
                                        } else {
                                            MessageBoxList.show = 1;
                                            MessageBoxList.date = System.currentTimeMillis();
                                        }
                                    }
                                    // The id is the stored count plus one, counted for the 11
                                    // characters after "sip:" in the To URI, so
                                    // "sip:13800138000@host" counts "13800138000"; a To URI
                                    // shorter than 15 characters throws
                                    // StringIndexOutOfBoundsException, which the catch below does
                                    // not handle.
                                    MessageBean msg = new MessageBean(String.valueOf(db.getMessageCount(imSession
                                            .getToUri().substring(4, 15)) + 1L), smsdial, Tools.setDateToMillis(),
                                            contentStr, "1", String.valueOf(msgType),
                                            String.valueOf(MessageBoxList.show), R.layout.list_say_he_item);
                                    db.saveMessage(msg);
                                    db.saveRecentContact(msg);
                                    // The bean is saved, added to recent contacts and appended to
                                    // the list loaded for this sender, then code 888 announces it.
                                    mlist.add(msg);

                                    Message msge = new Message();
                                    Bundle b = new Bundle();
                                    b.putString("tel", smsdial);
                                    msge.setData(b);
                                    msge.what = 888;
                                    handler.sendMessage(msge);
                                }

                            } catch (UnsupportedEncodingException e) {
                                // UTF-8 is always available on Java platforms, so this catch is
                                // not expected to run.
                                e.printStackTrace();
                                Log.e(TAG, e.toString());
                            }
                        }
                        imSession = null;
                        break;
                    case OUTGOING:
                        // Elapsed times are measured from sts, the time of the last successful
                        // send.
                        Log.i(TAG, "OUTGOING------------its------->" + "OUTGOING" + (System.currentTimeMillis() - sts));
                        break;
                    case SUCCESS:
                        Log.i(TAG, "SUCCESS------------its------->" + "SUCCESS" + (System.currentTimeMillis() - sts));
                        break;
                    case FAILURE:
                        Log.i(TAG, "FAILURE------------its------->" + "FAILURE" + (System.currentTimeMillis() - sts));
                        break;
                }
            }
        }
    };

    /**
     * NgnEngine is a process-wide singleton; these initializers run before the constructor, which
     * already uses mConfigurationService.
     */
    private NgnEngine mEngine = NgnEngine.getInstance();
    private INgnConfigurationService mConfigurationService = mEngine.getConfigurationService();
    private INgnSipService mSipService = mEngine.getSipService();

    /**
     * Codes: 12345 accepts the current call, 54321 and 555 stop tones and hang up, 333 dials the
     * URI in msg.obj, 999 sends a text message, 888 and 456 become action1 and action2 broadcasts.
     * The codes are distinct, so each message runs at most one block.
     */
    public final class MyServiceHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 接听
            if (msg.what == 12345 && UchatService.mAVSession != null) {
                UchatService.mAVSession.acceptCall();
            }

            // 不接挂断
            if (msg.what == 54321 || msg.what == 555) {
                mEngine.getSoundService().stopRingTone();
                mEngine.getSoundService().stopRingBackTone();
                if (UchatService.mAVSession != null) {
                    UchatService.mAVSession.hangUpCall();
                }
                // mAVSession is cleared even when no call was present, so a later INCOMING event
                // can be adopted.
                UchatService.mAVSession = null;
            }

            // 呼叫
            if (msg.what == 333) {
                String remoteUri = (String) msg.obj;
                // The new outgoing audio session becomes mAVSession, so its invite events pass the
                // session id check in the receiver.
                mAVSession = NgnAVSession.createOutgoingSession(mSipService.getSipStack(), NgnMediaType.Audio);
                // The call is placed on the registered SIP stack; its progress then arrives as
                // invite events in the receiver.
                mAVSession.makeCall(NgnUriUtils.makeValidSipUri(remoteUri));
            }

            // 发短信
            if (msg.what == 999) {
                Bundle b = msg.getData();
                String number = b.getString("number");
                String sendcontent = b.getString("sendcontent");

                // For example number 1001 with domain d gives "sip:1001@d"; the domain is the same
                // database value used for registration.
                String remotePartyUri = String.format("sip:%s@%s", number, db.getUserfromSip());

                imSession = NgnMessagingSession.createOutgoingSession(mSipService.getSipStack(), remotePartyUri);

                if (!imSession.sendTextMessage(sendcontent, "text/plain")) {
                    Log.e("UchatService", "Failed to send");
                } else {
                    Log.d("UchatService", "Message sent");
                    // sts is updated only on success, so the messaging event logs measure from the
                    // last accepted send.
                    sts = System.currentTimeMillis();
                }
            }

            if (msg.what == 888) {
                String number = msg.getData().getString("tel");
                Intent intent = new Intent(action1);
                intent.putExtra("tel", number);
                sendBroadcast(intent);
            }

            if (msg.what == 456) {
                String number = msg.getData().getString("tel");
                Intent intent = new Intent(action2);
                intent.putExtra("tel", number);
                sendBroadcast(intent);
            }

        }
    }

}
