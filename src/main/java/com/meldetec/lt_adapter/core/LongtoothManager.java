/*
 * Keeps one process-wide LongTooth connection and runs remote service calls over it.
 * sharedInstance(Context) must run first, since the constructor reads preferences from that
 * context; connectWithId then stores the peer id and starts the library in a background task. The
 * library reports back through handleEvent: STARTED and ACTIVATED set the flags that decide
 * whether callService runs a call at once, queues it in serviceCalls or fails it, and both events
 * drain that queue. Each call is posted on mHandler, sends its message as arguments or as a
 * stream, and reads the reply in a response handler that passes the text to the caller's callback.
 */
package com.meldetec.lt_adapter.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import xpod.longtooth.LongTooth;
import xpod.longtooth.LongToothAttachment;
import xpod.longtooth.LongToothEvent;
import xpod.longtooth.LongToothEventHandler;
import xpod.longtooth.LongToothServiceRequestHandler;
import xpod.longtooth.LongToothServiceResponseHandler;
import xpod.longtooth.LongToothTunnel;

public class LongtoothManager implements LongToothEventHandler {
    static final String TAG = "LongtoothManager";
    private static LongtoothManager instance = null;
    /**
     * Set only by sharedInstance(Context); the constructor and ConnectionAsyncTask read it, so it
     * must be set before the first instance is built.
     */
    private static Context appContext        = null;

    /**
     * Preference key for the peer id given to connectWithId; read back as otherId's starting
     * value.
     */
    private static final String LAST_LTID = "last_ltid";
    /**
     * Preference key for this device's own id, written on activation; if it is absent at start,
     * the run counts as a first registration.
     */
    private static final String MY_LTID   = "my_ltid";

    private SharedPreferences storage;
    /**
     * Set by the STARTED event; until then callService queues calls and connectWithId starts the
     * library.
     */
    private boolean isStarted = false;
    /**
     * True after the ACTIVATED event or after callService's 8-second fallback timer; cleared by
     * reset().
     */
    private boolean isActivated = false;
    /**
     * Once true, a later loss of isActivated (after reset) makes callService queue calls and
     * restart the connection instead of running them.
     */
    private boolean isEverActivated = false;
    private boolean isUsable    = false;
    /**
     * Set on STARTED when no own id is stored; while it holds and activation hasn't happened,
     * callService fails calls at once and connectWithId reports waiting.
     */
    private boolean isFirstRegister = false;

    /**
     * Peer id that every request is addressed to; updated by connectWithId.
     */
    public String otherId = "";
    /**
     * Saved only when connectWithId starts the library, then called from handleEvent on STARTED
     * (own id already stored) or on ACTIVATED (first registration).
     */
    LongtoothConnectedCallback connectionCallback;

    /**
     * FIFO of call runnables waiting for the connection; drained by longtoothCallDequeue.
     */
    List<Runnable> serviceCalls = Collections.synchronizedList(new ArrayList<>());

    /**
     * Created with the no-arg constructor, so it posts to the looper of the thread that builds the
     * instance; every service call and NotifyChanges reply runs there.
     */
    Handler mHandler = new Handler();

    protected LongtoothManager()
    {
        // Needs appContext already set; sharedInstance() returns null rather than reach this
        // without one.
        storage = appContext.getSharedPreferences("longtooth_manager", Context.MODE_PRIVATE);
        // Restores the last peer id so callService can address it before connectWithId is called
        // again.
        otherId = storage.getString(LAST_LTID, "1.1.1.1.2");
        System.getProperties().setProperty("log4j.configurationFile", "config/log.xml");
        System.setProperty("longtooth.thread.pool", "100");
        // The register service's address, when the longtooth.register.* properties set one.
        LongTooth.setRegisterHost(System.getProperty("longtooth.register.host"), Integer.getInteger("longtooth.register.port", 0));
    }

    /**
     * Logs and returns null when no context has been given yet; otherwise creates or returns the
     * shared instance.
     */
    public static LongtoothManager sharedInstance()
    {
        if (appContext == null) {
            Log.e(TAG, "App context must be set before using this class");
            return null;
        }

        if (instance == null) {
            instance = new LongtoothManager();
        }

        return instance;
    }

    /**
     * Replaces the stored context on every call, but an instance that already exists keeps the
     * preferences it opened from the first context.
     */
    public static LongtoothManager sharedInstance(Context context)
    {        
    	appContext = context;
        if (instance == null) {
            instance = new LongtoothManager();
        }

        return instance;
    }

    /**
     * Clears isActivated; if isEverActivated is set, the next callService queues its call and
     * restarts the connection.
     */
    public void reset()
    {
        isActivated = false;
        LongTooth.reset();
    }

    /**
     * Persists the peer id, then either starts the library (the callback is deferred to
     * handleEvent), reports connected, or reports that first registration is pending. A null or
     * empty id is logged and ignored without any callback.
     */
    public void connectWithId(String longtoothId, LongtoothConnectedCallback callback)
    {
        if (longtoothId == null || longtoothId.length() == 0) {
            Log.e(TAG, "[error] connectWithId: empty longtooth id");
            return;
        }

        otherId = longtoothId;
        SharedPreferences.Editor editor = storage.edit();
        editor.putString(LAST_LTID, longtoothId);
        editor.commit();

        // When already started the callback is answered here; it is not stored, so no later event
        // calls it.
        if (!isStarted) {
            connectionCallback = callback;
            new ConnectionAsyncTask().execute();
        } else if (!isFirstRegister || isActivated) {
        	callback.longtoothConnected();
        } else {
        	callback.longtoothFirstRegisterWaiting();
        }
    }

    /**
     * Wraps the request in a runnable, then runs it now, queues it until the connection is up, or
     * fails it, depending on the connection flags. The callback also travels as the request
     * attachment, so error events in handleEvent reach it too.
     */
    public void callService(String serviceName, String message, final LongtoothServiceResponseCallback callback)
    {
        Runnable callRunnable = new Runnable() {
            @Override
            public void run() {
                LongToothServiceResponseHandler serviceResponseHandler = new LongToothServiceResponseHandler() {
                    @Override
                    public void handleServiceResponse(LongToothTunnel ltt, String ltid_str, String service_str, int data_type, byte[] args, LongToothAttachment attachment) {
                        isUsable = true;
                        Log.i(TAG, "Service response: " + serviceName);
                        int c = 0, zero_count = 0;
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[16000];

                        // Reads until receive returns a negative count; reads of 0 bytes keep the
                        // loop going, and each chunk of up to 16000 bytes is appended in order.
                        while(c > -1) {
                            c = ltt.receive(buf, 0, buf.length);
                            Log.i(TAG, "Service response receive: " + c + " bytes");

                            if (c > 0) {
                                out.write(buf, 0, c);
                            }else if (c == 0) {
                                zero_count++;
                            }
                        }

                        String line = "";
                        StringBuilder msg = new StringBuilder();
                        try {
                            // Decoded with the platform default charset; readLine drops line
                            // breaks, so a reply with the two lines a and b becomes ab.
                            BufferedReader r = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(out.toByteArray())));
                            // line starts as the empty string, so the first append adds nothing
                            // and the loop stops once readLine returns null.
                            while (line != null) {
                                msg.append(line);
                                line = r.readLine();
                            }
                        } catch (Exception e2) {
                        }
                        // A reply with no text, or one whose decoding threw, is reported as the
                        // error message.
                        if (msg.length() == 0) {
                            callback.longtoothServiceResponseFinished(Constant.LONGTOOTH_ERROR_MSG);
                        } else {
                            callback.longtoothServiceResponseFinished(msg.toString());
                        }
                    }
                };

                try {
                    // The 1024 threshold counts characters, not encoded bytes.
                    if (message.length() <= 1024) {
                        // small message: sent in one shot; no tunnel means it was not sent
                        if (LongTooth.request(otherId,
                                serviceName,
                                LongToothTunnel.LT_ARGUMENTS,
                                message.getBytes(),
                                0,
                                message.getBytes().length,
                                callback,
                                serviceResponseHandler) == null) {
                            callback.longtoothServiceResponseFinished(Constant.LONGTOOTH_ERROR_MSG);
                        }
                    } else {
                        // large message: streamed through the tunnel
                        LongToothTunnel ltt = LongTooth.request(otherId, serviceName,
                                LongToothTunnel.LT_STREAM,
                                null,
                                0,
                                0,
                                callback,
                                serviceResponseHandler);

                        // Sends may accept only part of the buffer: 3000 bytes may go out as 1000
                        // then 2000, after which sum reaches 3000 and the loop ends; a negative
                        // return also ends it.
                        byte[] buf = message.getBytes();
                        int l = buf.length, sum = 0, zero_count = 0, c = 0;

                        while(sum < l && c > -1) {
                            c = ltt.send(buf, sum, l - sum);
                            if (c > 0) {
                                sum += c;
                            } else if (c == 0) {
                                zero_count++;
                            }
                        }

                        // Issued once the data loop ends; the reply then arrives in
                        // serviceResponseHandler.
                        ltt.send(null, 0, -1);
                    }
                } catch (Exception e) {
                    // not sent (a malformed id, or no tunnel for a large message)
                    callback.longtoothServiceResponseFinished(Constant.LONGTOOTH_ERROR_MSG);
                }
            }
        };

        // Queues when not started, or when activation was lost after once succeeding. Only the
        // call that finds the queue empty starts a connection task; each queued call also
        // schedules an 8-second timer that marks the manager activated and drains the queue, so
        // calls run even if no ACTIVATED event arrives.
        if (!isStarted || (isEverActivated && !isActivated)) {
            if (serviceCalls.size() == 0) {
            	new ConnectionAsyncTask().execute();
            }
            serviceCalls.add(callRunnable);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isActivated = true;
                    longtoothCallDequeue();
                }
            }, 8000);
        } else if (!isActivated && isFirstRegister) {
        	// Waiting for first registration: the call is not queued but reported as an error, and
        	// a null callback means nothing is reported.
        	if (callback != null) {
        		callback.longtoothServiceResponseFinished(Constant.LONGTOOTH_ERROR_MSG);
        	}
        } else {
            // Connected: the call runs on the handler's thread.
            mHandler.post(callRunnable);
        }
    }

    /**
     * Posts one drain step that re-posts every queued runnable in FIFO order, each as its own
     * handler message; with an empty queue it does nothing.
     */
    public void longtoothCallDequeue() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                while (serviceCalls.size() > 0) {
                    mHandler.post(serviceCalls.remove(0));
                }
            }
        });
    }

    /**
     * Only STARTED, ACTIVATED and the three error codes are acted on; any other event is only
     * logged.
     */
    @Override
    public void handleEvent(int code, String ltid_str, String srv_str, byte[] msg, LongToothAttachment attachment)
    {
        Log.i(TAG, "Longtooth event code: " + Integer.toHexString(code));
        switch(code)
        {
            case LongToothEvent.EVENT_LONGTOOTH_STARTED:
                // register the 'NotifyChanges' service.
                isStarted = true;
                LongTooth.addService("NotifyChanges", new ServiceNotifyChanges());
                // get my stored longtooth ID.
                String myLtid = storage.getString(MY_LTID, "");
                // A stored own id means this device registered before, so the connection counts as
                // ready now and queued calls are drained; without one, readiness waits for
                // ACTIVATED.
                if (myLtid.length() == 0) {
                    isFirstRegister = true;
                    Log.e(TAG, "first register");
                } else {
                    Log.e(TAG, "LongtoothID: [started]" + myLtid);
                    
                    if (connectionCallback != null) {
                        connectionCallback.longtoothConnected();
                    }

                    longtoothCallDequeue();
                }
                break;

            // Storing the id here means the next STARTED is not a first registration. The
            // connected callback fires here only on first registration, since otherwise STARTED
            // already fired it.
            case LongToothEvent.EVENT_LONGTOOTH_ACTIVATED:
                isActivated = true;
                isEverActivated = true;
                // get my longtooth ID.
                String ltid = LongTooth.getId();
                Log.e(TAG, "LongtoothID: [activited]" + ltid);
                // save ltid to preference.
                SharedPreferences.Editor editor = storage.edit();
                editor.putString(MY_LTID, ltid);
                editor.commit();

                if (isFirstRegister && connectionCallback != null) {
                    connectionCallback.longtoothConnected();
                }

                longtoothCallDequeue();
                break;

            // The attachment is the callback that callService passed to LongTooth.request, so the
            // pending call finishes with the error message; events without an attachment are only
            // logged.
            case LongToothEvent.EVENT_LONGTOOTH_UNREACHABLE: // request errors
            case LongToothEvent.EVENT_LONGTOOTH_OFFLINE:
            case LongToothEvent.EVENT_SERVICE_NOT_EXIST:
                Log.e(TAG, "Longtooth is alive but some errors (" + Integer.toHexString(code) + ") occur");
                if (attachment != null) {
                    ((LongtoothServiceResponseCallback)attachment).longtoothServiceResponseFinished(Constant.LONGTOOTH_ERROR_MSG);
                }
        }
    }

    /**
     * Handles incoming NotifyChanges requests on mHandler's thread: the UTF-8 payload goes to
     * DeviceManager and the peer gets a 3-byte 200 reply. A null payload gets neither.
     */
    private class ServiceNotifyChanges implements LongToothServiceRequestHandler {
        @Override
        public void handleServiceRequest(LongToothTunnel ltt, String ltid_str, String service_str, int data_type, byte[] arg) {
            mHandler.post(new Runnable() {
                public void run() {
                    if (arg != null) {
                        String msg = null;
                        try {
                            // A failed decode leaves msg null, which skips the forward but still
                            // sends the reply.
                            msg = new String(arg, "utf8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        if (!TextUtils.isEmpty(msg)) {
                            DeviceManager.sharedInstance().notifyFromGateway(msg);
                        }

                        try {
                            LongTooth.respond(ltt, 0, "200".getBytes("utf8"), 0, 3, null);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Starts the library off the main thread with this manager as its event handler; start
     * failures are only printed, leaving isStarted false.
     */
    private class ConnectionAsyncTask extends AsyncTask<Runnable, Void, String> {
        protected void onPreExecute() {

        }

        protected String doInBackground(Runnable... params) {
            // Without a context nothing is started, so no event will arrive.
            if (appContext != null) {
		        try {
		        	LongTooth.start(appContext,
		        			888,
                            6,
		        			"YOUR_LONGTOOTH_APP_KEY",
		        			LongtoothManager.this);
		        } catch (Exception e) {
                    e.printStackTrace();
		        }
            }
            return "Executed";
        }

        protected void onPostExecute(String result) {

        }

        protected void onProgressUpdate(Void... values) {

        }
    }

    /**
     * Answers connectWithId: either connected, or waiting for first registration to finish.
     */
    public interface LongtoothConnectedCallback
    {
        public void longtoothConnected();
        public void longtoothFirstRegisterWaiting();
    }

    /**
     * Implements LongToothAttachment so the same object goes out with a request and comes back in
     * error events; handleAttachment returns null.
     */
    public abstract static class LongtoothServiceResponseCallback implements LongToothAttachment
    {
        public abstract void longtoothServiceResponseFinished(String xmlString);

        @Override
        public Object handleAttachment(Object... objects) {
            return null;
        }
    }
}
