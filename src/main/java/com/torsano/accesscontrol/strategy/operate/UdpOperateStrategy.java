/*
 * Base for strategies that act over Wi-Fi UDP instead of Bluetooth. execute runs a retry loop
 * that, while the configured SSID is connected, opens a fresh socket, sends the subclass's
 * buildPacket output to the gateway and hands the socket to the subclass's receiveResult. The loop
 * stops at the first true result; if none comes, onFail is called, and the Wi-Fi connection is
 * restored in either case. attach must run before execute, since it supplies the session and
 * WifiHelper that every step uses.
 */
package com.torsano.accesscontrol.strategy.operate;

import android.net.Network;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.torsano.accesscontrol.task.OperateControl;
import com.torsano.accesscontrol.task.ScanCache;
import com.torsano.accesscontrol.task.TaskHost;
import com.torsano.accesscontrol.util.ByteUtils;
import com.torsano.accesscontrol.wifi.WifiHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public abstract class UdpOperateStrategy implements OperateControl{

    /**
     * The connection that must be current for an attempt to send anything.
     */
    private String ssid = null;
    private int port = 0;

    private TaskHost session;

    private WifiHelper wifi;

    public UdpOperateStrategy(String ssid, int port){
        this.ssid = ssid;
        this.port = port;
    }

    /**
     * Waits 200ms before the first attempt and 100ms before each retry, up to six attempts.
     */
    private void sendWithRetry(){
        boolean received = false;
        for(int i=0; i<=5; i++){
            if(i == 0)
                SystemClock.sleep(200);
            else
                SystemClock.sleep(100);

            try{

                WifiInfo curWifiInfo = wifi.findConnectionInfo(session.getContext(),ssid,true);
                if (curWifiInfo != null){
                	session.log("curWifiInfo " + curWifiInfo);
                	received = sendPacket();
                    session.log("sned transmission " + received);
                }
            }catch(Exception e){
                session.log("门禁指令发送失败 -> " + e.toString());
                e.printStackTrace();
            }

            if(received){
                break;
            }
        }

        if(!received){
            onFail();
        }

        // Runs after success and failure alike, and after onFail when every pass failed.
        wifi.restoreConnection();
    }

    private boolean sendPacket() throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        DatagramSocket udpSocket = null;
        try {
            udpSocket = new DatagramSocket();
            // On API 22 and above the socket is bound to the network WifiHelper reports as
            // current; if the lookup or binding fails, the socket is used unbound.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
                try {
                    Network bindNetwork = wifi.getCurrentNetwork(session.getContext());
                    if(bindNetwork != null) {
                        bindNetwork.bindSocket(udpSocket);
                        session.log("bindNetwork " + bindNetwork);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // Built anew for each attempt, so values read while building are fresh each time.
            byte[] data = buildPacket();
            DatagramPacket packet = new DatagramPacket(data,
                    data.length, InetAddress.getByName(wifi.getGatewayAddress()), port);
            udpSocket.send(packet);
            Log.d("AccessControl", "send->" + ByteUtils.bytesToHex(data));

            // The reply is read on the sending socket; the finally block closes it whether
            // receiveResult returns or throws.
            return receiveResult(udpSocket);
        }finally {
            if(udpSocket!=null){
                udpSocket.close();
            }
        }
    }

    protected void reportStep(int step){
        session.reportResult(step);
    }

    public abstract boolean receiveResult(DatagramSocket udpSocket) throws IOException;

    public abstract byte[] buildPacket() throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

    public abstract void onFail();

    @Override
	public void attach(TaskHost sessionManager) {
		this.session = sessionManager;
		// WifiHelper needs the session's context, so session must be assigned first.
		wifi = WifiHelper.getInstance(session.getContext());
	}

	@Override
	public boolean requiresBluetooth() {
		return false;
	}

	@Override
	public void destroy() {

	}

	@Override
	public void onTimeout() {

	}

	@Override
	public void execute() {
		sendWithRetry();
	}

	public TaskHost getSession() {
		return session;
	}

	public ScanCache getCache(){
		return session.getCache();
	}
	
	public WifiHelper getWifi() {
		return wifi;
	}
}
