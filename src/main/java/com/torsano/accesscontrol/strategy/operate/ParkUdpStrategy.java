/*
 * Sends a vehicle plate to a parking device over UDP and recognises a single 7-byte success reply.
 * The parent UdpOperateStrategy calls buildPacket, receiveResult and onFail. On success it
 * vibrates, reports step 1 and sends action 6. On failure it reports step 3 and sends action 7
 * immediately.
 */
package com.torsano.accesscontrol.strategy.operate;

import android.util.Log;

import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.model.ParkConfig;
import com.torsano.accesscontrol.util.ByteUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

public class ParkUdpStrategy extends UdpOperateStrategy {
    private final byte[] replyFrame = ByteUtils.hexToBytes("7E0702014601CF");

    private ParkConfig config;

    public ParkUdpStrategy(ParkConfig config) {
        super(config.getSsid(), config.getPort());
        this.config = config;
    }

    /**
     * Frame: the 5-byte func header, the device id, the GB2312 plate fitted to 10 bytes by
     * ByteUtils.fixLength, then a byte-sum checksum that wraps modulo 256. An 8-byte device id
     * gives 5+8+10+1 = 24 bytes.
     */
    private byte[] sendWithRetry() throws UnsupportedEncodingException {
        byte[] func = {0x7e, 0x18, 0x2, 0x1, 0x36};
        byte[] did = config.getDid().getBytes();
        byte[] plate = config.getPlate().getBytes("GB2312");
        plate = ByteUtils.fixLength(plate, 10);
        byte[] data = ByteUtils.concat(did, plate);
        byte[] content = ByteUtils.concat(func, new byte[][]{data});
        // additive checksum over the whole frame, appended as last byte
        byte verifyCode = 0;
        for (int i = 0; i < content.length; i++) {
            verifyCode += content[i];
        }
        content = ByteUtils.concat(content, new byte[][]{{verifyCode}});
        return content;
    }

    @Override
    public boolean receiveResult(DatagramSocket s) throws IOException {
        byte[] buff = new byte[7];
        DatagramPacket packet = new DatagramPacket(buff, buff.length);
        // Waits up to 2 seconds; a timeout throws SocketTimeoutException out to the caller.
        s.setSoTimeout(2000);
        s.receive(packet);
        Log.d("AccessControl", "receive->" + ByteUtils.bytesToHex(buff));
        // Only an exact match counts as handled; any other 7 bytes return false.
        if (Arrays.equals(buff, replyFrame)) {
            getSession().notifyUser(AccessControlManager.Notice.VIBRATE);
            reportStep(1);
            getSession().sendAction(6);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public byte[] buildPacket() throws UnsupportedEncodingException {
        return sendWithRetry();
    }

    @Override
    public void onFail() {
        // Unlike DoorUdpStrategy, action 7 is sent without a delay.
        getSession().notifyUser(AccessControlManager.Notice.UPLOAD_PLATE_FAILED);
        reportStep(3);
        getSession().sendAction(7);
    }
}
