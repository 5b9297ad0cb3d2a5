/*
 * Manages push-event subscriptions through the PPCS peer-to-peer library. A shared instance
 * initialises the library and registers for a push token. Device ids passed to querySub are
 * handled one at a time on a background thread. For each id, WiPN_Query sends an encrypted request
 * to a query server and keeps the subscribe-server list from the reply, and sub then sends an
 * encrypted subscribe command carrying the push token to one of those servers. Unsubscribing
 * reuses the last stored server list on an AsyncTask.
 */
package hsl.p2pipcam.manager;

import android.content.Context;
import android.os.AsyncTask;

import com.ndt.ppcs_api.NDT_API;
import com.ndt.ppcs_api.st_NDT_NetInfo;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

import hsl.p2pipcam.util.DBLog;
import hsl.p2pipcam.util.WiPN_StringEncDec;

import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

/**
 * PPCS单例管理类:
 * <p/>
 * 1.负责初始化
 * <p/>
 * 2.负责查询和订阅
 * <p/>
 * 3.负责链接的连接和关闭
 */
public class PPCSManager {

    /**
     * Single shared manager, created by the first getInstance call.
     */
    private static PPCSManager instance;

    private QueryThread queryThread;

    /**
     * Creates the manager lazily with the given context. Later calls return that same instance and
     * ignore their context argument.
     */
    public static PPCSManager getInstance(Context context) {
        if (instance == null) {
            instance = new PPCSManager(context);
        }
        return instance;
    }

    private Context context;

    /**
     * Starts the worker thread during construction, so each manager built here owns a running
     * thread that waits for ids from querySub.
     */
    public PPCSManager(Context context) {
        this.context = context;
        queryThread = new QueryThread();
        queryThread.start();
    }

    private String eventCH;
    /**
     * Result of NDT_PPCS_Initialize. init runs network detection only when this value is
     * non-negative.
     */
    private int initRet;
    /**
     * Mode value passed to every NDT_PPCS_SendTo call.
     */
    private int mode = 0;
    private String aes128key = "0123456789ABCDEF";
    private String initString = "YOUR_PPCS_INIT_STRING";

    private int QueryHandle = -1;
    private int SubHandle = -1;
    private int DeviceHandle = -1;
    /**
     * Empty until the push registration callback stores a token. sub does nothing while it is
     * empty.
     */
    private String DeviceToken = "";
    private WiPN_StringEncDec iPNStringEncDec = new WiPN_StringEncDec();

    /**
     * Query server ids. WiPN_Query tries the first and falls back to the second only if that send
     * fails.
     */
    private final String[] QueryDID = {"PPCS-014143-SBKHR", "PPCS-014144-RVDKK"};

    /**
     * Key used for every command encryption and reply decryption.
     */
    private String gEncDecKey = "YOUR_WIPN_ENC_KEY";

    private String PostServerString = "";
    /**
     * After a successful query, this holds the reply text from "Subs=" onward. The subscribe and
     * unsubscribe methods read the server count, server ids and server time from it.
     */
    private String SubscribeServerString = "";

    private String QSResponse = "";
    private String SubServerResponse = "";

    private String[] SubDID = null;
    /**
     * Set to false when a subscribe reply is OK and back to true when an unsubscribe reply is OK.
     */
    private boolean Subscribe = true;
    /**
     * True only when the latest query reply contained "Subs=". It is reset at the start of every
     * query.
     */
    private boolean querySuccess = false;

    private long QueryServerTime;

    /**
     * Local time in milliseconds when the query reply arrived. It is used to move the server time
     * forward.
     */
    private long QueryRecvTime;


    /**
     * Retry counter shared by the query, subscribe and unsubscribe receive loops. Each loop resets
     * it to zero when it ends, so the next exchange starts from zero.
     */
    int count = 0;

    /**
     * Sent as the AG and APP fields of subscribe and unsubscribe commands.
     */
    private String gAG_Name = "XinGe";
    private String gAPP_Name = "NetCam";

    /**
     * Starts push registration first, whose result arrives later through its callback. It then
     * initialises the library with the init string and AES key, and runs network detection with a
     * 3000 argument only if initialisation returned a non-negative value.
     */
    public void init() {
        registerPush();
        int[] Version = new int[1];
        NDT_API.NDT_PPCS_GetAPIVersion(Version);
        initRet = NDT_API.NDT_PPCS_Initialize(initString, 0, null, aes128key);
        if (initRet >= 0) {
            NDT_API.NDT_PPCS_NetworkDetect(new st_NDT_NetInfo(), 3000);
        }
    }

    public void registerPush() {
        // Registration failures are ignored. DeviceToken then stays empty and sub never sends
        // anything.
        XGPushManager.registerPush(context.getApplicationContext(),
                new XGIOperateCallback() {
                    @Override
                    public void onSuccess(Object data, int flag) {
                        System.out.println("注册成功，设备token为：" + data);
                        DBLog.writeLoseMesage("注册成功，设备token为：" + data);
                        // Stored from the callback and read later by sub and unSub.
                        DeviceToken = (String) data;
                    }

                    @Override
                    public void onFail(Object data, int errCode, String msg) {
                    }
                });
    }

    /**
     * Queues the id and returns at once. The query and the subscribe run on the worker thread.
     */
    public void querySub(final String devId) {
        queryThread.query(devId);
    }

    /**
     * Encrypts "DID=<id>&" and sends it to a query server, then waits for one reply with a 30000
     * timeout. It returns the send handle, so a non-negative result means a request went out, not
     * that a reply came back. querySuccess tells the caller whether the reply held the server
     * list.
     */
    public synchronized int WiPN_Query(String devId, String[] QS_DID,
                          String _PostServerString, String _SubscribeServerString) {
        System.out.println("---------------查询-" + " devId ==" + devId);
        QueryHandle = -1;
        querySuccess = false;
        // Zero-filled buffers. The full 256-byte encrypted buffer is sent, whatever the length of
        // the command.
        byte[] Enc = new byte[256];
        byte[] Dec = new byte[256];
        Arrays.fill(Enc, (byte) 0);
        Arrays.fill(Dec, (byte) 0);
        String QueryCommand = "DID=" + devId + "&";

        iPNStringEncDec.iPN_StringEnc(gEncDecKey.getBytes(),
                QueryCommand.getBytes(), Enc, Enc.length);
        iPNStringEncDec.iPN_StringDnc(gEncDecKey.getBytes(), Enc, Dec,
                Dec.length);
        // Each branch runs at most once. After a successful send, continue moves to the receive
        // branch. If both sends fail, the final break exits with QueryHandle still negative.
        while (true) {
            // Query handle
            if (QueryHandle < 0) {
                QueryHandle = NDT_API.NDT_PPCS_SendTo(QS_DID[0], Enc,
                        Enc.length, mode);
                if (QueryHandle < 0) {
                    QueryHandle = NDT_API.NDT_PPCS_SendTo(QS_DID[1], Enc,
                            Enc.length, mode);
                }
                if (QueryHandle >= 0) {
                    continue;
                }
            } else {
                byte[] RecvBuf = new byte[512];
                byte[] dest = new byte[512];

                int[] Size1 = new int[1];
                Arrays.fill(RecvBuf, (byte) 0);
                Size1[0] = RecvBuf.length;
                int ret = NDT_API.NDT_PPCS_RecvFrom(QueryHandle, RecvBuf,
                        Size1, 30000);
                // On a reply, decrypts into dest and keeps everything from "Subs=" onward. A reply
                // without that marker leaves querySuccess false.
                if (ret == 0) {
                    QueryRecvTime = System.currentTimeMillis();

                    iPNStringEncDec.iPN_StringDnc(gEncDecKey.getBytes(),
                            RecvBuf, dest, dest.length);
                    QSResponse = new String(dest);
                    int index = QSResponse.indexOf("Subs=");
                    if (index >= 0) {
                        SubscribeServerString = QSResponse.substring(index);
                        querySuccess = true;
                    }
                    count = 0;
                } else if (ret == -27
                        || ret == -29
                        || ret == -3) {
                    // These three return codes are retried. The third one in a row gives up: the
                    // counts run 1 and 2 with continue, then 3 with break.
                    count++;
                    if (count == 3) {
                        count = 0;
                        break;
                    }
                    continue;
                } else {
                    count = 0;
                }
                break;
            }
            break;
        }
        // Closes the handle on every path, including when it is negative because both sends
        // failed.
        NDT_API.NDT_PPCS_CloseHandle(QueryHandle);
        return QueryHandle;
    }

    /**
     * Subscribes only if the last query succeeded and a push token exists. With id X and token T,
     * the command is "DID=X&CH=0&AG=XinGe&APP=NetCam&INFO=T&".
     */
    public void sub(String did) {
        System.out.println("--------------订阅-----------devId ==" + did);

        int gEventCH = 0;
        if (querySuccess && !DeviceToken.equals("")) {
            String Command = "DID=" + did + "&CH=" + gEventCH
                    + "&AG=" + gAG_Name + "&APP=" + gAPP_Name
                    + "&INFO=" + DeviceToken + "&";
            WiPN_Subscribe(SubscribeServerString, Command);
        }

    }
    /**
     * Builds the same command as sub but runs the unsubscribe on an AsyncTask. It does not check
     * querySuccess. If the stored server string is empty or malformed, the exception thrown during
     * parsing is caught and printed.
     */
    public void unSub(final String did) {
        new AsyncTask<Void,Void,Void> (){

            @Override
            protected Void doInBackground(Void... params) {
                int gEventCH = 0;
                try {
                    String Command = "DID=" + did + "&CH=" + gEventCH
                            + "&AG=" + gAG_Name + "&APP=" + gAPP_Name
                            + "&INFO=" + DeviceToken + "&";
                    WiPN_UnSubscribe(SubscribeServerString, Command);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

        }.execute();

    }


    /**
     * Reads the stored server list, adds an estimated server time to the command, encrypts it and
     * tries servers until one replies. It returns 0 on every path, so the outcome shows only in
     * the logs and the Subscribe flag.
     */
    public synchronized int WiPN_Subscribe(String _SubscribeServerString, String _Command)
    {

        // For "Subs=02,A,B&UTCT=0x5F&": '=' is at 4, SubNum is "02" = 2, and the ids run from
        // index 8 up to the '&' before UTCT, giving [A, B]. SubNum is capped to the number of ids
        // found.
        int index = SubscribeServerString.indexOf("=");
        int SubNum = Integer.valueOf(SubscribeServerString.substring(
                index + 1, index + 3));
        int indexUTCT = SubscribeServerString.indexOf("UTCT");
        SubDID = SubscribeServerString
                .substring(index + 4, indexUTCT - 1).split(",");
        SubNum = Math.min(SubNum, SubDID.length);

        int Lastindex = SubscribeServerString.lastIndexOf("&");
        String UTCT = SubscribeServerString.substring(indexUTCT + 5,
                Lastindex);
        // Drops the "0x" prefix and parses the rest as hex, so "0x5F" becomes 95.
        QueryServerTime = Long.parseLong(UTCT.substring(2), 16);

        byte[] Enc = new byte[512];
        byte[] RecvBuf = new byte[512];
        byte[] dest = new byte[512];
        Arrays.fill(Enc, (byte) 0);
        Arrays.fill(RecvBuf, (byte) 0);
        Arrays.fill(dest, (byte) 0);

        // 计算 订阅服务器世界时
        long curTime = System.currentTimeMillis();
        // Adds the time since the query reply in whole seconds. With 95 and 12000 ms elapsed, 95 +
        // 12 = 107, which is sent as "UTCT=0x6b&".
        String SubCommand = _Command + "UTCT=0x"
                + Long.toHexString(QueryServerTime + (curTime - QueryRecvTime) / 1000) + "&";

        int[] size1 = new int[1];
        size1[0] = RecvBuf.length;



        iPNStringEncDec.iPN_StringEnc(gEncDecKey.getBytes(),
                SubCommand.getBytes(), Enc, Enc.length);

        iPNStringEncDec.iPN_StringDnc(gEncDecKey.getBytes(), Enc, dest,
                dest.length);

        int i = 0;

        // Each pass picks an index from a random start plus i, modulo SubNum. With SubNum 2 and a
        // random value of 7, pass 0 uses (1+0)%2=1 and pass 1 uses (1+1)%2=0.
        for (i = 0; i < SubNum; i++) {
            Random random = new Random();
            random.setSeed(System.currentTimeMillis());
            int r = ((random.nextInt() & Integer.MAX_VALUE) % SubNum + i) % SubNum;
            SubHandle = NDT_API.NDT_PPCS_SendTo(SubDID[r], Enc,
                    Enc.length, mode);

            // A failed send moves on to the next pass.
            if (SubHandle < 0) {
                continue;
            }
            while (true) {
                int ret = NDT_API.NDT_PPCS_RecvFrom(SubHandle, RecvBuf,
                        size1, 5000);
                if (ret == 0) {
                    iPNStringEncDec.iPN_StringDnc(gEncDecKey.getBytes(),
                            RecvBuf, dest, dest.length);
                    SubServerResponse = new String(dest);
                    // The reply status is the text between "RET=" and the first "&". Only "OK"
                    // counts as success.
                    int start = SubServerResponse.indexOf("RET=");
                    int end = SubServerResponse.indexOf("&");
                    String str = SubServerResponse.substring(
                            start + 4, end);

                    if (str.equals("OK")) {
                        System.out.println("订阅成功！");
                        DBLog.writeLoseMesage("订阅成功！");
                        Subscribe = false;
                    } else {
                        System.out.println("订阅失败！");
                        DBLog.writeLoseMesage("订阅失败！");
                    }
                    count = 0;
                    NDT_API.NDT_PPCS_CloseHandle(SubHandle);
                    // Returns on the first reply, whether it is OK or not. No other server is
                    // tried after a refusal.
                    return 0;
                } else if (ret == -27
                        || ret == -29
                        || ret == -3) {
                    count++;
                    if (count == 3) {
                        count = 0;
                        System.out.println("订阅失败！");
                        DBLog.writeLoseMesage("订阅失败！");
                        break;
                    }
                    continue;
                } else {
                    count = 0;
                    System.out.println("订阅失败！");
                    DBLog.writeLoseMesage("订阅失败！");
                    break;
                }
            }
            // Closes this server's handle before the next pass.
            NDT_API.NDT_PPCS_CloseHandle(SubHandle);
        }

        // i reaches SubNum only when no server replied, because any reply returns early.
        if (i == SubNum) {
            System.out.println("订阅失败！");
            DBLog.writeLoseMesage("订阅失败！");
        }

        return 0;
    }

    /**
     * Uses the same parsing, time estimate and server loop as WiPN_Subscribe. An OK reply sets
     * Subscribe back to true. Results go only to standard output.
     */
    public synchronized int WiPN_UnSubscribe(String _SubscribeServerString,
                                String _Command) {
        int index = SubscribeServerString.indexOf("=");
        int SubNum = Integer.valueOf(SubscribeServerString.substring(
                index + 1, index + 3));
        int indexUTCT = SubscribeServerString.indexOf("UTCT");
        SubDID = SubscribeServerString
                .substring(index + 4, indexUTCT - 1).split(",");
        SubNum = Math.min(SubNum, SubDID.length);

        int Lastindex = SubscribeServerString.lastIndexOf("&");
        String UTCT = SubscribeServerString.substring(indexUTCT + 5,
                Lastindex);
        QueryServerTime = Long.parseLong(UTCT.substring(2), 16);

        byte[] Enc = new byte[512];
        byte[] RecvBuf = new byte[512];
        byte[] dest = new byte[512];
        Arrays.fill(Enc, (byte) 0);
        Arrays.fill(RecvBuf, (byte) 0);
        Arrays.fill(dest, (byte) 0);

        long curTime = System.currentTimeMillis();
        // With command C and time 107, the text sent is "C" + "UTCT=0x6b&ACT=UnSubscribe&".
        String UnSubCommand = _Command
                + "UTCT=0x"
                + Long.toHexString(QueryServerTime
                + (curTime - QueryRecvTime) / 1000) + "&"
                + "ACT=UnSubscribe&";

        int[] size1 = new int[1];
        size1[0] = RecvBuf.length;

        iPNStringEncDec.iPN_StringEnc(gEncDecKey.getBytes(),
                UnSubCommand.getBytes(), Enc, Enc.length);

        int i = 0;

        for (i = 0; i < SubNum; i++) {
            Random random = new Random();
            random.setSeed(System.currentTimeMillis());
            int r = ((random.nextInt() & Integer.MAX_VALUE) % SubNum + i) % SubNum;
            SubHandle = NDT_API.NDT_PPCS_SendTo(SubDID[r], Enc,
                    Enc.length, mode);

            if (SubHandle < 0) {
                continue;
            }
            while (true) {
                int ret = NDT_API.NDT_PPCS_RecvFrom(SubHandle, RecvBuf,
                        size1, 5000);
                if (ret == 0) {
                    iPNStringEncDec.iPN_StringDnc(gEncDecKey.getBytes(),
                            RecvBuf, dest, dest.length);
                    SubServerResponse = new String(dest);
                    int start = SubServerResponse.indexOf("RET=");
                    int end = SubServerResponse.indexOf("&");
                    String str = SubServerResponse.substring(
                            start + 4, end);

                    if (str.equals("OK")) {
                        System.out.println("取消订阅成功！");
                        Subscribe = true;
                    } else {
                        System.out.println("取消订阅失败！");
                    }
                    count = 0;
                    NDT_API.NDT_PPCS_CloseHandle(SubHandle);
                    return 0;
                } else if (ret == -27
                        || ret == -29
                        || ret == -3) {
                    count++;
                    if (count == 3) {
                        count = 0;
                        System.out.println("取消订阅失败！");
                        break;
                    }
                    continue;
                } else {
                    count = 0;
                    System.out.println("取消订阅失败！");
                    break;
                }
            }
            NDT_API.NDT_PPCS_CloseHandle(SubHandle);
        }

        if (i == SubNum) {
            System.out.println("取消订阅失败！");
        }
        return 0;
    }


    /**
     * Worker thread that takes device ids in arrival order and runs one query-and-subscribe at a
     * time.
     */
    private class QueryThread extends Thread {

        /**
         * Cleared by stopSendTask and checked under the queue lock before each wait.
         */
        private boolean isRunning = true;

        private Vector<String> queue = new Vector<>();

        @Override
        public void run() {
            while (isRunning) {
                String devId = null;
                synchronized (queue) {
                    // Waits only while the queue is empty. The second isEmpty check covers a
                    // wake-up from stopSendTask with nothing queued.
                    if (queue.isEmpty()) {
                        try {
                            if (!isRunning) {
                                return;
                            }
                            queue.wait();
                        } catch (InterruptedException e) {
                            // An interrupt ends the thread.
                            return;
                        }
                    }

                    if (!queue.isEmpty()) {
                        devId = queue.remove(0);
                    }
                }
                // The query runs outside the lock, so query() does not wait for the network.
                if (devId != null) {
                    int queryHandle = WiPN_Query(devId, QueryDID, PostServerString, SubscribeServerString);

                    // Calls sub only if the query request was sent. sub itself checks whether the
                    // reply held the server list.
                    if (queryHandle >= 0) {
                        sub(devId);
                    }
                }
            }
        }

        /**
         * Clears the flag under the lock and wakes the thread. A query already running finishes
         * first, and any ids still queued are left unprocessed.
         */
        public void stopSendTask() {
            synchronized (queue) {
                isRunning = false;
                queue.notify();
            }
        }

        /**
         * Adds the id and wakes the worker if it is waiting.
         */
        public void query(String did) {
            synchronized (queue) {
                queue.add(did);
                queue.notify();
            }
        }
    }
}
