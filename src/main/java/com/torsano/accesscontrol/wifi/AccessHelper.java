/*
 * Turns an advertisement frame into an AccessTarget, wraps an encrypted payload in the outgoing
 * 20-byte command frame, and builds a Record from a config, scan cache and timing stamps.
 * parseTarget first checks that the payload's type byte matches the expected device type, then
 * reads its fields backwards from the end. encrypt runs OEUtils.encrypto and hands the result to
 * buildFrame, whose lead byte depends on the phone maker through isOppoOrMeizu.
 */
package com.torsano.accesscontrol.wifi;

import android.bluetooth.BluetoothDevice;
import android.nfc.FormatException;
import android.os.Build;
import android.text.TextUtils;

import com.talleno.OEUtils;
import com.torsano.accesscontrol.access.AccessTarget;
import com.torsano.accesscontrol.model.BaseConfig;
import com.torsano.accesscontrol.model.Record;
import com.torsano.accesscontrol.task.ScanCache;
import com.torsano.accesscontrol.util.ByteUtils;

import java.util.Arrays;
import java.util.List;

public class AccessHelper {

    /**
     * Returns null for a malformed frame or an unknown type, and throws FormatException only when
     * the type byte differs from deviceType.
     */
    public static AccessTarget parseTarget(BluetoothDevice device, byte[] frame, byte deviceType) throws FormatException {
        if (frame == null || frame.length == 0)
            return null;
        // The frame is a chain of length-prefixed fields, and the two passes skip the first two so
        // that field ends up as the length of the third. Example: a frame starting 2,a,b,1,c,5
        // gives offsets 3 then 5, so field is 5. A negative length (a byte above 127) or an offset
        // past the end rejects the frame.
        int offset = 0;
        byte field = frame[0];
        for (int i=3; i>1; i--) {
            if (field < 0)
                return null;
            offset += field + 1;
            if (offset >= frame.length)
                return null;
            field = frame[offset];
        }
        if (field < 0)
            return null;

        byte[] data = Arrays.copyOfRange(frame, offset + 1, offset + field + 1);
        // The payload must hold at least a marker and a type byte, and it must start with 33.
        if (data.length < 2 || data[0] != 33) {
            return null;
        }
        // Fields are read from the tail towards the front, and position drops by one after each
        // byte.
        int position = data.length - 1;
        byte frameType = data[position--]; //设备类型
        if (frameType != deviceType) {
            throw new FormatException("formatError");
        }
        int batteryLevel = data[position--] & 0xFF; //电池电量
        String unitId = null;
        byte key = 0;
        int areaNo = -1;
        AccessTarget target = null;
        switch (frameType) {
            // Counting back from the end, the layout is type, battery, four unit-id bytes, one
            // skipped byte, device number, then key. At exactly 10 bytes these are data[9] down to
            // data[1].
            case 65:
                if (data.length < 10)
                    return null;
                unitId = String.valueOf(ByteUtils.bytesToLong(Arrays.copyOfRange(data,position - 3,position + 1)));
                position -= 4;

                int temp = data[position--] & 0xFF;
                int deviceNo = data[position--] & 0xFF; //设备号
                key = data[position--]; //添加钥匙时的标记号

                target = new AccessTarget(device, deviceNo, -1, unitId);
                target.setKey(key);
                break;
            // Counting back from the end, the layout is type, battery, four unit-id bytes, one
            // skipped byte, two area bytes, child device number, then key. The area number goes in
            // the slot where type 65 puts the device number, and the child number goes where 65
            // passes -1.
            case 66:
                if (data.length < 11)
                    return null;
                unitId = String.valueOf(ByteUtils.bytesToLong(Arrays.copyOfRange(data,position - 3,position + 1)));
                position -= 4;

                temp = data[position--] & 0xFF;
                areaNo = (int) ByteUtils.bytesToLong(Arrays.copyOfRange(data,position - 1,position+1));
                position-=2;
                deviceNo = data[position--] & 0xFF; //控制器子设备号
                key = data[position--]; //添加钥匙时的标记号

                target = new AccessTarget(device, areaNo, deviceNo, unitId);
                target.setKey(key);
                break;
            // Type 67 carries nothing beyond type and battery, so its target has no numbers and no
            // unit id. Any other type leaves target null, so null is returned.
            case 67:
                target = new AccessTarget(device, -1, -1, null);
                break;
        }
        if (target != null) {
            target.setDeviceType(frameType);
        }
        return target;
    }

    /**
     * The end-time string joins every stamp with "_" and then appends the current time. For
     * example, stamps 100 and 250 give "100_250_<now>", and with no stamps it is just the current
     * time. Device numbers and unit id are filled in only when the cache holds a target, and an
     * empty unit id falls back to the config's area id.
     */
    public static Record createRecord(BaseConfig cfg, int result, ScanCache scanCache, List<Long> stamps, long startTime) {
        Record record = new Record();
        record.setXid(cfg.getXid());
        record.setDeviceType(cfg.getUseDevice());
        record.setTriggerType(cfg.getTriggerMode());
        record.setType(cfg.getType());
        record.setFromSelf(cfg.isFromSelf());
        StringBuffer buffer = new StringBuffer();
        for (Long stamp : stamps) {
            buffer.append(stamp + "_");
        }
        buffer.append(System.currentTimeMillis());
        record.setRssi(scanCache.getRssi());
        AccessTarget target = scanCache.getTarget();
        if (target != null) {
            record.setDeviceNo(target.getDeviceNo());
            record.setDeviceChildNo(target.getChildDeviceNo());
            String unitId = target.getUnitId();
            if (TextUtils.isEmpty(unitId))
                unitId = cfg.getAreaId();
            record.setUnitId(unitId);
        }
        record.setOpenTime(startTime);
        record.setEndTime(buffer.toString());
        record.setResultCause(result);
        return record;
    }

    /**
     * The result is always 20 bytes: a maker-dependent lead byte, the target's device type, then
     * frame from index 2. frame may therefore hold at most 18 bytes, and unused tail bytes stay
     * zero.
     */
    public static byte[] buildFrame(AccessTarget target, byte[] frame) {
        byte[] vo = new byte[20];
        if (isOppoOrMeizu())
            vo[0] = -18;
        else
            vo[0] = -86;

        vo[1] = target.getDeviceType();
        for (int i = 0, size = frame.length; i < size; i++) {
            vo[i + 2] = frame[i];
        }

        return vo;
    }

    /**
     * 加密后按帧格式封装（加密前需先 OEUtils.initSolt）
     */
    public static byte[] encrypt(AccessTarget target, byte[] content) {
        return buildFrame(target, OEUtils.encrypto(content));
    }

    /**
     * 新版本系统蓝牙（5.0 及以上）：开门超时更短，超时不主动断开
     */
    public static boolean isNewVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * 开门成功后是否主动断开连接
     */
    public static boolean isDoorAutoDisconnect() {
        return true;
    }

    public static boolean isParkAutoDisconnect() {
        return true;
    }

    /**
     * MANUFACTURER is matched case-sensitively with contains.
     */
    public static boolean isOppo() {
        String manufacturer = android.os.Build.MANUFACTURER;
        return manufacturer.contains("OPPO");
    }

    public static boolean isOppoOrMeizu() {
        String manufacturer = android.os.Build.MANUFACTURER;
        return manufacturer.contains("OPPO") || manufacturer.contains("Meizu");
    }
}
