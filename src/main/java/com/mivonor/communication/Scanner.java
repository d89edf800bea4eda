/*
 * Discovers servers on the local network over UDP port 3000. run opens a socket bound to that port
 * and starts a receive thread that turns each response packet into a Server. Then, every
 * SCAN_DELAY milliseconds until quit, it broadcasts a query and also sends it to all 256 last-byte
 * variants of each active IPv4 interface address. Responses are parsed into key/value maps and
 * merged into mServerList by sender address, and the ServerFoundListener is told after each one.
 * quit clears mRunning and closes the bound socket to end both loops.
 */
package com.mivonor.communication;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.mivonor.config.Settings;
import com.mivonor.config.Version;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

// scans for a server on network

public class Scanner extends Thread {
    private static final String TAG = "Scanner";

    /**
     * Used both as the destination of queries and as the local port the receive socket binds to.
     */
    private static final int PORT = 3000;

    /**
     * Servers in discovery order, one per address. getServersList returns this live list, which
     * the receive thread keeps appending to; being copy-on-write, it can be read meanwhile.
     */
    private volatile List<Server> mServerList = new CopyOnWriteArrayList<Server>();
    /**
     * Pause between scan rounds, in milliseconds.
     */
    public static final int SCAN_DELAY = 4*1000;
    private ServerFoundListener mListener;
    private volatile boolean mRunning;

    private static final String BROADCAST_QUERY = "obvatia_query";
    private static final String BROADCAST_RESPONSE = "obvatia_response";
    private Context mContext;

    /**
     * Bound to PORT in run and shared with the receive thread; quit closes it so a blocked receive
     * returns.
     */
    private DatagramSocket mServerSocket; 

    /**
     * Running starts true here rather than in run, so a quit before start makes run open the
     * socket, skip both loops and close it again.
     */
    protected Scanner(ServerFoundListener listener, Context context) {
        mListener = listener;
        mRunning = true;
        mContext = context;
    }

    /**
     * The receive thread exits on its next mRunning check after the closed socket makes receive
     * throw; the scan loop exits after its current sleep.
     */
    public void quit() {
        mRunning = false;
        if (mServerSocket != null) {
            mServerSocket.close();
        }
    }

    public List<Server> getServersList() {
        return mServerList;
    }

    public void run() {
        Log.i(TAG, "Scanning for PC");

        try {
            mServerSocket = new DatagramSocket(PORT);
            new Thread(new Runnable() {
                public void run() {
                    // One buffer and one packet are reused for every datagram; getLength limits
                    // the text to the bytes of the latest one.
                    byte[] receiveData = new byte[1024];
                    DatagramPacket receivePacket = new DatagramPacket(receiveData,
                            receiveData.length);
                    while (mRunning) {
                        try {
                            mServerSocket.receive(receivePacket);
                            String response = new String( receivePacket.getData(), 0, receivePacket.getLength(), "UTF-8");
                            // Packets that do not start with the response prefix, such as queries,
                            // are ignored. The server is identified by the sender's IP address,
                            // not by anything in the payload.
                            if (response.startsWith(BROADCAST_RESPONSE)) {
                                InetSocketAddress inetAdd = (InetSocketAddress) receivePacket.getSocketAddress();
                                HashMap<String, String> map = parseResponse(response);
                                addAddress(inetAdd.getAddress().getHostAddress(), map);
                            }
                        } catch (IOException e) {
                            // Errors, including the one quit causes by closing the socket, are
                            // only logged, and the loop then rechecks mRunning.
                            Log.i(TAG, "Exception reading from socket " + e.toString());
                        }

                        try {
                            sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();

            while (mRunning) {
                scan();

                try {
                    sleep(SCAN_DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            mServerSocket.close();
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }


    protected String getPlayString() {
        return "yes";
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * Splits on ';' and then at the first '=', so "obvatia_response;name=PC;tracking=5;" gives
     * {name=PC, tracking=5}. The prefix token has no '=' and is dropped, values may themselves
     * contain '=', and a repeated key keeps its last value.
     */
    private static HashMap<String, String> parseResponse(String response) {
        StringTokenizer st = new StringTokenizer(response, ";");
        HashMap<String, String> map = new HashMap<String, String>();

        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            int index = token.indexOf('=');
            if (index != -1) {
                String key = token.substring(0, index);
                String value = token.substring(index + 1, token.length());
                map.put(key, value);
            }
        }

        return map;
    }



    /**
     * A new socket is opened for each IPv4 address, used for up to 257 sends and then closed.
     */
    private void scan() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements()) {
                NetworkInterface current = interfaces.nextElement();
                // Interfaces that are down or loopback, and loopback or non-IPv4 addresses, get no
                // query.
                if (!current.isUp() || current.isLoopback()) continue;
                Enumeration<InetAddress> addresses = current.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress currentAddr = addresses.nextElement();
                    if (currentAddr.isLoopbackAddress()) continue;
                    if (currentAddr instanceof Inet4Address) {
                        DatagramSocket clientSocket = new DatagramSocket();
                        String userId = Settings.getUserId(mContext);
                        // The query carries the client version, user id, OS release, protocol 5
                        // and the play flag as key=value pairs after the query prefix.
                        String query = new StringBuilder()
                                .append(BROADCAST_QUERY).append(";clientver=")
                                .append(Version.getVersionInt(mContext))
                                .append(";user_id=").append(userId)
                                .append(";osname=Android").append(";osver=").append(Build.VERSION.RELEASE)
                                .append(";protocol=5")
                                .append(";unlimited-play=").append(getPlayString())
                                .append(";").toString();

                        try {
                            byte[] sendData = query.getBytes("UTF-8");

                            //check broadcast
                            try {
                                // All four bytes are 255, the limited broadcast address
                                // 255.255.255.255.
                                byte[] address = {-1, -1, -1, -1};
                                checkAddress(address, sendData, clientSocket);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            try {//also query each address of the subnet
                                // The array holds the interface's own four bytes, so changing only
                                // the last one walks its /24 range, including the device itself.
                                // An IOException stops the walk for this address.
                                byte[] address = currentAddr.getAddress();
                                // Only the last byte changes. The values -128..-1 become .128 to
                                // .255, and 0..127 become .0 to .127.
                                for (int i = -128; i < 128; i++) {
                                    address[3] = (byte)i;
                                    checkAddress(address, sendData, clientSocket);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }


                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }


                        clientSocket.close();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "Unable to scan network interface", e);
        }
    }





    /**
     * Sends one query datagram to the given four-byte address on PORT; send errors propagate to
     * scan.
     */
    private void checkAddress(byte[] address, byte[] sendData, DatagramSocket socket) throws IOException {
        InetAddress inetAddress = InetAddress.getByAddress(address);
        DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, inetAddress, PORT);

        socket.send(sendPacket);
    }

    /**
     * Runs on the receive thread. A known address gets its map replaced by the newest response,
     * and a new address is appended. The listener is called in both cases, so every repeated
     * response triggers onServerFound.
     */
    private void addAddress(String address, HashMap<String, String> map) {
        for (Server server : mServerList) {
            if (address.equals(server.getAddress())) {  //update map
                server.setHashMap(map);
                if (mListener != null) {
                    mListener.onServerFound();
                }
                return; //address already added
            }
        }

        mServerList.add(new Server(address, map));
        if (mListener != null) {
            mListener.onServerFound();
        }
    }

}
