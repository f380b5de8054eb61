/*
 * Opens a door over UDP: it builds a frame with a byte-sum checksum, carrying the device id, area
 * id and access right, and maps the 7-byte reply from the door to a user notice and a session
 * action. The parent UdpOperateStrategy, built with the SSID and port, drives buildPacket,
 * receiveResult and onFail. attach must run first, because it loads retryCount, which is used as
 * the delay for the refusal and failure actions.
 */
package com.torsano.accesscontrol.strategy.operate;

import android.util.Log;

import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.model.AccessConfig;
import com.torsano.accesscontrol.task.TaskHost;
import com.torsano.accesscontrol.util.ByteUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class DoorUdpStrategy extends UdpOperateStrategy {
    /**
     * The three known replies; a received buffer must equal one of them byte for byte, or
     * receiveResult returns false.
     */
    private final byte[] unauthorizedReply = ByteUtils.hexToBytes("7E070201980020");

    private final byte[] vibrateReply = ByteUtils.hexToBytes("7E070201980121");
    private final byte[] areaMismatchReply = ByteUtils.hexToBytes("7E070201980222");


    private AccessConfig config;
    /**
     * Loaded from the cached settings in attach and passed as the delay argument of
     * sendActionDelayed.
     */
    private int retryCount;

    public DoorUdpStrategy(AccessConfig config) {
        super(config.getSsid(), config.getPort());
        this.config = config;
    }

    /**
     * Frame layout: the 5-byte func header, the device id, then device id + area id + solt, then
     * area id + 12 zero bytes + right bytes, then a checksum. With an 8-byte device id and a
     * 4-byte right, that is 5+8+16+20 = 49 bytes plus 1 checksum byte.
     */
    private byte[] sendWithRetry() throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] padding = new byte[12];
        byte[] solt = "CDEF".getBytes();
        byte[] func = new byte[]{0x7e, 0x3e, 0x2, 0x1, (byte) 0x88};
        byte[] did = config.getDid().getBytes();
        byte[] areaId = ByteUtils.intToBytes(Integer.parseInt(config.getAreaId()));
        byte[] guess = ByteUtils.concat(did, areaId, solt);
        // The right is stored as a hex string and decoded to raw bytes here.
        byte[] dataWithoutAreaId = ByteUtils.hexToBytes(config.getRight());
        byte[] data = ByteUtils.concat(areaId, padding, dataWithoutAreaId);
        Log.d("AccessControl", "DATA->" + ByteUtils.bytesToHex(data));
        byte[] content = ByteUtils.concat(
                func, did,
                ByteUtils.concat(guess, data));
        // additive checksum over the whole frame, appended as last byte
        byte verifyCode = 0;
        for (int i = 0; i < content.length; i++) {
            // Byte addition wraps modulo 256: for example, 0x7e + 0x88 = 262 leaves 0x06.
            verifyCode += content[i];
        }
        content = ByteUtils.concat(content, new byte[][]{{verifyCode}});
        return content;
    }

    @Override
    public void attach(TaskHost host) {
        super.attach(host);
        retryCount = getCache().getSettings().getRetryCount();
    }

    @Override
    public boolean receiveResult(DatagramSocket s) throws IOException {
        // Only the first 7 bytes of a datagram are kept; a shorter reply leaves zeros from the
        // fresh buffer in the unused positions.
        byte[] buff = new byte[7];
        DatagramPacket packet = new DatagramPacket(buff, buff.length);
        // If no reply comes within 1 second, receive throws SocketTimeoutException, which reaches
        // the caller as an IOException.
        s.setSoTimeout(1000);
        s.receive(packet);
        Log.d("AccessControl", "receive->" + ByteUtils.bytesToHex(buff));
        // True means the reply was recognised, whether it is success or refusal; only success
        // reports step 1 and sends action 6.
        if (Arrays.equals(buff, vibrateReply)) {
            getSession().notifyUser(AccessControlManager.Notice.VIBRATE);
            reportStep(1);
            getSession().sendAction(6);
            return true;
        } else if (Arrays.equals(buff, areaMismatchReply)) {
            getSession().notifyUser(AccessControlManager.Notice.LOSE_AREA_UNMATCHED);
            getSession().sendActionDelayed(7, retryCount);
            return true;
        } else if (Arrays.equals(buff, unauthorizedReply)) {
            getSession().notifyUser(AccessControlManager.Notice.UNAUTHORIZED);
            getSession().sendActionDelayed(7, retryCount);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public byte[] buildPacket() throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return sendWithRetry();
    }

    @Override
    public void onFail() {
        getSession().notifyUser(AccessControlManager.Notice.PLEASE_RETRY_AFTER_NEAR_THE_DOOR);
        getSession().sendActionDelayed(7, retryCount);
        reportStep(3);
    }
}
