/*
 * Serializable model of a floor-permission reply. It holds a list of lift-hall entries, each with
 * building code and name, start and end floor, floor details and a device list, plus an execution
 * config. All four nested classes are inner rather than static, so each instance is tied to an
 * enclosing FloorPerResponse, and serializing one also writes that outer object. The classes only
 * store values; the only logic is a shallow clone and two floor checks that always return false.
 */
package com.torsano.accesscontrol;

import java.io.Serializable;
import java.util.List;

/**
 * 楼层权限配置信息
 */
public class FloorPerResponse implements Serializable {
    /**
     * 梯厅设备信息列表
     */
    private List<ElevatorFloorRight> liftRight;
    /**
     * Holds the isApply flag and a timeoutSec value; null until setConfig runs.
     */
    private ElevatorFloorConfig config;

    public ElevatorFloorConfig getConfig() {
        return config;
    }

    public List<ElevatorFloorRight> getLiftRight() {
        return liftRight;
    }

    public void setConfig(ElevatorFloorConfig config) {
        this.config = config;
    }

    public void setLiftRight(List<ElevatorFloorRight> liftRight) {
        this.liftRight = liftRight;
    }

    /**
     * 梯厅执行信息
     */
    public class ElevatorFloorConfig implements Serializable {
        private int isApply;
        /**
         * No accessor in these classes reads or writes timeoutSec.
         */
        private int timeoutSec;

        public int getIsApply() {
            return isApply;
        }

        public void setIsApply(int isApply) {
            this.isApply = isApply;
        }
    }

    /**
     * 梯厅设备信息
     */
    public class ElevatorFloorRight implements Serializable, Cloneable{
        private String buildingCode;
        /**
         * 楼栋名称
         */
        private String buildingName;
        /**
         * Boxed, like startFloor, so it stays null until set.
         */
        private Integer endFloor;
        /**
         * 楼层详情
         */
        private List<ElevatorFloorInfo> liftFloor;
        private List<LiftInfo> liftInfo;
        /**
         * 楼层起始层
         */
        private Integer startFloor;

        /**
         * super.clone copies references only, so the clone shares its liftFloor and liftInfo lists
         * with the original, and editing one list shows in both. The class implements Cloneable,
         * so the catch cannot fire and the result is not null.
         */
        @Override
        public ElevatorFloorRight clone() {
            ElevatorFloorRight o = null;
            try {
                o = (ElevatorFloorRight)super.clone();
            } catch(CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return o;
        }

        public List<LiftInfo> getLiftInfo() {
            return liftInfo;
        }

        /*
       楼栋code
        */
        public String getBuildingCode() {
            return buildingCode;
        }

        /*
        楼栋名称
         */
        public String getBuildingName() {
            return buildingName;
        }

        public Integer getEndFloor() {
            return endFloor;
        }

        /*
        楼层详情
         */
        public List<ElevatorFloorInfo> getLiftFloor() {
            return liftFloor;
        }

        /*
        楼层起始层
         */
        public Integer getStartFloor() {
            return startFloor;
        }

        /*
               楼栋code
                */
        public void setBuildingCode(String buildingCode) {
            this.buildingCode = buildingCode;
        }

        /*
         楼栋名称
          */
        public void setBuildingName(String buildingName) {
            this.buildingName = buildingName;
        }

        public void setEndFloor(Integer endFloor) {
            this.endFloor = endFloor;
        }

        /*
                楼层详情
                 */
        public void setLiftFloor(List<ElevatorFloorInfo> liftFloor) {
            this.liftFloor = liftFloor;
        }

        /*
         楼层起始层
          */
        public void setStartFloor(Integer startFloor) {
            this.startFloor = startFloor;
        }

        public void setLiftInfo(List<LiftInfo> liftInfo) {
            this.liftInfo = liftInfo;
        }
    }

    /**
     * 设备列表
     */
    public class LiftInfo implements Serializable {
        /**
         * The setters for childCode, code and bluetoothPower return this for chaining;
         * setWifiPower returns void and cannot be used in such a chain.
         */
        private int childCode;
        private int code;
        private int bluetoothPower;
        /**
         * name, model and sn have no accessors here.
         */
        private String name;
        private String model;
        private String sn;

        public int getChildCode() {
            return childCode;
        }

        public LiftInfo setChildCode(int childCode) {
            this.childCode = childCode;
            return this;
        }

        public int getCode() {
            return code;
        }

        public LiftInfo setCode(int code) {
            this.code = code;
            return  this;
        }

        public int getWifiPower() {
            return wifiPower;
        }

        public void setWifiPower(int wifiPower) {
            this.wifiPower = wifiPower;
        }

        /**
         * Declared after its accessors; where a field sits in the source does not change
         * behaviour.
         */
        private int wifiPower;

        public int getBluetoothPower() {
            return bluetoothPower;
        }

        public LiftInfo setBluetoothPower(int bluetoothPower) {
            this.bluetoothPower = bluetoothPower;
            return this;
        }
    }

    public class ElevatorFloorInfo implements Serializable, Cloneable {

        /**
         * 楼层名称
         */
        private String floorName;
        /**
         * 楼层编码
         */
        private int floorNo;
        private int status;

        /**
         * Starts at 0 for every new floor entry; only setCurState changes it.
         */
        private int curState = 0;

        public int getCurState() {
            return curState;
        }

        public void setCurState(int curState) {
            this.curState = curState;
        }

        public ElevatorFloorInfo() {
        }

        /**
         * Both checks return false for every floor, whatever its fields hold.
         */
        public boolean isUsuallFloor() {
            return false;
        }

        public boolean isDefaultFloor() {
            return false;
        }

        /*
        楼层名称
         */
        public String getFloorName() {
            return floorName;
        }

        /*
        楼层编码
         */
        public int getFloorNo() {
            return floorNo;
        }

        public int getStatus() {
            return status;
        }

        /*
          楼层名称
           */
        public void setFloorName(String floorName) {
            this.floorName = floorName;
        }

        /*
        楼层编码
         */
        public void setFloorNo(int floorNo) {
            this.floorNo = floorNo;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }
}
