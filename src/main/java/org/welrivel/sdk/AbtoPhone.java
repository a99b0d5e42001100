/*
 * Client-side front end of a SIP calling SDK. It starts and binds a background SIP service, then
 * forwards app requests (dialing, answering, hold, transfer, DTMF, playback, recording, video
 * windows, presence and text messages) to it over the ISipService binder. Message history and call
 * logs are read straight from the app's content provider. The service reports events by sending
 * Messages to mMessenger; mHandler turns each event code and its Bundle keys into a listener
 * callback and keeps the per-call hold and video-window bookkeeping up to date. The order of use
 * is init, then initialize or initializeForeground; many methods return quietly while mService is
 * still null, before onServiceConnected has run. Native media callbacks set before the stack
 * exists are stored and applied once an ON_INITIALIZE event reports SUCCESS.
 */
package org.welrivel.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.welrivel.api.AbtoPhoneMediaQuality;
import org.welrivel.api.ISipService;
import org.welrivel.api.SipCallSession;
import org.welrivel.api.SipManager;
import org.welrivel.api.SipMessage;
import org.welrivel.api.SipProfile;
import org.welrivel.api.SipProfileState;
import org.welrivel.api.SipUri;
import org.welrivel.db.DBProvider;
import org.welrivel.jni.pjsua;
import org.welrivel.service.ABTOSipService;
import org.welrivel.utils.CallLog;
import org.welrivel.utils.Compatibility;
import org.welrivel.utils.Log;
import org.welrivel.utils.PreferencesWrapper;

/**
 * Each instance comes from init and is tied to one bound service connection. The Context is kept
 * in a static field, so the most recent init decides which Context every instance and the static
 * getContext use.
 */
public class AbtoPhone {
	
	/**
	 * Channel id that initializeForeground gives to the NotificationChannel it creates and to
	 * Notification.Builder on API 26 and above; both must use the same id for the notification to
	 * land in that channel.
	 */
	public final static String CHANEL_SERVICE_ID = "abto_phone_service";
	
	private final static String THIS_FILE = "AbtoPhone";
	private static final boolean DEBUG = true;
	
	/**
	 * Event codes carried in Message.what from the service to mMessenger. mHandler switches on
	 * them, so a code the service sends must match one of these values exactly; any other value
	 * only logs a warning.
	 */
	public final static int INCOMING = 0;
	public final static int CONFIRMED = 1;
	public final static int DISCONNECTED = 2;
	public final static int ON_MEDIA_STATE = 3;
	public final static int ON_REGISTERED = 4;
	public final static int ON_UNREGISTERED = 5;
	public final static int ON_REGISTRATION_FAILED = 6;
	public final static int ON_PAGER = 7;
	public final static int ON_INITIALIZE = 8;
	public final static int ON_SIP_RESTARTED = 9;
	public final static int ON_NETWORK_EVENT = 10;
	public final static int ON_PLAY_FINISHED = 11;
	public final static int ON_REMOTE_ALLERTING = 12;
	public final static int ON_CALL_ERROR = 13;
	public final static int ON_DTMF_RECEIVED = 14;
	public final static int SET_CALL_ID = 15;
	public final static int ON_BUDDY_STATE = 16;
	public final static int ON_PAGER_STATUS = 17;
	public final static int ON_CALL_TRANSFER_STATUS = 18;
	public final static int ON_ZRTP_SHOW_SAS = 19;
	public final static int ON_MWI_INFO = 20;
	public final static int ON_ZRTP_ERROR = 21;
	public final static int ON_ZRTP_SECURE_STATE = 22;
	public final static int ON_SIP_NOTIFY_EVENT = 23;
	public final static int ON_CALL_TRANSFER_REQUEST = 24;
	public final static int ON_SIP_MSG_UPDATE_EVENT = 25;
	public final static int ON_VIDEO_FMT_CHANGED = 26;
    public final static int ON_SIP_MSG_INFO_EVENT = 27;
	
	/**
	 * Broadcast action that CallLogReceiver, registered in init, listens for to report new call
	 * log rows to the OnCallLogAddedListener.
	 */
	public static final String ACTION_CALL_LOG_ADDED = "org.welrivel.calllog.ACTION_CALL_LOG_ADDED";
    public static final String ACTION_SHUT_DOWN = "org.welrivel.action.ACTION_SHUT_DOWN";
    public static final String ACTION_REFRESH_CAPTURE = "org.welrivel.action.ACTION_REFRESH_CAPTURE";
	public static final String ACTION_ABTO_CALL_EVENT = "welrivel.intent.VOIP.call";

    /**
     * Keys of the Bundle attached to each event Message. mHandler reads values under these exact
     * strings, so the sender must use the same keys; a missing key yields 0, false or null from
     * the Bundle getters.
     */
    public static final String ACCOUNT_ID = "acc_id";
    public static final String STATUS_CODE = "status_code";
    public static final String STATUS_TEXT = "status_text";
    public static final String EXPIRES = "status_text";
    public static final String REMOTE_CONTACT = "remote_contact";
    public static final String MESSAGE = "message";
    public static final String CODE = "code";
    public static final String MIME = "mime";
    public static final String NETWORK_TYPE = "network_type";
    public static final String NETWORK_CONNECTED = "is_connected";
    public static final String CALL_ID = "call_id";
    public static final String CALL_LOG_ID = "call_log_id";
    public static final String HOLD_STATUS = "is_held";
    public static final String DTMF_TONE = "tone_digit";
    public static final String ZRTP_SAS_KEY = "zrtp_sas";
    public static final String ZRTP_SAS_VERIFIED_KEY = "zrtp_sasi_verified";
    public static final String ZRTP_ERROR_CODE_KEY = "zrtp_error_code";
    public static final String ZRTP_ERROR_SUBCODE_KEY = "zrtp_error_subcode";
    public static final String ZRTP_SECURE_STATE_KEY = "zrtp_secure_state";
    public static final String IS_SECURE = "is_secure";
    public static final String FMT_WIDTH = "fmt_width";
    public static final String FMT_HEIGHT = "fmt_height";
    public static final String REMOTE_WND_ID = "remoteWndId";
    public static final String LOCAL_WND_ID = "localWndId";
    public static final String SIP_PACKET = "sipPacket";
    public static final String IS_INCOMING = "isIncoming";
    public static final String ABTO_SERVICE_MARKER = "STARTED_BY_SDK_SERVICE";
    /**
     * Capture groups: 1 is an optional display name, optionally in quotes; 2 is the scheme sip,
     * sips or tel; 3 is the user part before '@'; 4 is the host up to an optional '>'. For
     * example, "Bob" <sip:100@host> gives Bob, sip, 100 and host, and the replacement "$2:$3@$4"
     * rebuilds it as sip:100@host.
     */
    public static final String DESTINATION_PATTERN = "^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?(sip(?:s)?|tel):([^@]+)@([^>]+)(?:>)?$";

    public static final String HAS_VIDEO = "hasVideo";
    /**
     * Returned by startCall and startVideoCall when no call could be placed; most per-call methods
     * return early when given this value.
     */
    public static final int INVALID_CALL_ID = -1;
	
	/**
	 * Binder proxy set in onServiceConnected and cleared in onServiceDisconnected; while it is
	 * null, most methods here return without doing anything.
	 */
	private ISipService mService = null;
	private static Context mContext;

	private OnInitializeListener mInitializeListener = null;
	private OnIncomingCallListener mIncomingCallListener = null;
	private OnCallConnectedListener mCallConnectedListener = null;
	private OnCallDisconnectedListener mCallDisconnectedListener = null;
	private OnCallHeldListener mOnCallHeldListener = null;
	private OnRegistrationListener mRegistrationListener = null;
	private OnTextMessageListener mInMessageListener = null;
	private OnTextMessageStatusListener mTextMessageStatusListener = null;
	private OnNetworkEventListener mNetworkEventListener = null;
	private OnPlayFinishedListener mPlayFinishedListener = null;
	private OnRemoteAlertingListener mRemoteAlertingListener = null;
	private OnCallErrorListener mCallErrorListener =null;
	private OnToneReceivedListener mToneReceivedListener =null;
	private OnCallLogAddedListener mCallLogAddedListener =null;
	private OnPresenceListener mPresenceListener=null;
	private OnCallTransferListener mCallTransferListener=null;
	private OnZRTPEventListener mZrtpEventListener=null;
	private OnMwiEventListener mMwiEventListener=null;
	private OnNotifyEventListener mNotifyEventListener=null;
	private OnSipMessageEventListener mSipMsgEventListener=null;
	private OnVideoEventListener mVideoEventListener = null;
	private OnInfoEventListener mSipInfoMsgEventListener = null;

	/**
	 * Static, so the notification channel is built at most once per process, even across several
	 * AbtoPhone instances.
	 */
	private static NotificationChannel channelCall;
	
	public static Context getContext() {
		return mContext;
	}
	
	private AbtoPhoneCfg mCfg = null;
	/**
	 * isLocalHangUp is set by hangUp and read by the DISCONNECTED handler, which marks that call's
	 * log row as locally ended and then clears the flag. mBound records whether bindService
	 * succeeded, so destroy only unbinds when a binding exists.
	 */
	private boolean isRecording = false;
	private boolean isLocalHangUp = false;
	private boolean mBound = false;
	private ViewGroup capturerParent, rendererParent;
	private SurfaceView capturer, renderer;
	private boolean isVideoMute=false;
	/**
	 * Native callback pointers held as longs; 0 means not set. They are applied right away when
	 * the stack exists, otherwise when ON_INITIALIZE reports SUCCESS.
	 */
	private long protect_callback = 0;
	private long unprotect_callback = 0;
	private long record_callback = 0;
	private long playback_callback = 0;
	/**
	 * callHoldStatus holds the hold state requested through holdRetriveCall, keyed by call id.
	 * processedCallHoldStatus holds the last hold state reported to OnCallHeldListener, so a
	 * return from hold is reported only once. The DISCONNECTED handler clears both.
	 */
	private SparseBooleanArray callHoldStatus = new SparseBooleanArray();
	private SparseBooleanArray processedCallHoldStatus = new SparseBooleanArray();
	
	
	/**
	 * Bookkeeping for one native video window id: the view currently attached, the ids of the
	 * calls that use the window, and the surface or texture listeners that pass surface changes to
	 * the service. One window can serve several calls; the entry is dropped only when a full reset
	 * removes its last call id.
	 */
	private class CallVideoWindowIds {
		public boolean isCapturer = false;
		public ArrayList<Integer> callIds = new ArrayList<Integer>();
		public WeakReference<View> view;
		public SurfaceHolder.Callback surfaceCallback;
		public TextureView.SurfaceTextureListener textureListener;

		public CallVideoWindowIds() {
			// The weak reference starts empty instead of null, so view.get() can always be called
			// and returns null until a view is attached.
			view = new WeakReference<View>(null);
		}
	}


	/**
	 * Per-call record of the views passed to setVideoWindows and the window ids from the latest
	 * ON_MEDIA_STATE event. A window id of -1 means the service has not reported one yet, and
	 * resetWindowInternal and setWindowInternal ignore negative ids.
	 */
	private class CallVideoViews {
		public CallVideoViews() {
			capturerView = new WeakReference<View>(null);
			rendererView = new WeakReference<View>(null);
			localWindowId = -1;
			remoteWindowId = -1;
		}
		
		public WeakReference<View> capturerView, rendererView;
		public int localWindowId, remoteWindowId;
	}
	
	/**
	 * videoViews is keyed by call id and videoWindowIds by native window id. Both are plain
	 * SparseArrays used from the thread that calls into this object and from mHandler.
	 */
	private SparseArray<CallVideoViews> videoViews = new SparseArray<AbtoPhone.CallVideoViews>();
	private SparseArray<CallVideoWindowIds> videoWindowIds = new SparseArray<AbtoPhone.CallVideoWindowIds>();


	private ServiceConnection mConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mService = null;
			Log.d(THIS_FILE, "service disconnected");
		}
		
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			// inited is true when no binder was held before this connection, including after
			// onServiceDisconnected cleared it. Only then is the device refresh and local SUCCESS
			// event sent.
			boolean inited = mService == null;
			mService = ISipService.Stub.asInterface(binder);
			// The messenger is handed over before the isCreated check, so events the service
			// raises from then on reach mHandler.
			setServiceMessenger();
			try {
				// If the service reports its stack is already created, a SUCCESS event is posted
				// locally through notifyStackInitialized. Listeners and the stored native
				// callbacks are then handled the same way as after a fresh start.
				if (inited && mService.isCreated()) {
					// force refresh video list
					mService.refreshVideoDevices();
					notifyStackInitialized();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			Log.d(THIS_FILE, "service connected");
		}
	};
	
    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * creates the AbtoPhone, and every listener callback runs on that thread. Each case reads its
     * values from msg.getData() under the key constants and logs the event together with whether a
     * listener was set.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	int event_code = msg.what;

        	String eventMessage;
        	String remoteContact;
        	int callId;
        	
        	switch (event_code) {
				case ON_NETWORK_EVENT: {
					String networkType = msg.getData().getString(NETWORK_TYPE);
					boolean isConnected = msg.getData().getBoolean(NETWORK_CONNECTED);
					eventMessage = String.format(Locale.ENGLISH,"Event: Network [%s] %s notify %b", networkType, isConnected ? "conntected" : "disconnected",
							mNetworkEventListener != null );
		        	Log.d(THIS_FILE, eventMessage);
					if(mNetworkEventListener != null){
						mNetworkEventListener.onNetworkStateChanged(isConnected, networkType);
					}
					break;
				}
        		case INCOMING: {
					remoteContact = msg.getData().getString(REMOTE_CONTACT);
        			long accId = msg.getData().getLong(ACCOUNT_ID);
        			callId = msg.getData().getInt(CALL_ID);
					eventMessage = String.format(Locale.ENGLISH,"Event: Incoming call %d from [%s] notify %b", callId, remoteContact,
							mIncomingCallListener != null );
		        	Log.d(THIS_FILE, eventMessage);
					if(mIncomingCallListener != null){
						// A listener that also implements OnIncomingCallListener2 gets the raw SIP
						// packet as well; any other listener gets only id, contact and account.
						if(mIncomingCallListener instanceof OnIncomingCallListener2) {
							OnIncomingCallListener2 callListener = (OnIncomingCallListener2) mIncomingCallListener;
							callListener.OnIncomingCall(callId, remoteContact, accId, msg.getData().getString(SIP_PACKET));
						} else {
							mIncomingCallListener.OnIncomingCall(callId, remoteContact, accId);
						}
					}
					break;
				}
        		case CONFIRMED: {
        			callId = msg.getData().getInt(CALL_ID);
					remoteContact = msg.getData().getString(REMOTE_CONTACT);
					eventMessage = String.format(Locale.ENGLISH,"Event: Connect call %d from [%s] notify %b", callId, remoteContact,
							mCallConnectedListener != null );
		        	Log.d(THIS_FILE, eventMessage);
		        	// Each confirmed call gets a HangUpRunnable posted 60000 ms later, one per
		        	// call id. Confirming the same id again replaces the stored runnable and
		        	// cancels the old one, so the minute restarts. For example, confirmations at 0
		        	// s and 20 s end the call at 80 s.
		        	int callIdDemo = msg.getData().getInt(CALL_ID);
		        	if (callIdDemo != AbtoPhone.INVALID_CALL_ID) {
		        		// hang the call up automatically after one minute
		        		Runnable demoRunnable1 = new HangUpRunnable(AbtoPhone.this, callIdDemo, AbtoPhone.this.demoRunnable);
		        		Runnable demoRunnable2 = AbtoPhone.this.demoRunnable.get(callIdDemo);
		        		AbtoPhone.this.demoRunnable.put(callIdDemo, demoRunnable1);
		        		if (demoRunnable2 != null) {
		        			demoTask.removeCallbacks(demoRunnable2);
		        		}
		        		demoTask.postDelayed(demoRunnable1, 60000);
		        	}
					if(mCallConnectedListener != null){
						if(mCallConnectedListener instanceof OnCallConnectedListener2) {
							OnCallConnectedListener2 callListener = (OnCallConnectedListener2) mCallConnectedListener;
							callListener.onCallConnected(callId, remoteContact, msg.getData().getString(SIP_PACKET));
						} else {
							mCallConnectedListener.onCallConnected(callId, remoteContact);
						}
					}
					break;
				}
        		// The order is video teardown first, then the listener, then the bookkeeping that
        		// needs the service's call list. The call id is read as an int and the log row id
        		// as an int under CALL_LOG_ID.
        		case DISCONNECTED: {
        			int callLogid = msg.getData().getInt(CALL_LOG_ID);
        			int disconnectCallId = msg.getData().getInt(CALL_ID);
        			int sCode = msg.getData().getInt(CODE);
					eventMessage = String.format(Locale.ENGLISH, "Event: Disconnect call %d with status %d notify %b",disconnectCallId,sCode,
							mCallDisconnectedListener != null);
		        	Log.d(THIS_FILE, eventMessage);
		        	
		        	CallVideoViews views = videoViews.get(disconnectCallId);
		        	if(views!=null) {
		        		// With the memory renderer, only the local preview is stopped. Otherwise
		        		// both windows get a full reset, which detaches the views, removes this
		        		// call id from each window and drops a window entry once no call uses it.
		        		if(getConfig().getConfigService().getPreferenceBooleanValue("useMemoryVideoRenderer")){
		        			ABTOSipService.startVideoPreview(views.localWindowId, false, null);
		        		}else {
		        			// reset windows
		        			resetWindowInternal(views.localWindowId, disconnectCallId, true);
		        			resetWindowInternal(views.remoteWindowId, disconnectCallId, true);
		        		}
		        		videoViews.remove(disconnectCallId);	        		
		        	}
		        	
					if(mCallDisconnectedListener != null) {
						String message = msg.getData().getString(MESSAGE);
						remoteContact = msg.getData().getString(REMOTE_CONTACT);
						if (mCallDisconnectedListener instanceof OnCallDisconnectedListener2) {
							OnCallDisconnectedListener2 callListener = (OnCallDisconnectedListener2) mCallDisconnectedListener;
							callListener.onCallDisconnected(disconnectCallId, remoteContact, sCode, message, msg.getData().getString(SIP_PACKET));
						} else {
							mCallDisconnectedListener.onCallDisconnected(disconnectCallId, remoteContact, sCode, message);
						}
					}

		        	// The local-hangup log flag, the two hold maps and the pending automatic
		        	// hang-up are cleared only when the service's getCalls still lists the
		        	// disconnected id. If it is not listed, or the remote call fails, those
		        	// entries stay as they are.
		        	boolean foundCall = false;
					try {
						SipCallSession[] calls = mService.getCalls();
						for (SipCallSession existCall : calls) {
							if (existCall.getCallId() == disconnectCallId) {
								foundCall = true;
								break;
							}
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}

					if (foundCall) {
						// isLocalHangUp is one flag for the whole object, not per call. The first
						// DISCONNECTED event that finds its call after hangUp writes
						// is_local_hangup = 1 into the row whose _id is CALL_LOG_ID, then clears
						// the flag.
						if(isLocalHangUp) {
							ContentValues cv = new ContentValues();
							cv.put("is_local_hangup", isLocalHangUp ? 1 : 0 );
							SipProfile.initializeSipManagerAuthority( mContext.getApplicationContext());
							AbtoApplicationInterface abtoInterface= (AbtoApplicationInterface)mContext.getApplicationContext();
							abtoInterface.getContentProvider().update(SipManager.CALLLOG_URI, cv, "_id=?",new String[]{callLogid + ""});
		        			isLocalHangUp = false;
						}
		        		callHoldStatus.delete(disconnectCallId);
		        		processedCallHoldStatus.delete(disconnectCallId);
						Runnable demoRunnable1 = AbtoPhone.this.demoRunnable.get(disconnectCallId);
	        			if (demoRunnable1 != null) {
	        				AbtoPhone.this.demoRunnable.remove(disconnectCallId);
	        				demoTask.removeCallbacks(demoRunnable1);
	        			}
					}
					break;
				}
        		case SET_CALL_ID: {
		        	Log.d(THIS_FILE, "Event: Set call "+ msg.getData().getInt(CALL_ID, INVALID_CALL_ID));
					break;
				}
        		// Media state events carry the hold state and the local and remote window ids. The
        		// call's video record is created or updated first, then each non-negative window
        		// id gets an entry and its stored view is attached, and last the hold change is
        		// reported.
        		case ON_MEDIA_STATE: {
        			int held = msg.getData().getInt(HOLD_STATUS);
        			int localWindowId = msg.getData().getInt(LOCAL_WND_ID);
					int remoteWindowId = msg.getData().getInt(REMOTE_WND_ID);
					callId = msg.getData().getInt(CALL_ID);

					// The last hold state reported for this call; false when nothing has been
					// reported yet.
					boolean isHold = processedCallHoldStatus.get(callId, false);

					eventMessage = String.format(Locale.ENGLISH,"Event: Hold state for call %d with status %s [%b] notify %b", callId,
							OnCallHeldListener.HoldState.getByValue(held).toString(),
							isHold, mOnCallHeldListener != null );

		        	Log.d(THIS_FILE, eventMessage);
 
        			/* set or update window ids */
        			CallVideoViews views = videoViews.get(callId);
        			
        			boolean memoryRenderer = getConfig().getConfigService().getPreferenceBooleanValue("useMemoryVideoRenderer");
        			
        			// The first media state for a call records its window ids. Later events with
        			// the memory renderer just overwrite them. With view rendering, an id that
        			// changed first gets a full reset of the old window, which detaches its
        			// listener and drops the call from it, before the new id is stored.
        			if(views == null){
        				views = new CallVideoViews();
        				views.localWindowId = localWindowId;
        				views.remoteWindowId = remoteWindowId;
        				videoViews.put(callId, views);
        			}else{
        				if(memoryRenderer){
        					views.localWindowId = localWindowId;
            				views.remoteWindowId = remoteWindowId;        					
        				}else{
        					if(localWindowId != views.localWindowId){
            					// reset window internal before set new
            					resetWindowInternal(views.localWindowId, callId, true);
            					views.localWindowId = localWindowId;
            				}
            				
        					if(remoteWindowId != views.remoteWindowId){
            					// reset window internal before set new
            					resetWindowInternal(views.remoteWindowId, callId, true);
            					views.remoteWindowId = remoteWindowId;
            				}
        				}
        			}
        			
        			/* for current call reset with caring old stored surfaces in other calls */        			
        			if(localWindowId >= 0){
        				/* is capturer */
                    	CallVideoWindowIds localIdInfo = videoWindowIds.get(localWindowId);
                    	// A window id seen for the first time gets a new entry. Its view is the
                    	// capturer view the app gave setVideoWindows for this call, possibly an
                    	// empty reference, and the call id is added once. For a known window, only
                    	// the call id is added, with contains preventing duplicates.
                    	if(localIdInfo == null){
                    		localIdInfo = createWindowInternal(localWindowId, true);
                    		localIdInfo.view = views.capturerView;
                    		localIdInfo.callIds.add(callId);
                    	}else{
                    		if(!localIdInfo.callIds.contains(callId)) {
                                localIdInfo.callIds.add(callId);
                            }
                    	}
        				
                    	// In memory mode, preview starts on the local window with no surface.
                    	// Otherwise the stored view is attached by its concrete type; if the weak
                    	// reference has been cleared, get() is null, neither instanceof matches
                    	// and nothing is attached.
                    	if(memoryRenderer){
                    		ABTOSipService.startVideoPreview(views.localWindowId, true, null);
                    	}else{
                    		if(localIdInfo.view.get() instanceof SurfaceView){
    	    					setWindowInternal(localWindowId, (SurfaceView)localIdInfo.view.get(), true);
    	    					
    	    				}
    	    				if(localIdInfo.view.get() instanceof TextureView){
    	    					setWindowInternal(localWindowId, (TextureView)localIdInfo.view.get(), true);
    	    				}                		
                    	}
        			}
        			
        			// The remote side mirrors the local one, except that in memory mode nothing is
        			// started because there is no preview for the remote window.
        			if(remoteWindowId >= 0){
        				CallVideoWindowIds remoteIdInfo = videoWindowIds.get(remoteWindowId);
                    	if(remoteIdInfo == null){
                    		remoteIdInfo = createWindowInternal(remoteWindowId, false);
                    		remoteIdInfo.view = views.rendererView;
                    		remoteIdInfo.callIds.add(callId);
                    	}else{
                    		if(!remoteIdInfo.callIds.contains(callId)){
                                remoteIdInfo.callIds.add(callId);
                            }
                    	}
                    	
                    	if(!memoryRenderer){
                    		if(remoteIdInfo.view.get() instanceof SurfaceView){
        	    				setWindowInternal(remoteWindowId, (SurfaceView)remoteIdInfo.view.get(), false);
        	    			}
        	    			
        					if(remoteIdInfo.view.get() instanceof TextureView){
        						setWindowInternal(remoteWindowId, (TextureView)remoteIdInfo.view.get(), false);
        	    			}	    			
        				}
        			}
					// A local or remote hold is reported each time it arrives and stored as held.
					// Any other state is reported only if the last report was a hold. For example,
					// REMOTE_HOLD, REMOTE_HOLD, then two non-hold states give three callbacks:
					// hold, hold, and one release.
					if(held == OnCallHeldListener.HoldState.LOCAL_HOLD.getValue() || held == OnCallHeldListener.HoldState.REMOTE_HOLD.getValue()) {
						processedCallHoldStatus.put(callId, true);
						if(mOnCallHeldListener != null){
							mOnCallHeldListener.onCallHeld(callId, OnCallHeldListener.HoldState.getByValue(held));
						}
					} else if(isHold) {
						processedCallHoldStatus.put(callId, false);
						if(mOnCallHeldListener != null){
							mOnCallHeldListener.onCallHeld(callId, OnCallHeldListener.HoldState.getByValue(held));
						}
					}
	        		break;
				}
        		case ON_REGISTERED: {
        			long accId = msg.getData().getLong(ACCOUNT_ID);
					eventMessage = String.format(Locale.ENGLISH,"Event: Registered acc %d notify %b",accId,
							mRegistrationListener != null);

		        	Log.d(THIS_FILE, eventMessage);
					if(mRegistrationListener != null){
						mRegistrationListener.onRegistered(accId);
					}
					break;
				}
        		case ON_UNREGISTERED:{
        			long accId = msg.getData().getLong(ACCOUNT_ID);
					eventMessage = String.format(Locale.ENGLISH,"Event: Unregistered acc %d notify %b",accId,
							mRegistrationListener != null);

		        	Log.d(THIS_FILE, eventMessage);
					if(mRegistrationListener != null){
						mRegistrationListener.onUnRegistered(accId);
					}
					break;
				}
        		// The status code and text are read only when a listener is set, because only the
        		// listener uses them.
        		case ON_REGISTRATION_FAILED:{
        			long accId = msg.getData().getLong(ACCOUNT_ID);
					eventMessage = String.format(Locale.ENGLISH,"Event: Register failed acc %d notify %b",accId,
							mRegistrationListener != null);

		        	Log.d(THIS_FILE, eventMessage);
					if(mRegistrationListener != null){
						int statusCode=msg.getData().getInt(STATUS_CODE);
						String statusText=msg.getData().getString(STATUS_TEXT);
						mRegistrationListener.onRegistrationFailed(accId,statusCode,statusText);
					}
					break;
				}
        		case ON_PAGER: {
					String message = msg.getData().getString(MESSAGE);
					String sender = msg.getData().getString(REMOTE_CONTACT);
					String receiver = msg.getData().getString(ACCOUNT_ID);
					eventMessage = String.format(Locale.ENGLISH,"Event: Text message received from [%s]: [%s] notify %b", sender, message,
							mInMessageListener != null );

		        	Log.d(THIS_FILE, eventMessage);
					if(mInMessageListener != null){
						mInMessageListener.onTextMessageReceived(message, sender, receiver);
					}
					break;
				}
        		case ON_INITIALIZE:{
        			// valueOf can give null for an unknown init_state value. The code allows for
        			// this: a null state is logged as "null", no listener is called and no
        			// callbacks are applied.
        			OnInitializeListener.InitializeState state = OnInitializeListener.InitializeState.valueOf(msg.getData().getInt("init_state"));
        			String init_message = msg.getData().getString("message");

        			String stateValue = state != null ? String.valueOf(state.getValue()) : "null";
					eventMessage = String.format(Locale.ENGLISH,"Event: Initialize state [%s]: [%s] notify %b", stateValue, init_message,
							mInitializeListener != null );

		        	Log.d(THIS_FILE, eventMessage);
        			
        			if(mInitializeListener != null && state != null){
        				mInitializeListener.onInitializeState(state, init_message);
        			}
        			
        			// On SUCCESS, native callbacks stored before the stack existed are applied
        			// now. The protection pair is applied if either pointer is non-zero, and each
        			// processing callback only if its own pointer is non-zero.
        			if (state == OnInitializeListener.InitializeState.SUCCESS) {
        				if (isCreated()) {
                			if ((protect_callback != 0) || (unprotect_callback != 0)) {
                				pjsua.set_media_protection_callback(protect_callback, unprotect_callback);
                			}
                			if (record_callback != 0) {
                				pjsua.set_media_record_processing(record_callback);
                			}
                			if (playback_callback != 0) {
                				pjsua.set_media_playback_processing(playback_callback);
                			}
        				}        				
        			}
        			break;
				}
        		case ON_PLAY_FINISHED:{
					eventMessage = String.format(Locale.ENGLISH,"Event: Play file finished notify %b",mPlayFinishedListener != null);

		        	Log.d(THIS_FILE, eventMessage);
					if(mPlayFinishedListener != null){
						mPlayFinishedListener.onPlayFinished();
					}
					break;
				}
        		case ON_REMOTE_ALLERTING:{
        			long accid = msg.getData().getLong(ACCOUNT_ID);
        			int status_code = msg.getData().getInt(STATUS_CODE);
        			callId = msg.getData().getInt(CALL_ID);
        			// An account id of -1 is replaced by getCurrentAccountId, which queries the
        			// provider for the first stored account and can itself return -1.
        			if (accid == -1) {
        				accid = getCurrentAccountId();
        			}
					eventMessage = String.format(Locale.ENGLISH,"Event: Remote alerting call %d status %d notify %b",callId, status_code,
							mRemoteAlertingListener != null);

		        	Log.d(THIS_FILE, eventMessage);
					if(mRemoteAlertingListener != null){
						mRemoteAlertingListener.onRemoteAlerting(callId, status_code, accid);
					}
					break;
				}
        		case ON_CALL_ERROR:{	
        			if (mCallErrorListener != null) {
        				remoteContact = msg.getData().getString(REMOTE_CONTACT);
        				String message=msg.getData().getString(MESSAGE);
        				int code=msg.getData().getInt(CODE);        				
        				mCallErrorListener.onCallError(remoteContact,code,message);

        			}
					break;
				}
        		case ON_DTMF_RECEIVED:{
        			// The tone arrives as an int, 0 if missing, and is cast to char for the
        			// listener. For example, 49 reaches the listener as '1'.
        			int tone = msg.getData().getInt(DTMF_TONE, 0);
        			callId = msg.getData().getInt(CALL_ID);
					eventMessage = String.format(Locale.ENGLISH,"Event: Received DTMF call %d tone %d notify %b", callId, tone,
							mToneReceivedListener != null);

		        	Log.d(THIS_FILE, eventMessage);
					if(mToneReceivedListener != null){
						mToneReceivedListener.onToneReceived(callId,(char)tone);
					}
					break;
				}
        		case ON_BUDDY_STATE:{
        			String uri = msg.getData().getString(REMOTE_CONTACT);
        			int pres=msg.getData().getInt(STATUS_CODE);
        			String note=msg.getData().getString(STATUS_TEXT);
					eventMessage = String.format(Locale.ENGLISH,"Event: Presence uri [%s] state %d note [%s] notify %b", uri, pres,
							note,mPresenceListener != null);

		        	Log.d(THIS_FILE, eventMessage);
					if(mPresenceListener != null){
						// The status code is used as an index into PresenceStatus.values(), so it
						// must be a valid ordinal; setPresence sends status.ordinal() in the same
						// encoding.
						mPresenceListener.onPresenceChanged(uri,SipManager.PresenceStatus.values()[pres],note);
					}
					break;
				}
        		case ON_PAGER_STATUS:{
					eventMessage = String.format(Locale.ENGLISH,"Event: Message status notify %b", mTextMessageStatusListener != null);

		        	Log.d(THIS_FILE, eventMessage);
					if(mTextMessageStatusListener != null){
						// The message id comes as a long under the MESSAGE key. A value of -1
						// skips the callback; otherwise the row is loaded from the provider, and a
						// missing row reaches the listener as null.
						long messageId = msg.getData().getLong(MESSAGE);
						if(messageId != -1){
							SipMessage message = getMessage(messageId);
							mTextMessageStatusListener.onTextMessageStatus(message);
						}
					}				
					break;
				}
        		case ON_CALL_TRANSFER_STATUS:{
        			
        			callId=msg.getData().getInt(CALL_ID);
        			int statusCode=msg.getData().getInt(STATUS_CODE);
        			String statusText=msg.getData().getString(STATUS_TEXT);
					eventMessage = String.format(Locale.ENGLISH,"Event: Transfer call %d status %d text [%s] notify %b",callId, statusCode, statusText,
							mCallTransferListener != null);

		        	Log.d(THIS_FILE, eventMessage);
        			if(mCallTransferListener!=null){
        				mCallTransferListener.onCallTransferState(callId, statusCode, statusText);
        			}
					break;
				}
        		case ON_CALL_TRANSFER_REQUEST:{
        			
        			callId=msg.getData().getInt(CALL_ID);
        			remoteContact = msg.getData().getString(REMOTE_CONTACT);
					eventMessage = String.format(Locale.ENGLISH,"Event: Transfer call %d request from [%s] notify %b",callId, remoteContact,
							mCallTransferListener != null);

		        	Log.d(THIS_FILE, eventMessage);
        			if(mCallTransferListener!=null){
        				mCallTransferListener.onCallTransferRequest(callId, remoteContact);
        			}
					break;
				}
        		case ON_ZRTP_SHOW_SAS:{
        			
        			callId=msg.getData().getInt(CALL_ID);
        			String zrtp_sas=msg.getData().getString(ZRTP_SAS_KEY);
        			// The verified flag arrives as an int; any non-zero value counts as verified.
        			boolean verified=(msg.getData().getInt(ZRTP_SAS_VERIFIED_KEY) != 0);
					eventMessage = String.format(Locale.ENGLISH,"Event: ZRTP call %d SAS [%s] verified %b notify %b",callId, zrtp_sas, verified,
							mZrtpEventListener != null);

		        	Log.d(THIS_FILE, eventMessage);
        			if(mZrtpEventListener!=null){
        				mZrtpEventListener.onZrtpSas(callId, zrtp_sas, verified);
        			}
					break;
				}
        		case ON_MWI_INFO:{
        			long accId = msg.getData().getLong(ACCOUNT_ID);
        			String text=msg.getData().getString(MESSAGE);
        			String mime=msg.getData().getString(MIME);
					eventMessage = String.format(Locale.ENGLISH,"Event: MWI acc %d text [%s] mime [%s] notify %b", accId, text, mime,
							mMwiEventListener != null);

		        	Log.d(THIS_FILE, eventMessage);
        			if(mMwiEventListener!=null){
        				mMwiEventListener.onMwiInfo(accId, mime, text);
        			}
        			break;
				}
        		case ON_ZRTP_ERROR:{
        			
        			callId=msg.getData().getInt(CALL_ID);
        			int code=msg.getData().getInt(ZRTP_ERROR_CODE_KEY);
        			int subcode=msg.getData().getInt(ZRTP_ERROR_SUBCODE_KEY);
					eventMessage = String.format(Locale.ENGLISH,"Event: ZRTP call %d error %d subcode %d notify %b",callId, code, subcode,
							mZrtpEventListener != null);

		        	Log.d(THIS_FILE, eventMessage);
        			if(mZrtpEventListener!=null){
        				mZrtpEventListener.onZrtpError(callId, code, subcode);
        			}
					break;
				}
        		case ON_ZRTP_SECURE_STATE:{
        			
        			callId=msg.getData().getInt(CALL_ID);
        			boolean isSecured=msg.getData().getBoolean(ZRTP_SECURE_STATE_KEY);
					eventMessage = String.format(Locale.ENGLISH,"Event: ZRTP call %d secured %b notify %b",callId, isSecured,
							mZrtpEventListener != null);

		        	Log.d(THIS_FILE, eventMessage);
        			if(mZrtpEventListener!=null){
        				mZrtpEventListener.onZrtpSecureState(callId,isSecured);
        			}
					break;
				}
        		case ON_SIP_NOTIFY_EVENT:{
        			
        			long accId = msg.getData().getLong(ACCOUNT_ID);
        			String body=msg.getData().getString(MESSAGE);
					eventMessage = String.format(Locale.ENGLISH,"Event: SIP NOTIFY acc %d body [%s] notify %b",accId, body,
							mNotifyEventListener != null);

		        	Log.d(THIS_FILE, eventMessage);
        			if(mNotifyEventListener!=null){
        				mNotifyEventListener.onReceivedSipNotifyMsg(body);
        			}
					break;
				}
        		case ON_SIP_MSG_UPDATE_EVENT:{
        			
        			callId = msg.getData().getInt(CALL_ID);
        			String body = msg.getData().getString(MESSAGE);
					eventMessage = String.format(Locale.ENGLISH,"Event: SIP UPDATE call %d body [%s] notify %b",callId, body,
							mSipMsgEventListener != null);

		        	Log.d(THIS_FILE, eventMessage);
        			if(mSipMsgEventListener!=null){
        				mSipMsgEventListener.onReceivedSipUpdateMsg(callId, body);
        			}
					break;
				}
        		case ON_VIDEO_FMT_CHANGED:{
        			callId = msg.getData().getInt(CALL_ID);
        			int width = msg.getData().getInt(FMT_WIDTH);
        			int height = msg.getData().getInt(FMT_HEIGHT);
					eventMessage = String.format(Locale.ENGLISH,"Event: Video resolution call %d changed to %dx%d notify %b",callId, width, height,
							mVideoEventListener != null);

		        	Log.d(THIS_FILE, eventMessage);
        			if(mVideoEventListener!=null){
        				mVideoEventListener.onRenderResolutionChanged(callId, width, height);
        			}
					break;
				}
                case ON_SIP_MSG_INFO_EVENT:{

                    callId = msg.getData().getInt(CALL_ID);
                    String packet = msg.getData().getString(MESSAGE);
                    eventMessage = String.format(Locale.ENGLISH,"Event: SIP INFO call %d packet [%s] notify %b",callId, packet,
                            mSipInfoMsgEventListener != null);

                    Log.d(THIS_FILE, eventMessage);
                    if(mSipInfoMsgEventListener!=null){
                        mSipInfoMsgEventListener.onReceivedSipInfoMsg(packet);
                    }
                    break;
                }
				default: {
					Log.w(THIS_FILE, "Unknown event type");
					break;
				}
			}

        }
    };
    /**
     * Wraps mHandler. setServiceMessenger passes it to the service and notifyStackInitialized
     * posts through it, so both paths end in handleMessage.
     */
    final private Messenger mMessenger = new Messenger(mHandler);

	/**
	 * Private, so instances come only from init, which also registers the broadcast receivers. The
	 * config object is built from the same context.
	 */
	private AbtoPhone(Context context) {
		super();
		mContext = context;
		mCfg = new AbtoPhoneCfg(context);
	}

	/**
	 * Builds an ON_INITIALIZE message with the init_state and message keys that the handler's
	 * ON_INITIALIZE case reads, then posts a copy through the local messenger. Handling therefore
	 * runs later on mHandler's thread, not inside the caller. Send failures are only logged.
	 */
	private void notifyStackInitialized() {
		Bundle b = new Bundle();
		b.putInt("init_state", OnInitializeListener.InitializeState.SUCCESS.getValue());
		b.putString("message", "Initialization success");
		Message msg = Message.obtain();
		msg.what = ON_INITIALIZE;
		msg.getData().putAll(b);
		try {
			mMessenger.send(Message.obtain(msg));
		} catch (RemoteException ex) {
			Log.w(getClass().getName(), "Exception sending message", ex);
		} catch (RuntimeException ex2) {
			Log.w(getClass().getName(), "Exception Message.obtain", ex2);
		}
	}
	
	/**
	 * Needs a connected service; mService is not checked here.
	 */
	void startTransport() throws RemoteException {
		mService.createTransports();
	}

	/**
	 * Log setup runs before the constructor so that logging works from the start. Each call
	 * creates a new phone, replaces the static context and registers its own pair of receivers on
	 * the new context.
	 */
	public static AbtoPhone init(Context context) {
		Log.init(context);
		AbtoPhone abto = new AbtoPhone(context);
		
		//register call log broadcast receiver
		CallLogReceiver callLogReceiver = new CallLogReceiver(abto);
		IntentFilter receiverFilter = new IntentFilter(ACTION_CALL_LOG_ADDED);
		mContext.registerReceiver(callLogReceiver, receiverFilter);
		
		//register device shutdown receiver
		IntentFilter shutdownFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
		shutdownFilter.addAction(ShutdownReceiver.ACTION_QUICKBOOT_POWEROFF); //added for quick boot support
		ShutdownReceiver shutdownReceiver = new ShutdownReceiver(abto);
		mContext.registerReceiver(shutdownReceiver, shutdownFilter);
		
		return abto;
	}
	
	/**
	 * BIND_AUTO_CREATE creates the service if it is not running; the extras tell it whether to
	 * start SIP and whether to run as a sticky service.
	 */
	private void bindToService(boolean startSip, boolean startSticky) {
		Intent service = new Intent(mContext, ABTOSipService.class);
		service.putExtra("startSip", startSip);
		service.putExtra("SERVICE_START_STICKY", startSticky);
		service.setAction("org.welrivel.service.ABTOSipService");
		mBound = mContext.bindService(service, mConnection, Context.BIND_AUTO_CREATE);	
	}
	
	/**
	 * Sends the SET_MESSENGER action with mMessenger in EXTRA_MESSENGER, which is how the service
	 * gets a channel back to mHandler. It does nothing while unbound.
	 */
	private void setServiceMessenger() {
		// Set messenger to force events notification
		if(mService != null){
			Intent msgIntent = new Intent("org.welrivel.action.SET_MESSENGER");
			msgIntent.putExtra("EXTRA_MESSENGER", mMessenger);
			try {
				mService.addMessenger(msgIntent);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public AbtoPhoneCfg getConfig() { return mCfg; }
	public void setInitializeListener(OnInitializeListener listener) { mInitializeListener = listener; }
	public void setRegistrationStateListener(OnRegistrationListener listener) { mRegistrationListener = listener; }
	public void setIncomingCallListener(OnIncomingCallListener listener) { mIncomingCallListener = listener; }
	public void setCallConnectedListener(OnCallConnectedListener listener) { mCallConnectedListener = listener; }
	public void setCallDisconnectedListener(OnCallDisconnectedListener listener) { mCallDisconnectedListener = listener; }
	public void setOnCallHeldListener(OnCallHeldListener listener) { mOnCallHeldListener = listener; }
	public void setInMessageListener(OnTextMessageListener listener) { mInMessageListener = listener; }
	public void setTextMessageStatusListener(OnTextMessageStatusListener listener) { mTextMessageStatusListener = listener; }
	public void setNetworkEventListener(OnNetworkEventListener listener) { mNetworkEventListener = listener; }
	public void setPlayFinishedListener(OnPlayFinishedListener listener) { mPlayFinishedListener = listener; }
	public void setCallErrorListener(OnCallErrorListener listener) { mCallErrorListener = listener; }
	public void setRemoteAlertingListener(OnRemoteAlertingListener listener) { mRemoteAlertingListener = listener; }
	public void setPresenceListener(OnPresenceListener listener) { mPresenceListener = listener; }
	public void setToneReceivedListener(OnToneReceivedListener listener) { mToneReceivedListener = listener; }
	public void setCallLogAddedListener(OnCallLogAddedListener listener) { mCallLogAddedListener = listener; }
	public void setCallTransferListener(OnCallTransferListener listener) { mCallTransferListener = listener; }
	public void setZrtpEventListener(OnZRTPEventListener listener) { mZrtpEventListener = listener; }
	public void setMwiEventListener(OnMwiEventListener listener) { mMwiEventListener = listener; }
	public void setNotifyEventListener(OnNotifyEventListener listener) { mNotifyEventListener = listener; }
	public void setSipMessageEventListener(OnSipMessageEventListener listener) { mSipMsgEventListener = listener; }
	public void setVideoEventListener(OnVideoEventListener listener) { mVideoEventListener = listener; }
	public void setInfoEventListener(OnInfoEventListener listener) { mSipInfoMsgEventListener = listener; }
	
	/**
	 * True only when a service is bound and it reports its stack as created.
	 */
	public boolean isActive() {
		return isCreated(); 
	}
	
	public void initialize() {
		initialize(false);
	}
	
	/**
	 * If already bound with a created stack, only the device list is refreshed and a SUCCESS event
	 * is posted. Otherwise the service is started with startSip true, which lets it outlive the
	 * binding, and then bound. The has_been_quit preference is cleared; ShutdownReceiver sets it
	 * to true.
	 */
	public void initialize(boolean sticky) {
		String methodMessage = String.format(Locale.ENGLISH,"Method: initialize sticky %b", sticky);
		Log.d(THIS_FILE, methodMessage);

		if(mService != null){
			if(mConnection!= null){
				try {
					if (mService.isCreated()) {
						Log.d(THIS_FILE, "already initialized, refresh video list");
						// force refresh video list
						mService.refreshVideoDevices();
						notifyStackInitialized();
						return;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}else{
				bindToService(false, true);
			}            	
        }	
		
		
		Log.d(THIS_FILE, "Start ABTO Service");
		Intent intent = new Intent(mContext, ABTOSipService.class);
		intent.putExtra("startSip", true);
		intent.putExtra("SERVICE_START_STICKY", sticky);
		intent.setAction("org.welrivel.service.ABTOSipService");
		mContext.startService(intent);
		mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		PreferencesWrapper prefsWrapper = new PreferencesWrapper(mContext);
		prefsWrapper.setPreferenceBooleanValue("has_been_quit", false);		
	}

	/**
	 * Same early return as initialize when the stack already exists. Otherwise the service is
	 * started in the foreground with the given notification, or with a default one built from app
	 * info and manifest meta-data when the argument is null.
	 */
	public void initializeForeground(Notification notification) {
		String methodMessage = String.format(Locale.ENGLISH,"Method: initialize foreground %s", notification);
		Log.d(THIS_FILE, methodMessage);

		if(mService != null){
			if(mConnection!= null){
				try {
					if (mService.isCreated()) {
						Log.d(THIS_FILE, "already initialized, refresh video list");
						// force refresh video list
						mService.refreshVideoDevices();
						notifyStackInitialized();
						return;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}else{
				bindToService(false, true);
			}
		}

		if(notification == null) {
			int icon = 0;
			String title = null;

			try {
				// The title is taken from the label resource, then the non-localized label, then
				// the application class name, and the icon from the app info. Any exception leaves
				// icon 0 and title null, which the later steps then override or replace.
				ApplicationInfo ai = AbtoNotificationApplication.getApp().getApplicationContext().getApplicationInfo();
				if (ai != null) {
					if (ai.labelRes != 0) {
						// if it has a localized label, use it
						title = mContext.getString(ai.labelRes);
					} else if (ai.nonLocalizedLabel != null && ai.nonLocalizedLabel.length() > 0) {
						// prefer the non localized label
						title = String.valueOf(ai.nonLocalizedLabel);
					} else {
						// fall back to the application class name instead of giving up
						title = ai.name;
					}
					// grab the default app icon
					icon = ai.icon;
				}
			} catch (Exception e) {
				// nothing specific
			}

			String contentTitle = null;
			String contentIntentClassName = null;

			// Manifest meta-data can override icon and title, using the values found so far as
			// defaults. It can also set a content title and the activity opened on tap; without
			// these meta-data keys they stay null and are not set.
			try {
				ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(
                		mContext.getPackageName(), PackageManager.GET_META_DATA);
                Bundle extras = ai.metaData;
                if (extras != null) {
                    icon = extras.getInt("AbtoVoipForegroundIcon", icon);
                    title = extras.getString("AbtoVoipForegroundName", title);
                    contentTitle = extras.getString("AbtoVoipForegroundTitle", null);
                    contentIntentClassName = extras.getString("AbtoVoipForegroundActivity", null);
                }
            } catch (PackageManager.NameNotFoundException e) {
				// nothing specific
            }

            // didn't get a name, use the default one
            if (title == null || title.length() == 0) {
            	// Fallback title when neither the app info nor the meta-data gave a non-empty one.
            	title = "ABTO VoIP SDK";
            }

			String methodMessage2 = String.format(Locale.ENGLISH,"Create Foreground Notification [%s]", title);
			Log.d(THIS_FILE, methodMessage2);

			// The channel uses the title as both name and description and high importance. Because
			// channelCall is static, a later call with a different title keeps the first channel.
			if (Compatibility.isCompatible(Build.VERSION_CODES.O) && channelCall == null) {
				channelCall = new NotificationChannel(AbtoPhone.CHANEL_SERVICE_ID, title, NotificationManager.IMPORTANCE_HIGH);
				channelCall.setDescription(title);
				final NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				if (notificationManager != null) {
					notificationManager.createNotificationChannel(channelCall);
				}
			}

			Notification.Builder builder;
			// NotificationChannel and startForegroundService exist only from API 26, so both are
			// gated by Compatibility.isCompatible(Build.VERSION_CODES.O).
			if(Compatibility.isCompatible(Build.VERSION_CODES.O)) {
				builder = new Notification.Builder(mContext, AbtoPhone.CHANEL_SERVICE_ID);
			} else {
				builder = new Notification.Builder(mContext);
			}
			builder.setAutoCancel(false);
			builder.setOngoing(true);
			builder.setOnlyAlertOnce(true);
			builder.setSmallIcon(icon);
            if (contentTitle != null) {
				builder.setContentTitle(contentTitle);
			}

			// Tapping the notification starts the named activity in a new task, clearing
			// activities above it. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with
			// request code 0 for the same intent.
			if(contentIntentClassName != null) {
				// Open the configured activity when the notification is clicked
				Intent notificationIntent = new Intent();
				notificationIntent.setClassName(mContext, contentIntentClassName);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
						notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				builder.setContentIntent(contentIntent);
			}


			// build() exists from API 16; older releases use the deprecated getNotification().
			if (Compatibility.isCompatible(Build.VERSION_CODES.JELLY_BEAN)) {
                notification = builder.build();
            } else {
                notification = builder.getNotification();
            }
		}

		Log.d(THIS_FILE, "Start ABTO Service");
		Intent intent = new Intent(mContext, ABTOSipService.class);
		intent.putExtra("startSip", true);
		intent.putExtra("SERVICE_START_STICKY", true);
		intent.setAction("org.welrivel.service.ABTOSipService");

		// The notification is passed to the service in the SERVICE_START_FOREGROUND extra. From
		// API 26, startForegroundService is needed to start a service from the background.
		intent.putExtra("SERVICE_START_FOREGROUND", notification);

		if(Compatibility.isCompatible(Build.VERSION_CODES.O)) {
			mContext.startForegroundService(intent);
		} else {
			mContext.startService(intent);
		}

		mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		PreferencesWrapper prefsWrapper = new PreferencesWrapper(mContext);
		prefsWrapper.setPreferenceBooleanValue("has_been_quit", false);
	}
	
	/**
	 * Calls the service without a null check, so it needs a bound service.
	 */
	public void stopForeground() throws RemoteException {
		String methodMessage = String.format(Locale.ENGLISH,"Method: stopForeground");
		Log.d(THIS_FILE, methodMessage);

		mService.stopForeground();
	}
	
	/**
	 * Returns the call id from the service, or INVALID_CALL_ID when no service is bound.
	 */
	public int startCall(String destination, long accountId) throws RemoteException {
		String methodMessage = String.format(Locale.ENGLISH,"Method: startCall [%s]", destination);
		Log.d(THIS_FILE, methodMessage);

		if (mService == null) {
			return INVALID_CALL_ID;
		}
		return mService.makeCall(destination, accountId);		
		
	}
	
	/**
	 * demoTask runs on the Looper of the constructing thread. demoRunnable maps each call id to
	 * its pending automatic hang-up, so DISCONNECTED and a repeated CONFIRMED can cancel it.
	 */
	private Handler demoTask = new Handler();
	private SparseArray<Runnable> demoRunnable = new SparseArray<Runnable>();
	
	/**
	 * Gives false when unbound or when the remote call fails, instead of throwing.
	 */
	private boolean isCreated() {
		try {
			Log.d(THIS_FILE, "Service " + (mService != null ? "not" : "is") + " null");
			return (mService != null && mService.isCreated());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Video calls need both a bound service and video enabled in the config; the opt_call_video
	 * flag is the same key that setSendingVideo uses.
	 */
	public int startVideoCall(String destination, long accountId) throws RemoteException {
		String methodMessage = String.format(Locale.ENGLISH,"Method: startVideoCall [%s]", destination);
		Log.d(THIS_FILE, methodMessage);

		if (mService != null && getConfig().isVideoCallEnabled()) {
			Bundle callOptions = new Bundle();
			callOptions.putBoolean("opt_call_video", true);
			return mService.makeCallWithOptions(destination, accountId, callOptions);
		}
		return INVALID_CALL_ID;
	}

    /**
     * Recording and playback are stopped first; both return early if the call is no longer active.
     * Speaker and mute are device-wide, so hanging up one call also resets them for any other
     * call. The flag is set after the hang-up request so the next matching DISCONNECTED marks the
     * log row.
     */
    public void hangUp(int callId, int status_code) throws RemoteException {
    	String methodMessage = String.format(Locale.ENGLISH,"Method: hangUp call %d with status %d", callId, status_code);
        Log.d(THIS_FILE, methodMessage);

        if (mService == null) return;
        if (callId == INVALID_CALL_ID) return;

        stopRecording(callId); //stop recording before hangup to prevent unallocated resource

		stopPlayback(callId); //stop playback before hangup to prevent unallocated resource

        setSpeakerphoneOn(false); //disable speakerphone on call termination
		setMicrophoneMute(false); //disable microphone mute on call termination

		mService.hangup(callId, status_code);
        isLocalHangUp = true;
    }
    
    /**
     * Uses status code 0; how the service treats 0 is decided there.
     */
    public void hangUp(int callId) throws RemoteException{
    	hangUp(callId, 0);
    }

	public void setBluetoothOn(boolean value) throws RemoteException {
		String methodMessage = String.format(Locale.ENGLISH,"Method: setBluetoothOn %b", value);
		Log.d(THIS_FILE, methodMessage);

		if (mService != null) {
			mService.setBluetoothOn(value);
		}
	}

	/**
	 * Reads Bluetooth SCO state from the service's current media state; false when unbound.
	 */
	public boolean isBluetoothConnected() throws RemoteException {
		String methodMessage = String.format(Locale.ENGLISH,"Method: isBluetoothConnected");
		Log.d(THIS_FILE, methodMessage);

		if (mService != null) {
			return mService.getCurrentMediaState().isBluetoothScoOn;
		}

		return false;
	}

	/**
	 * Answers only calls that canAnswerCall accepts. Video is used only when requested and enabled
	 * in the config; otherwise the call is answered as audio.
	 */
	public void answerCall(int callId, int status_code, boolean withVideo) throws RemoteException {
		String methodMessage = String.format(Locale.ENGLISH,"Method: answerCall call %d with status %d and video %b", callId, status_code, withVideo);
		Log.d(THIS_FILE, methodMessage);

		if (mService == null) return;
		if (callId == INVALID_CALL_ID || !canAnswerCall(callId)) return;

        mService.answer(callId, status_code, withVideo && getConfig().isVideoCallEnabled());
    }
	
	/**
	 * Ends any active call with 486, whatever its state.
	 */
	public void rejectCall(int callId) throws RemoteException {
		String methodMessage = String.format(Locale.ENGLISH,"Method: rejectCall call %d", callId);
		Log.d(THIS_FILE, methodMessage);

		if (mService == null) return;
		if (callId == INVALID_CALL_ID || !isActiveCall(callId)) return;
		int busyStatus = 486; // Busy Here
        mService.hangup(callId, busyStatus);
	}
	
	/**
	 * The hold state is toggled from the local map, not read from the service, so the first call
	 * for an id holds it and the next one retrieves it. For example, hold, hold, hold for call 3
	 * sends hold, reinvite, hold. A hold started elsewhere does not change this map.
	 */
	public void holdRetriveCall(int callId) throws RemoteException {
		String methodMessage = String.format(Locale.ENGLISH,"Method: holdRetriveCall call %d", callId);
		Log.d(THIS_FILE, methodMessage);

		if (mService == null) return;
		if (callId == INVALID_CALL_ID || !isActiveCall(callId)) return;

		boolean newStatus = !callHoldStatus.get(callId, false);
		callHoldStatus.put(callId, newStatus);

		if (newStatus) {
			mService.hold(callId);
		} else {
			mService.reinvite(callId, true);
		}
	}
	
	public void callUpdate(int callId, boolean showVideo, boolean useUpdate) throws RemoteException{
		String methodMessage = String.format(Locale.ENGLISH,"Method: callUpdate call %d with video %b", callId, showVideo);
		Log.d(THIS_FILE, methodMessage);

		if (mService == null) return;
		if (callId == INVALID_CALL_ID || !isActiveCall(callId)) return;
		mService.callUpdate(callId, showVideo, useUpdate);
	}
	
	/**
	 * Missing parts of the callee are filled from the current account: the scheme from its
	 * registration URI, the domain from its SIP domain, and the transport name only when the
	 * account does not use UDP. Only RemoteException is caught here.
	 */
	public void callXfer(int callId, String callee) {
		String methodMessage = String.format(Locale.ENGLISH,"Method: callXfer call %d to [%s]", callId, callee);
		Log.d(THIS_FILE, methodMessage);

		if (mService == null) return;
		if (callId == INVALID_CALL_ID || !isActiveCall(callId)) return;
		
		try {
			SipUri.ParsedSipContactInfos remoteCallee = SipUri.parseSipContact(callee);
			SipProfile account = getConfig().getAccount(getCurrentAccountId());
			if( remoteCallee.scheme.equals("") ) {
				remoteCallee.scheme = SipUri.parseSipUri(account.reg_uri).scheme;
			}
			if( remoteCallee.domain.equals("") ) {
				remoteCallee.domain = account.getSipDomain();
			}
			if( remoteCallee.transport.equals("") && account.transport.intValue() != AbtoPhoneCfg.SignalingTransportType.UDP.getValue() ){
				remoteCallee.transport = AbtoPhoneCfg.SignalingTransportType.getTypeByValue(account.transport).toString();
			}
			Log.e(THIS_FILE,remoteCallee.toString(false));
			mService.xfer(callId, remoteCallee.toString(false));
		} catch (RemoteException e) {
			Log.e(THIS_FILE, e.getMessage());
		}
	}
	
	/**
	 * Both calls must be active; the source call is transferred to replace the destination call,
	 * with 0 as the last argument.
	 */
	public void attendedTransferCall(int srcCallId, int dstCallId) throws RemoteException{
		String methodMessage = String.format(Locale.ENGLISH,"Method: attendedTransferCall call %d to %d", srcCallId, dstCallId);
		Log.d(THIS_FILE, methodMessage);

		if (mService == null) return;
		if (srcCallId == INVALID_CALL_ID || !isActiveCall(srcCallId)) return;
		if (dstCallId == INVALID_CALL_ID || !isActiveCall(dstCallId)) return;

		mService.xferReplace(srcCallId, dstCallId, 0);
	}
	
	/**
	 * Checks the mobile network first and Wi-Fi only if mobile is not connected; any exception,
	 * including a missing ConnectivityManager, gives false.
	 */
	private boolean isNetworkOnline() {
		boolean status = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null
					&& netInfo.getState() == NetworkInfo.State.CONNECTED) {
				status = true;
			} else {
				netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (netInfo != null)
					if (netInfo.getState() == NetworkInfo.State.CONNECTED)
						status = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return status;
	}

    /**
     * Values sent to the service as the playback direction; BOTH's 3 equals LOCAL's 2 plus
     * REMOTE's 1.
     */
    public enum PlayFileWay {
		LOCAL(2),
		REMOTE(1),
		BOTH(3);

		private int value;

		PlayFileWay(int i) {
			this.value = i;
		}

		public int getValue() {
			return value;
		}
	}

    /**
     * Local playback does not need a live call, so callId may be INVALID_CALL_ID for LOCAL; the
     * other directions need an active call.
     */
    public void playFile(int callId, String file, PlayFileWay way) throws RemoteException {
    	String methodMessage = String.format(Locale.ENGLISH,"Method: playFile to calll %d name %s", callId, file);
        Log.d(THIS_FILE, methodMessage);

        if (mService == null) return;

        if (way != PlayFileWay.LOCAL) {
        	if(callId == INVALID_CALL_ID || !isActiveCall(callId)) return;
        }

		mService.playWaveFile(file, callId, way.getValue());
    }

    /**
     * Needs an active call, so after the call ends this returns without contacting the service.
     */
    public void stopPlayback(int callId) throws RemoteException{
    	String methodMessage = String.format(Locale.ENGLISH,"Method: stopPlayback to calll %d", callId);
        Log.d(THIS_FILE, methodMessage);
        
        if (mService == null) return;
        if(callId == INVALID_CALL_ID || !isActiveCall(callId)) return;
        mService.stopWaveFile(callId);
    }
    
    /**
     * Checks only for INVALID_CALL_ID, not whether the call is active; the service handles other
     * ids.
     */
    public void startRecording(int callId, String name) throws RemoteException{
    	String methodMessage = String.format(Locale.ENGLISH,"Method: startRecording of calll %d to path %s", callId, name);
        Log.d(THIS_FILE, methodMessage);

        if (mService == null) return;
        if (callId == INVALID_CALL_ID) return;

		mService.startRecording(callId, name);

    }
    
    public void stopRecording(int callId) throws RemoteException{
    	String methodMessage = String.format(Locale.ENGLISH,"Method: stopRecording of calll %d", callId);
        Log.d(THIS_FILE, methodMessage);

        if (mService == null) return;
        if(callId == INVALID_CALL_ID || !isActiveCall(callId)) return;
        mService.stopRecording(callId);
    }
    
    public void sendTextMessage(long accId, String text, String to) throws RemoteException {
    	String methodMessage = String.format(Locale.ENGLISH,"Method: sendTextMessage to [%s] with body [%s]", to, text);
        Log.d(THIS_FILE, methodMessage);

        if(mService == null){
        	return;
        }
        
		mService.sendMessage(text, to, accId);
    }

    /**
     * Sends the given code to the service unchanged; the char overload below maps keys to KeyEvent
     * codes first.
     */
    public void sendTone(int callId, int nCode) throws RemoteException{
    	String methodMessage = String.format(Locale.ENGLISH,"Method: sendTone to call %d with code %d", callId, nCode);
        Log.d(THIS_FILE, methodMessage);

        if (mService == null) return;
        if(callId == INVALID_CALL_ID || !isActiveCall(callId)) return;
        mService.sendDtmf(callId, nCode);
    }
    
    public void sendTone(int callId, char c) throws RemoteException{
    	String methodMessage = String.format(Locale.ENGLISH,"Method: sendTone to call %d with char %c", callId, c);
        Log.d(THIS_FILE, methodMessage);

        // Letters A to D and F are accepted in either case. Any character not listed is ignored
        // and nothing is sent.
        switch (c) {
		case '*':
			sendTone(callId, KeyEvent.KEYCODE_STAR);
			break;
		case 'f':
		case 'F':
			sendTone(callId, KeyEvent.KEYCODE_F);
			break;			
		case '1':
			sendTone(callId, KeyEvent.KEYCODE_1);
			break;
		case '2':
			sendTone(callId, KeyEvent.KEYCODE_2);
			break;
		case '3':
			sendTone(callId, KeyEvent.KEYCODE_3);
			break;	
		case '4':
			sendTone(callId, KeyEvent.KEYCODE_4);
			break;
		case '5':
			sendTone(callId, KeyEvent.KEYCODE_5);
			break;	
		case '6':
			sendTone(callId, KeyEvent.KEYCODE_6);
			break;	
		case '7':
			sendTone(callId, KeyEvent.KEYCODE_7);
			break;
		case '8':
			sendTone(callId, KeyEvent.KEYCODE_8);
			break;	
		case '9':
			sendTone(callId, KeyEvent.KEYCODE_9);
			break;			
		case '0':
			sendTone(callId, KeyEvent.KEYCODE_0);
			break;
		case '#':
			sendTone(callId, KeyEvent.KEYCODE_POUND);
			break;			
		case 'a':
		case 'A':
			sendTone(callId, KeyEvent.KEYCODE_A);
			break;
		case 'b':
		case 'B':
			sendTone(callId, KeyEvent.KEYCODE_B);
			break;
		case 'c':
		case 'C':
			sendTone(callId, KeyEvent.KEYCODE_C);
			break;
		case 'd':
		case 'D':
			sendTone(callId, KeyEvent.KEYCODE_D);
			break;
		default:
			break;
		}
    }
    
    /**
     * Registers every stored account with the service; the unregister methods below remove all
     * accounts or one.
     */
    public void register() throws RemoteException {
    	String methodMessage = String.format(Locale.ENGLISH,"Method: register");
        Log.d(THIS_FILE, methodMessage);

        if(mService == null){
        	return;
        }
        
		mService.addAllAccounts();
    }
    
    public void addBuddy(String uri){
    	String methodMessage = String.format(Locale.ENGLISH,"Method: addBuddy [%s]", uri);
        Log.d(THIS_FILE, methodMessage);

        if(mService == null){
        	return;
        }
        
		try {
			mService.addBuddy(uri);
		} catch (RemoteException e) {
			Log.e(THIS_FILE, e.getMessage());
		}
    }
    
    public void removeBuddy(String uri){
    	String methodMessage = String.format(Locale.ENGLISH,"Method: removeBuddy [%s]", uri);
        Log.d(THIS_FILE, methodMessage);

        if(mService == null){
        	return;
        }
        
		try {
			mService.removeBuddy(uri);
		} catch (RemoteException e) {
			Log.e(THIS_FILE, e.getMessage());
		}
    }
    
    /**
     * The presence status goes to the service as its ordinal, matching how ON_BUDDY_STATE turns
     * the code back into a PresenceStatus.
     */
    public void setPresence(long accId, SipManager.PresenceStatus status, String statusText){
    	String methodMessage = String.format(Locale.ENGLISH,"Method: setPresence for %d to [%s]", accId, statusText);
        Log.d(THIS_FILE, methodMessage);

        if(mService == null){
        	return;
        }
        
		try {
			mService.setPresence(status.ordinal(), statusText, accId);
		} catch (RemoteException e) {
			Log.e(THIS_FILE, e.getMessage());
		}
    }

    public void unregister() throws RemoteException {
    	String methodMessage = String.format(Locale.ENGLISH,"Method: unregister");
        Log.d(THIS_FILE, methodMessage);

        if(mService == null){
        	return;
        }
        mService.removeAllAccounts();
    }

    public void unregister(long accId) throws RemoteException {
    	String methodMessage = String.format(Locale.ENGLISH,"Method: unregister for %d", accId);
        Log.d(THIS_FILE, methodMessage);

        if(mService == null){
        	return;
        }
        mService.removeAccount(accId);
    }

	public void setSpeakerphoneOn(boolean value) throws RemoteException {
		String methodMessage = String.format(Locale.ENGLISH,"Method: setSpeakerphoneOn %b", value);
		Log.d(THIS_FILE, methodMessage);

        if(mService == null){
        	return;
        }
        mService.setSpeakerphoneOn(value);
    }

    public void setMicrophoneMute(boolean value) throws RemoteException {
    	String methodMessage = String.format(Locale.ENGLISH,"Method: setMicrophoneMute %b", value);
        Log.d(THIS_FILE, methodMessage);

        if(mService == null){
        	return;
        }
        mService.setMicrophoneMute(value);
    }
    
    /**
     * Stop comes before start; if stop throws RemoteException, start is skipped and the error is
     * only printed.
     */
    public void restartSip() {
    	String methodMessage = String.format(Locale.ENGLISH,"Method: restartSip");
        Log.d(THIS_FILE, methodMessage);

        if(mService == null){
        	return;
        }
        
		try {
			mService.sipStop();
			mService.sipStart();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }

	/**
	 * Stops the service, unbinds only if a binding was made, then releases the config.
	 */
	public void destroy() throws RemoteException{
		String methodMessage = String.format(Locale.ENGLISH,"Method: destroy");
		Log.d(THIS_FILE, methodMessage);

		if (mService != null) {
			mService.forceStopService();
		}
		if (mBound) {
			mContext.unbindService(mConnection);
			mBound = false;
		}

		mCfg.onDestroy();
	}

	/**
	 * Calls the service reports as ended are skipped, so an id still in the list after its end
	 * counts as inactive. Remote failure gives false.
	 */
	public boolean isActiveCall(int callId) {
		String methodMessage = String.format(Locale.ENGLISH,"Method: isActiveCall call %d", callId);
		Log.d(THIS_FILE, methodMessage);

		if (mService == null) return false;
		try {
			SipCallSession[] calls = mService.getCalls();
			for (SipCallSession call : calls) {
				if (call.isAfterEnded()) continue;
				if (call.getCallId() == callId) {
					return true;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Unlike isActiveCall, ended calls are also matched, and mService is not checked for null.
	 */
	public boolean isIncomingCall(int callId) {
		String methodMessage = String.format(Locale.ENGLISH,"Method: isIncomingCall call %d", callId);
		Log.d(THIS_FILE, methodMessage);

		try {
			SipCallSession[] calls = mService.getCalls();
			for (SipCallSession call : calls) {
				if (call.getCallId() == callId) {
					return call.isIncoming();
				}
			}
		} catch (RemoteException e) {
			Log.e(THIS_FILE, e.getMessage());
		}
		return false;
	}

	public boolean canAnswerCall(int callId) {
		String methodMessage = String.format(Locale.ENGLISH,"Method: canAnswerCall call %d", callId);
		Log.d(THIS_FILE, methodMessage);

		try {
			SipCallSession[] calls = mService.getCalls();
			for (SipCallSession call : calls) {
				if (call.getCallId() == callId) {
					int callstate = call.getCallState();
					// only incoming (2) or early (3) calls can be answered
					return (callstate == 2 || callstate == 3);
				}
			}
		} catch (RemoteException e) {
			Log.e(THIS_FILE, e.getMessage());
		}
		return false;
	}

    /**
     * Ids equal to INVALID_CALL_ID are silently ignored, and inactive calls are skipped.
     */
    public void reinvite(int callId) {
    	String methodMessage = String.format(Locale.ENGLISH,"Method: reinvite call %d", callId);
    	Log.d(THIS_FILE, methodMessage);

    	if(mService == null){
    		return;
    	}
    	
    	try {
    		if(callId != INVALID_CALL_ID){
    			if(!isActiveCall(callId)) return;
    			mService.reinvite(callId, true);
    		}
    		
		}catch (RemoteException e) {
			e.printStackTrace();
		}    	
    }

	/**
	 * The current account is the first row of the account query in the provider's default order;
	 * -1 when the cursor is null, empty or unreadable. The cursor is always closed.
	 */
	public long getCurrentAccountId(){
    	String methodMessage = String.format(Locale.ENGLISH,"Method: getCurrentAccountId");
        Log.d(THIS_FILE, methodMessage);

        long accountId=-1;
		SipProfile.initializeSipManagerAuthority(mContext.getApplicationContext());
    	AbtoApplicationInterface abtoInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
    	Cursor c = abtoInterface.getContentProvider().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);

		if (c == null) {
			return -1;
		}

		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				SipProfile profile = new SipProfile(c);
				accountId = profile.id;
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "Error on looping over sip profiles", e);
		} finally {
			c.close();
		}
        return accountId;
    }

	/**
	 * Collects the id of every account row in cursor order; returns an empty list on a null cursor
	 * or a read error, keeping the ids read so far.
	 */
	public List<Long> getCurrentMultiAccountId(){
		String methodMessage = String.format(Locale.ENGLISH,"Method: getCurrentMultiAccountId");
		Log.d(THIS_FILE, methodMessage);

		List<Long> accountIds=new ArrayList<Long>();
		SipProfile.initializeSipManagerAuthority(mContext.getApplicationContext());
		AbtoApplicationInterface abtoInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
		Cursor c = abtoInterface.getContentProvider().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);

		if (c == null) {
			return accountIds;
		}

		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				do{
					SipProfile profile = new SipProfile(c);
					accountIds.add(profile.id);
				}while(c.moveToNext());
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "Error on looping over sip profiles", e);
		} finally {
			c.close();
		}
		return accountIds;
	}

	/**
	 * Looks up a single message row by appended id; null when the cursor is null, empty or fails
	 * to parse.
	 */
	public SipMessage getMessage(long messageId){
    	String methodMessage = String.format(Locale.ENGLISH,"Method: getMessage by id %d", messageId);
        Log.d(THIS_FILE, methodMessage);

        SipMessage message=null;
		SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
    	AbtoApplicationInterface abtoInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
    	Cursor c = abtoInterface.getContentProvider().query(ContentUris.withAppendedId(SipMessage.MESSAGE_ID_URI_BASE, messageId),
				null, null, null, null);

		if(c == null) {
			return null;
		}

		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				message = new SipMessage(c);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "Error on getting message", e);
		} finally {
			c.close();
		}

    	return message;
    }
    
    /**
     * Any id of 0 or more is deleted; negative ids are ignored.
     */
    public void removeMessage(long messageId) {
    	String methodMessage = String.format(Locale.ENGLISH,"Method: removeMessage by id %d", messageId);
        Log.d(THIS_FILE, methodMessage);

        if(messageId > -1){
        	SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
			AbtoApplicationInterface abtoInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
			abtoInterface.getContentProvider().delete(ContentUris.withAppendedId(SipMessage.MESSAGE_URI,
                    messageId), null, null);
        }

    }

	public List<SipMessage> getAllMessages(String address) {
		String methodMessage = String.format(Locale.ENGLISH,"Method: getAllMessages for [%s]", address);
		Log.d(THIS_FILE, methodMessage);

		List<SipMessage> messages = new LinkedList<SipMessage>();
		// The address is matched against three columns, and a row matching any of them is
		// returned.
		String selectionClause = "sender LIKE ? OR full_sender LIKE ? OR contact LIKE ?";

		// address must have at least two characters: the third argument drops its first and last
		// character. Example: "<sip:100@host>" becomes "sip:100@host". The arguments contain no
		// wildcards, so LIKE matches whole values only, apart from case.
		String[] selectionArgs = new String[]{
				address,address,address.substring(1,address.length() - 1)
		};

		// Results are built one row at a time; a failure partway keeps the messages already added
		// and the cursor is closed in finally.
		SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
		AbtoApplicationInterface abtoInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
		Cursor c = abtoInterface.getContentProvider().query(SipMessage.MESSAGE_URI,
				null, selectionClause, selectionArgs, null);

		if (c == null) {
			return messages;
		}
		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					SipMessage m = new SipMessage(c);
					messages.add(m);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "Error on getting messages", e);
		} finally {
			c.close();
		}
		return messages;
	}

    /**
     * Returns the conversation in both directions. In the first clause the sender is from and the
     * contact is to with its outer characters stripped; the second clause swaps them. For example,
     * <sip:a@h> and <sip:b@h> match rows sent by the first with contact sip:b@h and rows sent by
     * the second with contact sip:a@h. Both arguments need at least two characters.
     */
    public List<SipMessage> getAllMessages(String from, String to) {
    	String methodMessage = String.format(Locale.ENGLISH,"Method: getAllMessages from [%s] to [%s]", from, to);
        Log.d(THIS_FILE, methodMessage);

        List<SipMessage> messages = new LinkedList<SipMessage>();
		String sourceDestClause = "( (sender LIKE ? OR full_sender LIKE ?) AND contact LIKE ? )";

		String selectionClause = sourceDestClause + " OR " +  sourceDestClause;

		String[] selectionArgs = new String[]{
				from,from,to.substring(1, to.length()-1),
				to,to,from.substring(1, from.length() - 1),
		};

		SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
		AbtoApplicationInterface abtoInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
      	Cursor c = abtoInterface.getContentProvider().query(SipMessage.MESSAGE_URI,
				null, selectionClause, selectionArgs, null);


		if (c == null) {
			return messages;
		}
		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					SipMessage m = new SipMessage(c);
					messages.add(m);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "Error on getting messages", e);
		} finally {
			c.close();
		}

    	return messages;
    }
    
    public List<SipMessage> getUnreadedMessages(String from){
    	String methodMessage = String.format(Locale.ENGLISH,"Method: getUnreadedMessages to [%s]", from);
        Log.d(THIS_FILE, methodMessage);

        List<SipMessage> messages = new LinkedList<SipMessage>();

		// Only values matching DESTINATION_PATTERN go on; the contact column is matched with the
		// bare scheme:user@host of the match. Anything else returns an empty list.
		if (!Pattern.matches(DESTINATION_PATTERN, from)) {
			return messages;
		}

    	// read=0 limits the result to unread rows. For example, <sip:100@host> is turned into
    	// sip:100@host before it is matched against the contact column.
    	String selectionClause = "contact LIKE ? AND read=0";
		String[] selectionArgs = new String[]{
				from.replaceAll(DESTINATION_PATTERN, "$2:$3@$4")
		};
    	SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
    	AbtoApplicationInterface abtoInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
      	Cursor c = abtoInterface.getContentProvider().query(SipMessage.MESSAGE_URI,
				null, selectionClause, selectionArgs, null);

		if (c == null) {
			return messages;
		}

		try {
			if (c.getCount() > 0) {
				Log.d("AbtoPhone.getUnreadMessages", "found "+c.getCount() + " unread messages");
				c.moveToFirst();
				do {
					SipMessage m = new SipMessage(c);
					messages.add(m);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "Error on getting messages", e);
		} finally {
			c.close();
		}

    	return messages;
    }
    
    /**
     * Rows are matched by full sender, receiver and date together, so every row sharing those
     * three values gets the same read flag. A null message does nothing.
     */
    public void setMessageRead(SipMessage message, boolean readed) {
    	String methodMessage = String.format(Locale.ENGLISH,"Method: setMessageRead with body [%s] to read %b", message, readed);
        Log.d(THIS_FILE, methodMessage);

        if (message != null ) {
    		ContentValues vals = new ContentValues();
    		vals.put("read", readed ? 1 : 0);
    		String where = String.format("%1$s=? AND %2$s=? AND %3$s=?",
    				"full_sender", "receiver", "date");
    		String[] selectionArgs = new String[]{
    		message.getFullFrom(), message.getTo(), message.getDate() + ""};
    		SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
    		AbtoApplicationInterface abtoInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
    		abtoInterface.getContentProvider().update(SipMessage.MESSAGE_URI, vals, where, selectionArgs);
		}

    }
    
    // Returns the call log entries of the current account, at most the given number
    public List<CallLog> getCallLog(int lastNumber) {
    	// The current account id is looked up twice, once for the -1 check and once for loading
    	// the profile. The limit goes to the provider as the query_limit URI parameter, and rows
    	// are matched on account_id with LIKE.
    	String methodMessage = String.format(Locale.ENGLISH,"Method: getCallLog with limit %d", lastNumber);
        Log.d(THIS_FILE, methodMessage);

        List<CallLog> calls=new LinkedList<CallLog>();
		ContentValues cv = new ContentValues();
		if (getCurrentAccountId() == -1) {
			return calls;
		}
		SipProfile acc= SipProfile.getProfileFromDbId(mContext, getCurrentAccountId(), DBProvider.ACCOUNT_FULL_PROJECTION);
		SipMessage.initializeSipManagerAuthority(mContext.getApplicationContext());
    	AbtoApplicationInterface abtoInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
 
    	Uri uri = SipManager.CALLLOG_URI.buildUpon()
				.appendQueryParameter("query_limit", String.valueOf(lastNumber))
				.build();

    	Cursor c = abtoInterface.getContentProvider().query(uri, null, "account_id LIKE ?",
				new String[] {acc.acc_id}, null);
    	if (c == null) {
    		return calls;
    	}

		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					// cv is reused, and each row's columns overwrite the previous values before a
					// CallLog is built from them.
					DatabaseUtils.cursorRowToContentValues(c, cv);
					CallLog s= new CallLog(cv);
					calls.add(s);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Log.e("getCallLog", "Error on getting recent calls", e);
		} finally {
			c.close();
		}
    	return calls;
    }

    /**
     * Returns null when the id has no row, the cursor is null, or reading fails.
     */
    public CallLog getCallLogById(long callLogId) {
    	String methodMessage = String.format(Locale.ENGLISH,"Method: getCallLogById with id %d", callLogId);
        Log.d(THIS_FILE, methodMessage);

		SipManager.initializeSipManagerAuthority(mContext.getApplicationContext());
    	AbtoApplicationInterface abtoInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
       	Cursor c = abtoInterface.getContentProvider().query(ContentUris.withAppendedId(SipManager.CALLLOG_ID_URI_BASE, callLogId),
			null, null, null, null);
		ContentValues cv = new ContentValues();
		CallLog log = null;

		if (c != null) {
			try {

				if (c.getCount() > 0) {
					c.moveToFirst();
					DatabaseUtils.cursorRowToContentValues(c, cv);
					log = new CallLog(cv);
				}
			} catch (Exception e) {
				Log.e(THIS_FILE, "Something went wrong while retrieving the call log", e);
			} finally {
				c.close();
			}
		}
		return log;
    	
    }
    
    /**
     * Deletes one call log row by appended id; removeAllCallLogs below deletes every row under the
     * call log URI.
     */
    public void removeCallLog(long callLogId) {
    	String methodMessage = String.format(Locale.ENGLISH,"Method: removeCallLog with id %d", callLogId);
        Log.d(THIS_FILE, methodMessage);

    	SipManager.initializeSipManagerAuthority(mContext.getApplicationContext());
    	AbtoApplicationInterface abtoInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
      	abtoInterface.getContentProvider().delete(ContentUris.withAppendedId(SipManager.CALLLOG_ID_URI_BASE,
                callLogId), null, null);
    }
    
    public void removeAllCallLogs() {
    	SipManager.initializeSipManagerAuthority(mContext.getApplicationContext());
    	AbtoApplicationInterface abtoInterface = (AbtoApplicationInterface) mContext.getApplicationContext();
      	abtoInterface.getContentProvider().delete(SipManager.CALLLOG_URI, null, null);
    }
    
    /**
     * executorThread is static, so every executor in the process shares one background thread and
     * its queue; tasks run one at a time in posting order.
     */
    private static HandlerThread executorThread;
    private AbtoPhoneExecutor mExecutor;
    
    /**
     * Each task runs inside executeInternal, which catches every Throwable and logs it, so a
     * failing task does not stop the thread or the tasks queued after it.
     */
    public static class AbtoPhoneExecutor extends Handler {
		AbtoPhoneExecutor() {
			super(createLooper());
		}

		public void execute(Runnable task) {
			// The what value is not used; handleMessage only looks at msg.obj.
			Message.obtain(this, 0/* don't care */, task).sendToTarget();
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.obj instanceof Runnable) {
				executeInternal((Runnable) msg.obj);
			} else {
				Log.w(THIS_FILE,
						"can't handle msg: " + msg);
			}
		}

		private void executeInternal(Runnable task) {
			try {
				task.run();
			} catch (Throwable t) {
				Log.e(THIS_FILE, "run task: " + task,
						t);
			}
		}
	}    

    /**
     * Created on first use and reused afterwards.
     */
    public AbtoPhoneExecutor getExecutor() {
		if (mExecutor == null) {
			mExecutor = new AbtoPhoneExecutor();
		}
		return mExecutor;
	}
    
    /**
     * The thread is started on the first call only; getLooper waits until the started thread has
     * its Looper.
     */
    private static Looper createLooper() {
		if (executorThread == null) {
			Log.d(THIS_FILE, "Creating new handler thread");
			executorThread = new HandlerThread(
					"SipService.Executor");
			executorThread.start();
		}
		return executorThread.getLooper();
	}        
	
	/**
	 * Passes the CALL_LOG_ID extra to the app's listener; an intent without the extra gives -1.
	 */
	private static class CallLogReceiver extends BroadcastReceiver {
		
		private AbtoPhone phone;
		
		
		public CallLogReceiver(AbtoPhone phone) {
			super();
			this.phone = phone;
		}


		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equalsIgnoreCase(ACTION_CALL_LOG_ADDED)){
				if(phone.mCallLogAddedListener != null){
					long logId = intent.getLongExtra(CALL_LOG_ID, -1);
					phone.mCallLogAddedListener.onCallLogAdded(logId);
				}
			}

		}
		
		
	}
	
	/**
	 * On shutdown or quick-boot power-off it marks has_been_quit as true and destroys the phone,
	 * which stops and unbinds the service. RemoteException is only printed.
	 */
	private static class ShutdownReceiver extends BroadcastReceiver {
		public static final String ACTION_QUICKBOOT_POWEROFF = "android.intent.action.QUICKBOOT_POWEROFF";
		private AbtoPhone phone;
		
		public ShutdownReceiver(AbtoPhone phone) {
			super();
			this.phone = phone;
		}


		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equalsIgnoreCase(Intent.ACTION_SHUTDOWN) || action.equalsIgnoreCase(ACTION_QUICKBOOT_POWEROFF)){
				try {
					Log.d("Shutdown", "Device Shutdown");
	
					PreferencesWrapper prefsWrapper = new PreferencesWrapper(context);
					prefsWrapper.setPreferenceBooleanValue("has_been_quit", true);
					
					SipProfile currentAccount = phone.getConfig().getAccount(phone.getCurrentAccountId());
					if(currentAccount != null && phone.isNetworkOnline()){
					}
	
					phone.destroy();
	
				} catch (RemoteException e) {
					e.printStackTrace();
					
				}
			}
		}
	}


	/**
	 * Removes its own entry from the shared map before hanging up, so a later DISCONNECTED finds
	 * nothing to cancel. References are dropped afterwards, so run has effect only once.
	 */
	private static class HangUpRunnable implements Runnable {
		private AbtoPhone phone;
		private int callId;
		private SparseArray<Runnable> demoRunnable;

		public HangUpRunnable(AbtoPhone phone, int callId, SparseArray<Runnable> demoRunnable) {
			this.callId = callId;
			this.phone = phone;
			this.demoRunnable = demoRunnable;
		}

		@Override
		public void run() {
			this.demoRunnable.remove(this.callId);
			demoRunnable = null;
			try {
				phone.hangUp(this.callId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			phone = null;
		}
	}
	
	/**
	 * Video views are accepted only for an active call with video enabled. For each side, a view
	 * is applied only if it differs from the one attached to the known window or, before any
	 * window id is known, from the one stored for the call. Passing the same capturer twice
	 * therefore does nothing the second time.
	 */
	public void setVideoWindows(int callId, SurfaceView capturer ,SurfaceView renderer){
		String methodMessage = String.format(Locale.ENGLISH,"Method: setVideoWindows[Surface] call %d with capturer [%s] and renderer [%s]", callId, capturer, renderer);
        Log.d(THIS_FILE, methodMessage);

        if (mService == null) return;
        if (!getConfig().isVideoCallEnabled() || !isActiveCall(callId)) return;

		boolean setCapturer = true;
		boolean setRenderer = true;
        
        CallVideoViews views = videoViews.get(callId);
        if(views == null) {
        	views = new CallVideoViews();
        	videoViews.put(callId, views);
        }else{
        	if (views.localWindowId >= 0) {
				CallVideoWindowIds wid = videoWindowIds.get(views.localWindowId);
				setCapturer = (wid == null || wid.view.get() != capturer);
			} else {
				setCapturer = (views.capturerView.get() != capturer);
			}

			if (views.remoteWindowId >= 0) {
				CallVideoWindowIds wid = videoWindowIds.get(views.remoteWindowId);
				setRenderer = (wid == null || wid.view.get() != renderer);
			} else {
				setRenderer = (views.rendererView.get() != renderer);
			}
        }
        
        // While the window id is still -1, reset and set return at once and only the weak
        // reference is stored; ON_MEDIA_STATE attaches it later when it creates the window entry.
        // The reset keeps the call's membership in the window because full is false.
        if(setCapturer){
        	// reset window internal before set new
    		resetWindowInternal(views.localWindowId, callId, false);
    		views.capturerView = new WeakReference<View>(capturer);
    		setWindowInternal(views.localWindowId, capturer, true);        	
        }
        
        if(setRenderer){
        	// reset window internal before set new
    		resetWindowInternal(views.remoteWindowId, callId, false);
    		views.rendererView = new WeakReference<View>(renderer);
    		setWindowInternal(views.remoteWindowId, renderer, false);
        }
	}
	
	/**
	 * Same flow as the SurfaceView overload, with TextureView listeners instead of SurfaceHolder
	 * callbacks.
	 */
	public void setVideoWindows(int callId, TextureView capturer ,TextureView renderer){
		String methodMessage = String.format(Locale.ENGLISH,"Method: setVideoWindows[Texture] call %d with capturer [%s] and renderer [%s]", callId, capturer, renderer);
        Log.d(THIS_FILE, methodMessage);

        if(mService == null) return;
        
        if (!getConfig().isVideoCallEnabled() || !isActiveCall(callId)) return;

        boolean setCapturer = true;
		boolean setRenderer = true;

		CallVideoViews views = videoViews.get(callId);
		if(views == null){
        	views = new CallVideoViews();
        	videoViews.put(callId, views);
        }else{
			if (views.localWindowId >= 0) {
				CallVideoWindowIds wid = videoWindowIds.get(views.localWindowId);
				setCapturer = (wid == null || wid.view.get() != capturer);
			} else {
				setCapturer = (views.capturerView.get() != capturer);
			}

			if (views.remoteWindowId >= 0) {
				CallVideoWindowIds wid = videoWindowIds.get(views.remoteWindowId);
				setRenderer = (wid == null || wid.view.get() != renderer);
			} else {
				setRenderer = (views.rendererView.get() != renderer);
			}
        }
        
        // The old view is detached before the new reference is stored, so its listener no longer
        // sends surface changes for this window.
        if(setCapturer){
        	// reset window internal before set new
    		resetWindowInternal(views.localWindowId, callId, false);
    		views.capturerView = new WeakReference<View>(capturer);
    		setWindowInternal(views.localWindowId, capturer, true);
        }
        
        if(setRenderer){
        	// reset window internal before set new
    		resetWindowInternal(views.remoteWindowId, callId, false);
    		views.rendererView = new WeakReference<View>(renderer);
    		setWindowInternal(views.remoteWindowId, renderer, false);
        }

	}
	
    /**
     * Both listener kinds are built for every window and capture its id and role: capturer
     * surfaces start or stop the preview, and renderer surfaces set or clear the remote video
     * window. The new entry replaces any earlier entry with the same id in videoWindowIds.
     */
    private CallVideoWindowIds createWindowInternal(final int windowId, final boolean isCapturer){
    	CallVideoWindowIds windowIdInfo = new CallVideoWindowIds();
		
		windowIdInfo.surfaceCallback = new SurfaceHolder.Callback() {			
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				if(isCapturer){
					ABTOSipService.startVideoPreview(windowId, true, holder.getSurface());
				}else{
					ABTOSipService.setVideoWindow(windowId, holder.getSurface());
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
									   int width, int height) {
				Log.e(getClass().toString(), "holder surfaceChanged: " + width + "x" + height);
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				if(isCapturer){
					ABTOSipService.startVideoPreview(windowId, false, null);
				}else{
					ABTOSipService.setVideoWindow(windowId, null);
				}				
			}
		};
		
		// Each available SurfaceTexture is wrapped in a new Surface for the service.
		windowIdInfo.textureListener = new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
				if(isCapturer){
					ABTOSipService.startVideoPreview(windowId, true, new Surface(surface));
				}else{
					ABTOSipService.setVideoWindow(windowId, new Surface(surface));
				}
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
                                                    int width, int height) {
				
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				if(isCapturer){
					ABTOSipService.startVideoPreview(windowId, false, null);
				}else{
					ABTOSipService.setVideoWindow(windowId, null);
				}
				
				// Returning false tells TextureView not to release the SurfaceTexture itself when
				// it is destroyed.
				return false;
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
				
			}
		};
		
		videoWindowIds.put(windowId, windowIdInfo);
    	
    	return windowIdInfo;
    }
    
    /**
     * Unknown or negative window ids do nothing. The destroyed callback is called directly with
     * null, which its body does not use, to stop the preview or clear the window, and the listener
     * is then removed from the view.
     */
    private void resetWindowInternal(int windowId, int callId, boolean full) {
    	if (windowId < 0) return;

    	CallVideoWindowIds wid = videoWindowIds.get(windowId);
		if(wid == null) return;

		View currentView = wid.view.get();

		if(currentView != null){
			if(currentView instanceof SurfaceView){
				wid.surfaceCallback.surfaceDestroyed(null);
				((SurfaceView)currentView).getHolder().removeCallback(wid.surfaceCallback);
				
			}
			
			if(currentView instanceof TextureView){
				wid.textureListener.onSurfaceTextureDestroyed(null);			
				((TextureView)currentView).setSurfaceTextureListener(null);				
			}			
		}
		
		wid.view = new WeakReference<View>(null);
		
		if(full) {
			// Integer.valueOf picks ArrayList.remove(Object), which removes the id value; a plain
			// int would be taken as a list index.
			wid.callIds.remove(Integer.valueOf(callId));
			if(wid.callIds.size() == 0) {
				videoWindowIds.remove(windowId);
			}
		}
    }
    
    /**
     * Registers the callback for future surface changes, then syncs once with the current state,
     * because a surface that is already valid triggers no new surfaceCreated. A null view or an
     * invalid surface is treated as destroyed.
     */
    private void setWindowInternal(int windowId, SurfaceView view, boolean isCapturer) {
    	if (windowId < 0) return;
    	
    	CallVideoWindowIds wid = videoWindowIds.get(windowId);
		if(wid == null) return;

		wid.view = new WeakReference<View>(view);
		Surface surface = null;
		
		if(view != null){
			surface = view.getHolder().getSurface();
			view.getHolder().addCallback(wid.surfaceCallback);
		}
		
	    if (surface == null || !surface.isValid()) {
			wid.surfaceCallback.surfaceDestroyed(null);
	    }else{
	    	wid.surfaceCallback.surfaceCreated(view.getHolder());
	    } 
    }
    
    /**
     * The view must be available and have a SurfaceTexture to be treated as created; the sizes
     * passed as 0 are not read by the listener.
     */
    private void setWindowInternal(int windowId, TextureView view, boolean isCapturer) {
    	if (windowId < 0) return;
    	
    	CallVideoWindowIds wid  = videoWindowIds.get(windowId);
    	if(wid == null) return;
    	
    	wid.view = new WeakReference<View>(view);
    	if(view != null){
    		view.setSurfaceTextureListener(wid.textureListener);
    	}
    	
	    if(view == null || !view.isAvailable() || view.getSurfaceTexture() == null){	    	
	    	wid.textureListener.onSurfaceTextureDestroyed(null);
	    }else{
	    	wid.textureListener.onSurfaceTextureAvailable(view.getSurfaceTexture(), 0, 0);
	    }
    }
	
	/**
	 * ROTATION_270 sends -90, the same orientation as 270 degrees.
	 */
	public enum Rotation {
		ROTATION_0(0),
		ROTATION_90(90),
		ROTATION_180(180),
		ROTATION_270(-90);

		private int val;

		Rotation(int i) {
			this.val = i;
		}

		public int getValue() {
			return val;
		}
	}
	
	/**
	 * The second argument of rotateVideo is true for the remote video and false for the local
	 * video in rotateLocalVideo.
	 */
	public void rotateRemoteVideo(int callId, Rotation degree) throws RemoteException{
		String methodMessage = String.format(Locale.ENGLISH,"Method: rotateRemoteVideo call %d to %s", callId, degree.toString());
        Log.d(THIS_FILE, methodMessage);

        if (mService == null) return;
		if (callId == INVALID_CALL_ID || !isActiveCall(callId)) return;

		mService.rotateVideo(callId, true, degree.getValue());
	}
	
	public void rotateLocalVideo(int callId, Rotation degree) throws RemoteException{
		String methodMessage = String.format(Locale.ENGLISH,"Method: rotateLocalVideo call %d to %s", callId, degree.toString());
        Log.d(THIS_FILE, methodMessage);

        if (mService == null) return;
		if (callId == INVALID_CALL_ID || !isActiveCall(callId)) return;

		mService.rotateVideo(callId, false, degree.getValue());
	}
	
	public void rotateCapturer(int callId, Rotation degree) throws RemoteException{
		String methodMessage = String.format(Locale.ENGLISH,"Method: rotateCapturer call %d to %s", callId, degree.toString());
        Log.d(THIS_FILE, methodMessage);

        if (mService == null) return;
		if (callId == INVALID_CALL_ID || !isActiveCall(callId)) return;

		mService.rotateCapturer(callId, degree.getValue());
	}

	/**
	 * Adjusts the transmit level of conference slot 0, then saves it under the Bluetooth or the
	 * normal speaker key, depending on whether SCO is on right now.
	 */
	public void setSpeakerLevel(float value) throws RemoteException {
		String methodMessage = String.format(Locale.ENGLISH,"Method: setSpeakerLevel %f", value);
        Log.d(THIS_FILE, methodMessage);

		if(mService == null) return;		
		mService.confAdjustTxLevel(0, value);

		String key = isBluetoothConnected() ? "snd_bt_speaker_level" : "snd_speaker_level";
		mCfg.getConfigService().setPreferenceFloatValue(key, value);
	}

	/**
	 * Same pattern with the receive level of slot 0 and the microphone keys.
	 */
	public void setMicrophoneLevel(float value) throws RemoteException {
		String methodMessage = String.format(Locale.ENGLISH,"Method: setMicrophoneLevel %f", value);
        Log.d(THIS_FILE, methodMessage);

		if(mService == null) return;		
		mService.confAdjustRxLevel(0, value);

		String key = isBluetoothConnected() ? "snd_bt_mic_level" : "snd_mic_level";
		mCfg.getConfigService().setPreferenceFloatValue(key, value);
	}
    
    /**
     * Reads slot 0 with no null check, so it needs a bound service.
     */
    public float getMicrophoneLevel() throws RemoteException {
    	String methodMessage = String.format(Locale.ENGLISH,"Method: getMicrophoneLevel");
        Log.d(THIS_FILE, methodMessage);

		return mService.confGetRxLevel(0);
	}

	public float getSpeakerLevel() throws RemoteException {
		String methodMessage = String.format(Locale.ENGLISH,"Method: getSpeakerLevel");
		Log.d(THIS_FILE, methodMessage);

		return mService.confGetTxLevel(0);
	}
    
    /**
     * Needs the local window id from an ON_MEDIA_STATE event for this call; without it, or without
     * a video record, nothing happens.
     */
    public void switchCameraToFront(int callId, boolean front) throws RemoteException{
    	String methodMessage = String.format(Locale.ENGLISH,"Method: switchCameraToFront call %d to front %b", callId, front);
        Log.d(THIS_FILE, methodMessage);

        CallVideoViews views = videoViews.get(callId);
    	if(views == null) return;
		if (views.localWindowId < 0) return;

		boolean result = mService.switchCameraToFront(views.localWindowId, front);
		Log.d(THIS_FILE, result ? "camera switched" : "switch error");
    }
    
	public String sipUriUsername(String sipCallee) {
        return SipUri.getSipNumberSimpleContact(sipCallee);
    }

	/**
	 * Returns an empty string instead of null when the parsed contact has no domain.
	 */
	public String sipUriDomain(String sipCallee) {
        SipUri.ParsedSipContactInfos ci = SipUri.parseSipContact(sipCallee);
        return ci.domain != null ? ci.domain : "";
    }

    public String sipUriDisplayName(String sipCallee) {
        return SipUri.getDisplayedSimpleContact(sipCallee);
    }
    
    public AbtoPhoneMediaQuality readCallMediaQuality(int callId, boolean isVideo) throws RemoteException {
    	String methodMessage = String.format(Locale.ENGLISH,"Method: readCallMediaQuality call %d video %b", callId, isVideo);
        Log.d(THIS_FILE, methodMessage);

        return mService.readCallMediaQuality(callId, isVideo);
    }
    
    /**
     * Only active calls that isVideoCall accepts are changed; audio-only calls are ignored.
     */
    public void setSendingRtpVideo(int callId, boolean send) throws RemoteException{
    	String methodMessage = String.format(Locale.ENGLISH,"Method: setSendingRtpVideo call %d to %b", callId, send);
        Log.d(THIS_FILE, methodMessage);

        if (mService == null) return;
        if (callId == INVALID_CALL_ID || !isActiveCall(callId) || !isVideoCall(callId)) return;

        mService.setSendingRtpVideo(callId, send);
    }
    
    public void setSendingRtpAudio(int callId, boolean send) throws RemoteException{
    	String methodMessage = String.format(Locale.ENGLISH,"Method: setSendingRtpAudio call %d to %b", callId, send);
        Log.d(THIS_FILE, methodMessage);

        if (mService == null) return;
        if (callId == INVALID_CALL_ID || !isActiveCall(callId)) return;

        mService.setSendingRtpAudio(callId, send);
    }
    
    /**
     * The last requested mute state is kept in isVideoMute, which is shared by all calls.
     */
    public void muteLocalVideo(int callId, boolean mute) throws RemoteException {
    	String methodMessage = String.format(Locale.ENGLISH,"Method: muteLocalVideo call %d to %b", callId, mute);
        Log.d(THIS_FILE, methodMessage);

        if (mService == null) return;
        if (callId == INVALID_CALL_ID || !isActiveCall(callId) || !isVideoCall(callId)) return;

        isVideoMute=mute;
        mService.setVideoMuteOn(callId, mute);
    }
    
    /**
     * Updates the same opt_call_video option that startVideoCall sets; a RemoteException is only
     * printed.
     */
    public void setSendingVideo(int callId,boolean send){
    	String methodMessage = String.format(Locale.ENGLISH,"Method: setSendingVideo call %d to %b", callId, send);
        Log.d(THIS_FILE, methodMessage);

        if (mService == null) return;
		if (!getConfig().isVideoCallEnabled()) return;
        if (callId == INVALID_CALL_ID || !isActiveCall(callId) || !isVideoCall(callId)) return;

		Bundle callOptions = new Bundle();
		callOptions.putBoolean("opt_call_video", send);
        try {
        	if(callId == INVALID_CALL_ID) return;    			
            mService.updateCallOptions(callId, callOptions);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * With video disabled in the config this returns false without asking the service; otherwise
     * it reports whether the matching call's media includes video.
     */
    public boolean isVideoCall(int callId){
    	String methodMessage = String.format(Locale.ENGLISH,"Method: isVideoCall call %d", callId);
        Log.d(THIS_FILE, methodMessage);

        try {
        	if (!mCfg.isVideoCallEnabled()) return false;
    		SipCallSession[] calls = mService.getCalls();
            if(calls == null || calls.length == 0) return false;
            
            for (SipCallSession call : calls) {
                if(call.getCallId() == callId){
                	return call.mediaHasVideo();
    			}
            }
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
    }

	/**
	 * Drops calls the service reports as ended; mService must be bound.
	 */
	public SipCallSession[] getActiveCalls() throws RemoteException {
		SipCallSession[] all = mService.getCalls();
		List<SipCallSession> active = new ArrayList<>();
		for (SipCallSession call : all) {
			if (call.isAfterEnded()) continue;
			active.add(call);
		}
		return active.toArray(new SipCallSession[0]);
	}
	
	public synchronized void refreshVideoView(int callId) {
		String methodMessage = String.format(Locale.ENGLISH,"Method: refreshVideoView call %d", callId);
        Log.d(THIS_FILE, methodMessage);

        if (mService == null) return;
        
        if (!getConfig().isVideoCallEnabled()) return;
    }
	
	public String version(){
        return "20210527";
    }
	
	/**
	 * Marks the ZRTP short authentication string of an active call as verified or revoked.
	 */
	public void setCallSasValidity(int callId, boolean isValid) throws RemoteException {
		String methodMessage = String.format(Locale.ENGLISH,"Method: setCallSasValidity call %d to %b", callId, isValid);
		Log.d(THIS_FILE, methodMessage);

		if (mService == null) return;
		if (callId == INVALID_CALL_ID || !isActiveCall(callId)) return;

		if (isValid) {
			mService.zrtpSASVerified(callId);
		} else {
			mService.zrtpSASRevoke(callId);
		}
	}
	
	/**
	 * Sends a NOTIFY with event type dialog to the given address from the given account.
	 */
	public void sendRequestNotify(long accountId, String body, String to) throws RemoteException{
		String methodMessage = String.format(Locale.ENGLISH,"Method: sendRequestNotify to [%s] with body [%s]", to, body);
		Log.d(THIS_FILE, methodMessage);

		if(mService == null){
        	return;
        }
        
		mService.sendNotify(to, body, accountId, "dialog");
	}
	
	public void joinAllCallsToConf() throws RemoteException{
		String methodMessage = String.format(Locale.ENGLISH,"Method: joinAllCallsToConf");
		Log.d(THIS_FILE, methodMessage);

		if(mService == null){
        	return;
        }	
		mService.joinAllCallsToConf();    	
	}
	
	public boolean setCurrentCall(int callId) throws RemoteException{
		String methodMessage = String.format(Locale.ENGLISH,"Method: setCurrentCall call %d", callId);
		Log.d(THIS_FILE, methodMessage);

		if(mService == null){
			return false;
		}
		return mService.setCurrentCall(callId);
	}

	public SipProfileState getSipProfileState(long accountId) throws RemoteException{
		String methodMessage = String.format(Locale.ENGLISH,"Method: getSipProfileState acc %d", accountId);
		Log.d(THIS_FILE, methodMessage);

		if(mService == null){
			return null;
		}
		return mService.getSipProfileState(accountId);
	}	
	
	/**
	 * Returns an empty Rect when unbound or for INVALID_CALL_ID. The pointer and size describe the
	 * caller's frame buffer and are passed unchanged to the service's static method.
	 */
	public synchronized Rect getRawVideoFrame(int callId, boolean isCapturer, long pointer, int size) {
		String methodMessage = String.format(Locale.ENGLISH,"Method: getRawVideoFrame call %d is capturer %b",
				callId, isCapturer);
		Log.d(THIS_FILE, methodMessage);

		if (mService == null) {
			return new Rect();
		}
		if (callId == INVALID_CALL_ID) {
			return new Rect();
		}

		return ABTOSipService.getRawVideoFrame(callId, isCapturer, pointer, size);
	}

	public synchronized Rect getRawVideoFrameSize(int callId, boolean isCapturer) {
		String methodMessage = String.format(Locale.ENGLISH,"Method: getRawVideoFrameSize call %d is capturer %b",
				callId, isCapturer);
		Log.d(THIS_FILE, methodMessage);

		if (mService == null) {
			return new Rect();
		}
		if (callId == INVALID_CALL_ID) {
			return new Rect();
		}

		return ABTOSipService.getRawVideoFrameSize(callId, isCapturer);
	}

    /**
     * The pointers are kept so ON_INITIALIZE SUCCESS can apply them again. If the stack already
     * exists they take effect now; otherwise only after initialization. Passing 0 for both makes
     * that later step skip the pair.
     */
    public void setMediaProtectionCallback(long _protect_callback, long _unprotect_callback) {
		String methodMessage = String.format(Locale.ENGLISH,"Method: setMediaProtectionCallback to 0x%X and 0x%X", _protect_callback, _unprotect_callback);
		Log.d(THIS_FILE, methodMessage);

    	protect_callback = _protect_callback;
    	unprotect_callback = _unprotect_callback;
    	if (isCreated()) {
    		pjsua.set_media_protection_callback(protect_callback, unprotect_callback);
    	}
    }
    
    /**
     * Stored for the SUCCESS handler and applied now when the stack exists; 0 is skipped by that
     * handler.
     */
    public void setRecordProcessing(long callback) {
		String methodMessage = String.format(Locale.ENGLISH,"Method: setRecordProcessing to 0x%X", callback);
		Log.d(THIS_FILE, methodMessage);

    	record_callback = callback;
    	if (isCreated()) {
    		pjsua.set_media_record_processing(record_callback);
    	}
    }
	
    /**
     * Same pattern as setRecordProcessing, for the playback path.
     */
    public void setPlaybackProcessing(long callback) {
		String methodMessage = String.format(Locale.ENGLISH,"Method: setPlaybackProcessing to 0x%X", callback);
		Log.d(THIS_FILE, methodMessage);

    	playback_callback = callback;
    	if (isCreated()) {
    		pjsua.set_media_playback_processing(playback_callback);
    	}
    }
}
