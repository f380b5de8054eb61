/*
 * Sends a lift floor-permission request over UDP and interprets the fixed 7-byte reply.
 * buildPacket assembles a header, the DID, a password block and a rule block holding DID, area id,
 * a value cut from the connected SSID and up to 8 floors, then appends an 8-bit checksum; the base
 * class sends it and calls receiveResult on the same socket. A recognised reply is turned into a
 * notice by notifyResult and stops the retries, an unrecognised one makes the base class try
 * again, and onFail chooses between action 0 and an overtime notice.
 */
package com.torsano.accesscontrol.strategy.operate;

import android.util.Log;

import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.model.LiftConfig;
import com.torsano.accesscontrol.task.ScanCache;
import com.torsano.accesscontrol.util.ByteUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class UdpLiftStrategy extends UdpOperateStrategy {

	/**
	 * Replies are compared as whole 7-byte arrays in receiveResult.
	 */
	private final byte[] ackUnauthorized = ByteUtils.hexStringToBytes("7E070201980020");
	private final byte[] ackOk = ByteUtils.hexStringToBytes("7E070201980121");
	private final byte[] ackAreaMismatch = ByteUtils.hexStringToBytes("7E070201980222");

	private LiftConfig config;

	public UdpLiftStrategy(LiftConfig liftConfig){
		super(liftConfig.getSsid(), liftConfig.getPort());
		config = liftConfig;
	}

	/**
	 * Only VIBRATE counts as success: it notifies success, sets the cache filter from the target
	 * and sends action 6; every other notice notifies failure and sends action 9.
	 */
	private void notifyResult(AccessControlManager.Notice result){
		Log.d("AccessControl", "setResult:"+result.toString());
		if(result.equals(AccessControlManager.Notice.VIBRATE)){
			AccessControlManager.notifyOpenElevatorResult(getSession(), config, true);
			ScanCache scanCache = getCache();
			// The target's inner object must be a String here, or the cast throws
			// ClassCastException.
			scanCache.setFilter((String) scanCache.getTarget().getTarget());
			getSession().sendAction(6);
		}else{
			AccessControlManager.notifyOpenElevatorResult(getSession(), config, false);
			getSession().sendAction(9);
		}
	}

	@Override
	public boolean receiveResult(DatagramSocket udpSocket) throws IOException {

		boolean result = true;

		// Exactly 7 bytes are read: a longer datagram is cut to its first 7 bytes and a shorter
		// one leaves the rest of the buffer zero.
		byte[] responseBuffer = new byte[7];
		DatagramPacket response = new DatagramPacket(responseBuffer, responseBuffer.length);

		// After 3000 ms without a datagram, receive throws SocketTimeoutException, an IOException
		// that the base class counts as a failed attempt.
		udpSocket.setSoTimeout(3000);
		udpSocket.receive(response);

		Log.d("AccessControl", "receive->"+ ByteUtils.bytesToHex(responseBuffer));
		// Any of the three known replies returns true, so a rejection also ends the retry loop;
		// only unknown data returns false.
		if(Arrays.equals(responseBuffer, ackOk)){
			notifyResult(AccessControlManager.Notice.VIBRATE);
			reportStep(1);
		}else if(Arrays.equals(responseBuffer, ackAreaMismatch)){
			notifyResult(AccessControlManager.Notice.LOSE_AREA_UNMATCHED);
		}else if(Arrays.equals(responseBuffer, ackUnauthorized)){
			notifyResult(AccessControlManager.Notice.LOSE_UNAUTHORIZED);
		}else{
			result = false;
		}

		return result;
	}

	@Override
	public byte[] buildPacket() throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		final byte[] reservedBytes = new byte[4], unusedBytes = new byte[9];

		//固定报文头
		final byte[] startBytes = new byte[]{0x7E, 0x2E, 0x02, 0x01, (byte) 0x88};
		byte[] didBytes = config.getDid().getBytes(), areaIdBytes = ByteUtils.intToBytes(Integer.parseInt(config.getAreaId()));
		Log.d("AccessControl", "DID->"+ ByteUtils.bytesToHex(didBytes));
		// Password block: the DID bytes, 4 zero bytes, then the bytes of the literal CDEF.
		byte[] password= ByteUtils.concat(didBytes, reservedBytes, "CDEF".getBytes());

		//命令
		byte[] opCodeBytes = new byte[]{0x0C};

		//动态密码
		String ssid = getWifi().getCurrentSsidUnquoted(), dynamicPass = ssid.substring(0, ssid.length()-2);
		// With the line above: drops the SSID's last 2 characters and keeps the 3 before them,
		// parsed as decimal; SSID ABC12345 gives ABC123, then 123. The SSID needs at least 5
		// characters and those 3 must be digits, otherwise an exception fails this attempt.
		dynamicPass = dynamicPass.substring(dynamicPass.length()-3, dynamicPass.length());
		byte[] dynamicPassBytes = ByteUtils.intToBytes2(Integer.parseInt(dynamicPass));

		//权限楼层
		byte[] permittedFloorsBytes = new byte[8];
		List<Integer> floors = config.getReplaceFloors();
		if (floors == null){
			floors = config.getFloors(); //设置默认楼层
		}else {
			config.setFloors(floors);
		}

		// At most 8 floors fit; further floors are not sent. Unused slots stay 0, and each floor
		// keeps only its low byte.
		for(int i=0; i<floors.size() && i<permittedFloorsBytes.length; i++){
			permittedFloorsBytes[i] = (byte)(int) floors.get(i);
		}
		byte[] ruleBytes = ByteUtils.concat(opCodeBytes, didBytes, areaIdBytes, dynamicPassBytes, permittedFloorsBytes, unusedBytes);
		Log.d("AccessControl", "DATA->"+ ByteUtils.bytesToHex(ruleBytes));

		// Layout: 5 header bytes, DID, password block, then the rule block of opcode 0x0C, DID,
		// area id, dynamic value, 8 floor bytes and 9 zero bytes.
		byte[] packet = ByteUtils.concat(startBytes, didBytes, ByteUtils.concat(password, ruleBytes));

		// The byte sum wraps, keeping the low 8 bits; the header alone gives
		// 0x7E+0x2E+0x02+0x01+0x88 = 0x137, kept as 0x37.
		byte checkSum = 0;
		for (int i = 0; i < packet.length; i++) {
			checkSum += packet[i];
		}
		return ByteUtils.concat(packet, new byte[][]{{checkSum}});
	}

	@Override
	public void onFail(){
		// Reached once all attempts failed: action 0 while elapsed time is under the configured
		// Wi-Fi total time, otherwise an overtime notice with action 5; step 3 is reported in both
		// cases.
		if(getSession().getElapsedTime() < config.getWifiTotalTime()) {
			getSession().sendAction(0);
		}else{
			getSession().notifyUser(AccessControlManager.Notice.OPERATE_OVERTIME);
			getSession().sendAction(5);
		}

		reportStep(3);
	}
}
