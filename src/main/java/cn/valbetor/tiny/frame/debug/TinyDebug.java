/*
 * Links the app to an IDE for live debugging. broadcast starts UdpBroadcastThread, which
 * broadcasts a startTiny command on UDP port 9000, gathers replies until 2 s pass without one, and
 * offers the found IDEs, manual url entry or a code scan; each choice hands a url, ip and port map
 * to starttml. starttml loads the url into the TinyFrame, then on the static pool opens a TCP
 * socket and starts loops that send keep-alives, forward Tiny.debugLogs and pass received text to
 * reload, which unpacks resource zips and reloads the top frame or runs scripts. The loops share
 * the socket and the volatile running flag, which stop clears.
 */
package cn.valbetor.tiny.frame.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import cn.valbetor.plus.activity.CaptureActivity;
import cn.valbetor.tiny.LocalStorage;
import cn.valbetor.tiny.ResultListener;
import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.encryption.Base64;
import cn.valbetor.tiny.frame.TinyFrame;
import cn.valbetor.tiny.frame.TinyFrameContext;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.util.PermissionUtil;
import cn.valbetor.tiny.util.ResUtils;
import cn.valbetor.tiny.util.TinyLanguageManger;
import cn.valbetor.tiny.util.ToastUtil;
import cn.valbetor.tinyframe.R;

import com.yanzhenjie.permission.Action;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * tiny调试工具类
 * 调试工具
 */
public class TinyDebug {

    private static final String LOG_TAG = "TinyDebug";

    /**
     * Must be an Activity: reload, the discovery result dialog and the scan option cast it to
     * Activity for runOnUiThread and startActivityForResult.
     */
    private final Context mContext;
    /**
     * Receives the IDE page url through load and the scan outcome through setResultListener.
     */
    private final TinyFrame tinyFrame;

    /**
     * Static, so shared by every TinyDebug as the work queue of the pool below; the connector in
     * starttml looks here before resubmitting a watchdog.
     */
    private static final LinkedBlockingQueue<Runnable> mLinkedBlockingQueue = new LinkedBlockingQueue<Runnable>();

    /**
     * Runs the connector and the three long-lived watchdog loops. Because the queue is unbounded,
     * ThreadPoolExecutor never grows past the five core threads, so at most five of these tasks
     * run at once and any others wait in the queue.
     */
    private static final ThreadPoolExecutor mThreadPoolExecutor = new ThreadPoolExecutor(5, 10, 10,
            TimeUnit.SECONDS, mLinkedBlockingQueue);
    /**
     * Only stores references and sets the global IDE flag; no socket is opened until broadcast and
     * a later choice lead to starttml.
     */
    public TinyDebug(Context context, TinyFrame tinyFrame) {
        this.mContext = context;
        this.tinyFrame = tinyFrame;
        // Process-wide static flag set as a side effect of construction; stop leaves it set.
        TinyConfig.DEBUG_WITH_IDE = true;
    }

    /**
     * Created in broadcast and held by UdpBroadcastThread for the whole send-and-receive exchange;
     * null when no WifiManager service is returned.
     */
    private WifiManager.MulticastLock lock;
    //广播地址
    private static final String destAddressStr = "255.255.255.255";
    //广播端口
    private static final int DEFAULT_PORT = 9000;
    //最大的数据包的长度
    private static final int MAX_DATA_PACKET_LENGTH = 1024;
    //数据包的接收缓冲
    private final byte buffer[] = new byte[MAX_DATA_PACKET_LENGTH];
    //超时间隔
    private static final int UDP_WAIT = 2000;
    //进度
    private ProgressDialog progressDialog;


    /**
     * TCP connection to the IDE. It is replaced by the starttml connector and by startServerSocket
     * on pool threads and read by sendObject and ReceiveWatchDog, so it may be null, closed or
     * unconnected while they run.
     */
    private Socket socket;
    /**
     * IDE endpoint stored by the starttml connector so startServerSocket can reconnect; port 0 and
     * an empty ip until that connector first runs.
     */
    private int socket_port = 0;
    private String socket_ip = "";
    /**
     * Loop condition of all three watchdogs; volatile so the false written by stop is seen by the
     * pool threads. Set true by the connector after its connect attempt and by startServerSocket
     * after a successful reconnect.
     */
    private volatile boolean running = false;


    /**
     * Asks the IDE to open its socket server by broadcasting a startSocket command to UDP port
     * 9000, closes the old socket, waits 2 s, then makes up to five TCP connects to the stored ip
     * and port, each with a 5 s timeout and a 1 s pause after a failure. The first success sets
     * running and returns; if all five fail, socket holds the last unconnected Socket and running
     * is unchanged. Called from the connector and from KeepAliveWatchDog when a send fails.
     */
    private void startServerSocket() {
        TinyLog.i(LOG_TAG, "要求启动server socket");

        try {
            DatagramSocket datagramSocket = new DatagramSocket();
            // The command field tells the IDE what to do: startSocket here, as opposed to
            // startTiny used for discovery.
            byte[] data = "{\"command\":\"startSocket\"}".getBytes("UTF-8");
            DatagramPacket dataPacket = new DatagramPacket(data, data.length,
                    InetAddress.getByName(destAddressStr), DEFAULT_PORT);
            datagramSocket.send(dataPacket);
            datagramSocket.close();

            // The old connection is closed before reconnecting; a close failure is ignored because
            // the field is replaced right after.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }
            // Gives the IDE time to begin listening before the first connect attempt.
            Thread.sleep(2000);
            for (int i = 0; i < 5; i++) {
                try {
                    TinyLog.i(LOG_TAG, "连接socket服务器");
                    socket = new Socket();
                    // Uses the endpoint stored by starttml; with the initial 0 and empty values
                    // the connect throws and the next attempt follows after 1 s.
                    socket.connect(new InetSocketAddress(socket_ip, socket_port), 5000);
                    running = true;
                    return;
                } catch (Exception e) {
                    Thread.sleep(1000);
                }
            }

        } catch (Exception e) {
            // A failed broadcast or an interrupt during a sleep ends here; the extra 2 s pause
            // slows a looping caller such as KeepAliveWatchDog before its next try.
            e.printStackTrace();
            try {
                Thread.sleep(2000);
            } catch (Exception e1) {
                e1.printStackTrace();
                TinyLog.log(e1, 1);
            }
        }
    }

    String homeURL = "file:///tabBar.xml";

    /**
     * Starts a session from a map with url, ip and port entries, built from a UDP reply, a typed
     * url or a scanned code. It loads the url into the frame at once, then submits a connector
     * that opens the TCP socket and starts the watchdogs. Null params do nothing.
     */
    private void starttml(final HashMap<String, String> params) {

        if (params!=null) {

            if (TinyConfig.multiLanguage) {
                String[] IDE_URL=null;

                if(params.get("url")!=null){
                    IDE_URL = params.get("url").split("\\/");
                }

                if(IDE_URL!=null&&IDE_URL.length>2){
                    TinyLanguageManger.getInstance().setIDELangUrls(IDE_URL[2]);
                }
                TinyLanguageManger.getInstance().readLanguageWithIde(new TinyLanguageManger.InitLanguageListener() {
                    @Override
                    public void readEndCallBack() {
                        try {
                            // A malformed url is only printed; the connector below is still
                            // submitted.
                            tinyFrame.load(new URL(params.get("url")));
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }else {
                try {
                    tinyFrame.load(new URL(params.get("url")));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }

            // Runs on the pool so the 3 s wait and the 5 s connect timeout never block the caller,
            // which for dialog clicks is the UI thread.
            final Runnable connector = new Runnable() {

                @Override
                public void run() {
                    try {
                        // 3 s pause after the page load has been started, before the TCP connect.
                        Thread.sleep(3000);
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                        e1.printStackTrace();
                        TinyLog.log(e1, 1);
                    }
                    socket = new Socket();
                    socket_ip = params.get("ip");
                    // A missing or non-numeric port makes parseInt throw here, outside the try,
                    // which ends the connector before any watchdog is submitted.
                    socket_port = Integer.parseInt(params.get("port"));
                    try {
                        socket.connect(new InetSocketAddress(params.get("ip"), Integer.parseInt(params.get("port"))), 5000);

                    } catch (Exception e) {
                        // After a failed direct connect the socket is dropped and
                        // startServerSocket asks the IDE to open its server, then retries with the
                        // ip and port just stored.
                        socket = null;
                        startServerSocket();
                        e.printStackTrace();
                    }
                    // Set after either branch, so the watchdogs start even when only a reconnect
                    // was attempted; sendObject writes nothing while the socket is null or
                    // unconnected, and ReceiveWatchDog retries each second after its exception.
                    running = true;
                    //检测连接线程是否开启，若没开启 ，就开启
                    if (!mLinkedBlockingQueue.contains(KeepAliveWatchDog)) {
                        // Each watchdog is one Runnable instance per TinyDebug; contains sees only
                        // tasks still waiting in the queue, not ones already running on a worker.
                        mThreadPoolExecutor.submit(KeepAliveWatchDog);
                    }
                    if (!mLinkedBlockingQueue.contains(DebugLogWatchDog)) {
                        mThreadPoolExecutor.submit(DebugLogWatchDog);
                    }

                    if (!mLinkedBlockingQueue.contains(ReceiveWatchDog)) {
                        mThreadPoolExecutor.submit(ReceiveWatchDog);
                    }
                }
            };
            // Returns at once; connection and watchdogs start on the pool.
            mThreadPoolExecutor.submit(connector);

        }
    }

    /**
     * 发送广播，寻找IDE
     */
    public void broadcast() {

        // Needs the UI thread and an Activity context to show; UdpBroadcastThread dismisses it
        // once discovery ends.
        progressDialog = ProgressDialog.show(mContext, "请稍后", "正在连接IDE...");

        WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        if (manager != null) {
            // The multicast lock lets broadcast replies reach the app while the discovery thread
            // holds it; lock stays null when there is no Wi-Fi service.
            lock = manager.createMulticastLock("test wifi");
        } else {
            lock = null;
        }
        // startTiny is the discovery command; a reply must carry port and url and may carry name.
        final String message = "{\"command\":\"startTiny\"}";
        UdpBroadcastThread udpbst = new UdpBroadcastThread(message);
        // Discovery runs on its own thread because it blocks for at least one 2 s receive timeout.
        udpbst.start();

    }


    /**
     * Idle poll interval in ms for KeepAliveWatchDog and ReceiveWatchDog.
     */
    final long checkDelay = 10;
    /**
     * Sends entries of the shared Tiny.debugLogs list in order, one per pass, sleeping 1 s
     * whenever it is empty. An entry is removed only after sendObject returns, so one whose send
     * throws stays at index 0 and is tried again on the next pass with no pause.
     */
    final Runnable DebugLogWatchDog = new Runnable() {

        @Override
        public void run() {

            while (running) {
                if (Tiny.debugLogs.isEmpty()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        e.printStackTrace();
                        TinyLog.log(e, 1);
                    }
                } else {
                    try {
                        String log = Tiny.debugLogs.get(0);
                        sendObject(log);
                        Tiny.debugLogs.remove(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * A keep-alive goes out once more than 2000 ms have passed since lastSendTime; that field
     * starts at 0, so the first check sends at once.
     */
    final long keepAliveDelay = 2000;
    /**
     * Checks every 10 ms and sends a KeepAlivePacket, as its toString text, about every 2 s while
     * running. An IOException is treated as a lost connection and triggers startServerSocket,
     * which can block for seconds; lastSendTime is set after either outcome, so the next send is 2
     * s later.
     */
    final Runnable KeepAliveWatchDog = new Runnable() {

        @Override
        public void run() {

            while (running) {
                if (System.currentTimeMillis() - lastSendTime > keepAliveDelay) {
                    try {
                        sendObject(new KeepAlivePacket());
                    } catch (IOException e) {
                        e.printStackTrace();
                        TinyLog.i(LOG_TAG, "要求启动socketserver");
                        startServerSocket();
                    }
                    lastSendTime = System.currentTimeMillis();
                } else {
                    try {
                        Thread.sleep(checkDelay);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        e.printStackTrace();
                        TinyLog.log(e, 1);
                    }
                }
            }
        }
    };

    /**
     * Written and read only by KeepAliveWatchDog.
     */
    private long lastSendTime;

    /**
     * 接受到的ide上传的数据,并重新刷新界面中的资源
     *
     * @param receive
     */
    public void reload(final String receive) {

        // Handles one chunk from the IDE on the ReceiveWatchDog thread. A resource command of type
        // zip downloads url into the internal DOM dir, unpacks it there and reloads the top frame
        // on the UI thread; any other type only reloads. A po command runs content as script and
        // sends back the result. Other commands and any parse error are only printed.
        try {
            TinyLog.d(LOG_TAG, "receive.trim():" + receive.trim());
            // The chunk is parsed as one JSON object; text that does not parse as one, or lacks
            // command, throws to the outer catch and is dropped.
            JSONObject jsonObj = new JSONObject(receive);
            final String command = jsonObj.getString("command");
            TinyLog.i(LOG_TAG, "command:" + command);

            if ("resource".equals(command)) {

                String type = jsonObj.getString("type");
                final String url = jsonObj.getString("url");
                // The '/' prefix means lastIndexOf always finds a slash, e.g. path "a/res.zip"
                // becomes "/a/res.zip" and the saved file name "/res.zip".
                String name = "/" + jsonObj.getString("path");
                TinyLog.i(LOG_TAG, "type1:" + type + ", url:" + url + ", path:" + name);
                if ("zip".equals(type)) {
                    URL msgUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) msgUrl.openConnection();
                    InputStream ines = null;
                    File file = null;
                    FileOutputStream fos = null;
                    String fileDir = ResUtils.getInternalDomDir(mContext).getPath();
                    File fdir = new File(fileDir);
                    ZipInputStream zin = null;
                    BufferedInputStream bin = null;
                    if (!fdir.exists()) {
                        // Creates the DOM dir on first use so both the zip and its entries can be
                        // written there.
                        fdir.mkdirs();
                        jsonObj.getString("url");
                    }
                    try {
                        try {
                            ines = conn.getInputStream();
                            byte[] buf = new byte[1024];
                            int len = 0;
                            String fileName = name.substring(name.lastIndexOf("/"));
                            file = new File(fileDir, fileName);
                            /*
                             *判断该问件是否存在，否则创建该问件
                             */
                            if (!file.exists()) {
                                file.createNewFile();
                            }
                            fos = new FileOutputStream(file);
                            while ((len = ines.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                            }
                            fos.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                            TinyLog.log(e, 1);
                        } finally {
                            if (fos != null) {
                                fos.close();
                            }
                            if (ines != null) {
                                ines.close();
                            }
                        }
                        try {
                            bin = new BufferedInputStream(new FileInputStream(file));
                            zin = new ZipInputStream(bin);
                            ZipEntry entry = null;

                            // Canonical base path compared against every entry by isWithinDir.
                            String baseDir = fdir.getCanonicalPath();
                            while ((entry = zin.getNextEntry()) != null) {
                                // Entry names resolve against the DOM dir; an entry such as "../x"
                                // gives a canonical path outside baseDir and is skipped.
                                String outPath = new File(fileDir, entry.getName()).getPath();
                                if (!isWithinDir(baseDir, outPath)) {
                                    TinyLog.e(LOG_TAG, "skip entry:" + entry.getName());
                                    continue;
                                }
                                // Creates missing parent directories, taken as everything before
                                // the last '/', for entries whose folders were not made earlier.
                                File file1 = new File(outPath.substring(0, outPath.lastIndexOf('/')));

                                if (!file1.exists()) {
                                    file1.mkdirs();
                                }

                                File file2 = new File(outPath);
                                // A path that already exists as a directory on disk is not
                                // written; otherwise the current entry is copied one byte at a
                                // time until zin.read returns -1 at that entry's end.
                                if (!file2.isDirectory()) {
                                    TinyLog.i(LOG_TAG, "outPath:" + outPath);
                                    BufferedOutputStream out = null;
                                    try {
                                        out = new BufferedOutputStream(new FileOutputStream(outPath));
                                        int b;
                                        while ((b = zin.read()) != -1) {
                                            out.write(b);
                                        }
                                        out.flush();
                                    } catch (Exception e) {
                                        // An error on one entry is printed and the loop moves on
                                        // to the next.
                                        e.printStackTrace();
                                    } finally {
                                        if (out != null) {
                                            out.close();
                                        }
                                    }
                                }

                            }
                        } catch (Exception e) {
                            // An error while unpacking abandons the remaining entries but still
                            // falls through to the frame reload.
                            e.printStackTrace();
                        } finally {
                            if (zin != null) {
                                zin.close();
                            }
                            if (bin != null) {
                                bin.close();
                            }
                        }
                    } catch (Exception e) {
                        // Only failures that escape the inner blocks, such as close errors, land
                        // here and skip the reload.
                        e.printStackTrace();
                        return;
                    }
                }

                ((Activity) mContext).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // When Tiny.frameThreadLocal is not empty, its peeked element is reloaded
                        // as the current frame context so it picks up the new files; a null
                        // element is skipped.
                        if (!Tiny.frameThreadLocal.isEmpty()) {
                            TinyFrameContext frameContext = (TinyFrameContext) Tiny.frameThreadLocal.peek();
                            if (frameContext != null) {
                                frameContext.reload();
                            }
                        }
                    }
                });
            } else if ("po".equals(command)) {
                // po carries script text, run on the UI thread against the top frame.
                final String content = jsonObj.getString("content");
                ((Activity) mContext).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Object result = TinyFrame.executeScriptToTop(content);
                        try {
                            // The result's text goes between quotes as is, e.g. a result of 3
                            // sends {"command":"debug","msg":"3","base64":"false"}.
                            sendObject("{\"command\":\"debug\",\"msg\":\"" + result + "\",\"base64\":\"false\"}");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves outPath to its canonical form, which removes '..' and follows links, and accepts it
     * when the text starts with baseDir; baseDir must already be canonical. An IOException from
     * canonicalisation ends the unzip loop.
     */
    private static boolean isWithinDir(String baseDir, String outPath) throws IOException {
        return new File(outPath).getCanonicalPath().startsWith(baseDir);
    }

    /**
     * 向IDE发送数据，异常以Base64编码的堆栈信息发送
     *
     * @param o
     * @throws IOException
     */
    public void sendObject(Object o) throws IOException {
        // Does nothing unless the socket exists, is open and has connected, so calls before a
        // connection or after a failed reconnect return without error. An Exception is sent as a
        // debug message holding its UTF-8 stack trace Base64 encoded, priority 3; anything else is
        // sent as its toString text with no separator between messages. Called from
        // DebugLogWatchDog, KeepAliveWatchDog and the po handler.
        if (socket != null && !socket.isClosed() && socket.isConnected()) {
            OutputStream out = socket.getOutputStream();
            String data;
            if (o instanceof Exception) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ((Exception) o).printStackTrace(pw);
                pw.flush();
                sw.flush();
                // Encoding keeps the trace's line breaks and quotes out of the JSON string; base64
                // true marks this for the receiver.
                data = "{\"command\":\"debug\", \"msg\":\"" + Base64
                        .encode(sw.toString().getBytes("utf-8")) + "\", \"priority\":\"3\", \"base64\":\"true\"}";
                out.write(data.getBytes("utf-8"));
                TinyLog.i(LOG_TAG, "发送：\t" + data);
            } else {
                data = o.toString();
                out.write(data.getBytes("utf-8"));
                TinyLog.i(LOG_TAG, "发送：\t" + data);
            }
            out.flush();
        }

    }

    /**
     * 接收进程
     * <p>
     * 读取scoket的数据
     */
    final Runnable ReceiveWatchDog = new Runnable() {

        @Override
        public void run() {

            // Polls every 10 ms and passes whatever bytes are available at that moment to reload
            // as one UTF-8 string, so a read may hold part of a message or several. reload runs on
            // this thread, so a zip download delays further reads. When socket is null the
            // resulting exception makes the loop wait 1 s and retry.
            while (running) {
                try {
                    byte[] data = null;
                    InputStream in = socket.getInputStream();
                    if (in.available() > 0) {
                        TinyLog.i(LOG_TAG, "接收开始了");
                        data = new byte[in.available()];
                        in.read(data);
                        String receive = new String(data, "utf-8");
                        TinyLog.i(LOG_TAG, "接收3：\t" + receive);
                        reload(receive);
                    } else {
                        Thread.sleep(checkDelay);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                        e1.printStackTrace();
                        TinyLog.log(e1, 1);
                    }
                }

            }
        }
    };

    /**
     * Discovery thread started by broadcast: sends the message once as a UDP broadcast to port
     * 9000, collects startTiny replies until a receive times out, then on the UI thread shows the
     * found IDEs plus manual-entry and scan rows. Confirmed choices call starttml.
     */
    public class UdpBroadcastThread extends Thread {
        //发送的消息
        private final String message;
        /**
         * Its own DatagramSocket, which shadows the outer TCP socket field inside this class.
         */
        private DatagramSocket socket;

        public UdpBroadcastThread(String message) {
            super();
            this.message = message;
        }

        @Override
        public void run() {

            // Held for the whole exchange and released after the receive loop ends.
            lock.acquire();
            DatagramPacket dataPacket = null;
            DatagramPacket recipacket = null;
            //发送广播
            try {
                socket = new DatagramSocket();
                // Both packets start on the shared buffer; the send packet's data is swapped for
                // the message bytes, so only the receive packet writes into buffer.
                byte datas[] = buffer;
                //构造用来发送的数据包
                dataPacket = new DatagramPacket(datas, datas.length);
                // Uses the platform default charset, UTF-8 on Android.
                byte[] data = message.getBytes();
                dataPacket.setData(data);
                dataPacket.setLength(data.length);
                dataPacket.setPort(DEFAULT_PORT);
                InetAddress broadcastAddr;
                broadcastAddr = InetAddress.getByName(destAddressStr);
                dataPacket.setAddress(broadcastAddr);

                datas = buffer;
                //构造用来接收的数据包
                recipacket = new DatagramPacket(datas, datas.length);
            } catch (Exception e) {
                // If setup fails, dataPacket stays null and nothing is sent.
                TinyLog.e(LOG_TAG, e.toString());
            }
            try {
                if (dataPacket != null) {
                    socket.send(dataPacket);
                    TinyLog.i(LOG_TAG, "dataPacket地址为：" + dataPacket.getAddress().toString());
                    TinyLog.i(LOG_TAG, "dataPacketsock地址为：" + dataPacket.getSocketAddress().toString());
                    // Short pause after sending before listening.
                    sleep(100);
                }
            } catch (Exception e) {
                TinyLog.e(LOG_TAG, e.toString());
            }
            int length = 0;
            final List<HashMap<String, String>> ipList = new ArrayList<HashMap<String, String>>();
            //等待IDE返回消息
            while (true) {
                // Each receive waits at most UDP_WAIT; the first timeout or error breaks the loop,
                // so discovery ends once replies stop for 2 s.
                try {
                    //设置超时间隔
                    socket.setSoTimeout(UDP_WAIT);
                    socket.receive(recipacket);
                } catch (Exception ste) {
                    //退出循环
                    break;
                }
                length = recipacket != null ? recipacket.getLength() : 0;

                if (length != 0) {

                    // Decodes only the bytes of this packet from the shared buffer, with the
                    // default charset.
                    String recivedata = new String(buffer, 0, recipacket.getLength());
                    TinyLog.i(LOG_TAG, "recivedata接收到数据为：" + recivedata);
                    // toString yields '/' followed by the numeric address; the slash is removed
                    // below before comparing.
                    String recivedataIP = recipacket.getAddress().toString();
                    TinyLog.i(LOG_TAG, "recivedataIP地址为：" + recivedataIP);
                    TinyLog.i(LOG_TAG, "recivedata_sock地址为：" + recipacket.getSocketAddress().toString());

                    try {
                        JSONObject jsonobj = new JSONObject(recivedata);
                        String command = jsonobj.getString("command");

                        // Only startTiny replies count; a reply without port or url throws
                        // JSONException and is dropped, while name is optional.
                        if ("startTiny".equals(command)) {
                            String port = jsonobj.getString("port");
                            final String IDE_url = jsonobj.getString("url");

                            if (recivedataIP.startsWith("/")) {
                                recivedataIP = recivedataIP.substring(1);
                            }
                            // A reply is kept only if its url text contains the sender's address;
                            // repeated replies from one IDE are each added.
                            if (IDE_url.contains(recivedataIP)) {
                                HashMap<String, String> ideInfo = new HashMap<String, String>();
                                ideInfo.put("ip", recivedataIP);
                                ideInfo.put("port", port);
                                ideInfo.put("url", IDE_url);
                                String str = null;
                                try {
                                    str = jsonobj.getString("name");
                                } catch (JSONException e) {
                                }
                                // name may be stored as null; the dialog treats null, empty and
                                // the text "null" alike.
                                ideInfo.put("name", str);
                                ipList.add(ideInfo);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Discovery is over: the lock is released and the UDP socket closed before the dialog
            // is built.
            lock.release();
            socket.close();
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The progress dialog is dismissed only while the Activity is not finishing;
                    // the picker is built either way.
                    if (mContext != null && !((Activity) mContext).isFinishing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("选择您IDE的IP");
                    // Two rows follow the found IDEs, e.g. two IDEs fill rows 0 and 1, row 2 is
                    // manual input and row 3 is the scanner.
                    final String[] ideLists = new String[ipList.size() + 2];
                    for (int i = 0; i < ipList.size(); i++) {
                        HashMap<String, String> ideInfo = ipList.get(i);
                        ideLists[i] = ideInfo.get("ip");
                        String deviceName = ideInfo.get("name");
                        // Each IDE row shows its address, with " - name" added when the reply had
                        // a usable name.
                        if (!TextUtils.isEmpty(deviceName) && !"null".equals(deviceName)) {
                            ideLists[i] = ideLists[i] + " - " + deviceName;
                        }

                    }
                    ideLists[ipList.size()] = "手动输入ip";
                    ideLists[ipList.size() + 1] = "扫码链接";
                    builder.setItems(ideLists, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int ide) {

                            // Manual entry: the last url typed is loaded from LocalStorage as the
                            // initial text and saved again on confirm.
                            if (ide == ipList.size()) {
                                AlertDialog.Builder inputBuilder = new AlertDialog.Builder(mContext);
                                inputBuilder.setTitle("请输入");
                                inputBuilder.setIcon(android.R.drawable.ic_dialog_info);

                                final EditText text = new EditText(mContext);
                                String url = LocalStorage.getInstance(mContext).loadString("ide_url", true);
                                text.setHint("http://10.25.0.119:9002/nav.tml");
                                text.setText(url);
                                inputBuilder.setView(text);
                                // Single-element array so the listeners can change it; it stays
                                // true on cancel or any other dismissal, which reopens the IDE
                                // list, and becomes false once a url is confirmed.
                                final boolean[] b = {true};
                                inputBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int ide) {
                                        //开始连接设备
                                        LocalStorage.getInstance(mContext).saveString("ide_url", text.getText().toString(), true);
                                        ToastUtil.showToast(mContext, text.getText().toString(), Toast.LENGTH_SHORT);
                                        String[] IDE_URL = text.getText().toString().split("\\/");
                                        String[] server = null;
                                        if (IDE_URL.length > 2) {
                                            server = IDE_URL[2].split("\\:");
                                        }
                                        HashMap<String, String> p = new HashMap<String, String>();
                                        p.put("url", text.getText().toString());
                                        if (server != null) {
                                            if (server.length > 1) {
                                                p.put("port", "9001");
                                            }
                                            if (server.length > 0) {
                                                p.put("ip", server[0]);
                                            }
                                        }
                                        // Cleared before starttml so the dismiss listener does not
                                        // reopen the list.
                                        b[0] = false;
                                        starttml(p);

                                    }
                                });
                                inputBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Toast.makeText(mContext, "已取消", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                AlertDialog inputDialog = inputBuilder.create();
                                inputDialog.show();

                                // Runs for both buttons and for any other dismissal of the input
                                // dialog.
                                inputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if (b[0]) {
                                            builder.show();
                                        }
                                    }
                                });


                            } else if (ide == ipList.size() + 1) {
                                //扫码初始化
                                try {
                                    // The scanner starts for result with request code 123 only
                                    // after camera permission is granted; a denial shows a toast.
                                    if (mContext != null) {
                                        if (mContext instanceof Activity) {

                                            PermissionUtil.requestPermission(mContext, new Action<List<String>>() {

                                                                                 @Override
                                                                                 public void onAction(List<String> list) {

                                                                                     ((Activity) mContext).startActivityForResult(new Intent(mContext,
                                                                                             CaptureActivity.class), 123);
                                                                                 }
                                                                             },
                                                    new Action<List<String>>() {
                                                        @Override
                                                        public void onAction(List<String> list) {

                                                            ToastUtil.showToast(mContext, R.string.permission_failure, Toast.LENGTH_SHORT);
                                                        }
                                                    }, "android.permission.CAMERA");
                                        }

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                                // Installed as the scan starts: a non-null result is cast to
                                // Intent and its result extra parsed like a typed url; null shows
                                // an error and reopens the list. The request and result codes are
                                // not checked.
                                tinyFrame.setResultListener(new ResultListener() {
                                    @Override
                                    public void onResult(int requestCode, int resultCode, Object resultObj) {

                                        if (resultObj != null) {
                                            String url = ((Intent) resultObj).getStringExtra("result");
                                            String[] IDE_URL = url.split("\\/");
                                            String[] server = null;
                                            if (IDE_URL.length > 2) {
                                                server = IDE_URL[2].split("\\:");
                                            }
                                            HashMap<String, String> p = new HashMap<String, String>();
                                            p.put("url", url);
                                            if (server != null) {
                                                if (server.length > 1) {
                                                    p.put("port", "9001");
                                                }
                                                if (server.length > 0) {
                                                    p.put("ip", server[0]);
                                                }
                                            }

                                            starttml(p);
                                        } else {
                                            ToastUtil.showToast(mContext, "识别出错", Toast.LENGTH_SHORT);
                                            builder.show();
                                        }

                                    }
                                });

                            } else {
                                // Any other row is a discovered IDE; its reply map with ip, port,
                                // url and name goes straight to starttml.
                                ToastUtil.showToast(mContext, "选择的IP为：" + ideLists[ide], Toast.LENGTH_SHORT);
                                HashMap<String, String> str = ipList.get(ide);
                                String url = str.get("url");
                                starttml(str);
                            }
                        }
                    });
                    builder.show();
                }
            });
        }
    }

    /**
     * Only clears running, so the watchdog loops exit after their current pass; the socket is not
     * closed and the pool keeps its threads for a later session.
     */
    public void stop() {
        TinyLog.e(LOG_TAG, "stop");
        if (running) {
            running = false;
        }
    }

}
