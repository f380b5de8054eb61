/*
 * Holds one access-control target, built either from cached TallenoExtraData or from a scanned
 * object plus its device numbers and unit id. Whether a key is present marks where the data came
 * from, and hasKey reports it. A restored entry whose newProtocol flag is false has its key
 * cleared. Device numbers stay at -1 until a source provides them.
 */
package com.torsano.accesscontrol.access;

import com.torsano.accesscontrol.model.TallenoExtraData;

/**
 * 门禁目标，获取缓存中的门禁数据，或者是将门禁数据解析为本数据结构
 */
public class AccessTarget {
    //--------- 门禁固有数据 ---------//
    private Object target;                  //openapi门禁对象
    private String unitId;                  //门禁所属小区，如果有多个小区的时候用于区分不同小区的门禁
    public Byte deviceType;                 //门禁设备类型

    //是否有key数据，目前key是否存在用于区分门禁信息来源于缓存还是扫描结果
    public Byte key;
    private boolean newProtocol;            //key是否新旧协议
    /**
     * -1 means no device number is known; it stays -1 when the first constructor gets null data.
     */
    private int deviceNo = -1;              //门禁设备号
    private int childDeviceNo = -1;         //梯口机设备号


    public AccessTarget(TallenoExtraData tallenoExtraData){
        if(tallenoExtraData!=null){
            this.target = tallenoExtraData.getTarget();
            this.deviceNo = tallenoExtraData.getDeviceNo();
            this.childDeviceNo = tallenoExtraData.getChildDeviceNo();
            this.unitId = tallenoExtraData.getUnitId();
            this.key = tallenoExtraData.getKey();
            this.deviceType = tallenoExtraData.getDeviceType();
            this.newProtocol = tallenoExtraData.isNewProtocol();
            //之前没有保存提取码还原为null，以免还原默认值0的key。
            if(!this.newProtocol){
                this.key = null;
            }
        }
    }
    /**
     * Leaves key, deviceType and newProtocol unset, so hasKey is false until setKey is called.
     */
    public AccessTarget(Object target,int deviceNo,int childDeviceNo,String unitId){
        this.target = target;
        this.deviceNo = deviceNo;
        this.childDeviceNo = childDeviceNo;
        this.unitId = unitId;
    }
    //目前key是否存在用于区分门禁信息来源于缓存还是扫描结果
    public boolean hasKey() {
        return this.key != null;
    }

    public void setKey(byte key) {
        this.key = key;
    }

    public void setDeviceNo(int deviceNo) {
        this.deviceNo = deviceNo;
    }

    public void setDeviceType(Byte deviceType) {
        this.deviceType = deviceType;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setNewProtocol(boolean newProtocol) {
        this.newProtocol = newProtocol;
    }

    public int getDeviceNo() {
        return this.deviceNo;
    }

    public int getChildDeviceNo() {
        return this.childDeviceNo;
    }

    public String getUnitId() {
        return unitId;
    }
    /*******openapi门禁原始数据时访问如下门禁信息***********/

    public Byte getDeviceType() {
        return deviceType;
    }

    public Byte getKey() {
        return key;
    }

    public Object getTarget() {
        return target;
    }

}
