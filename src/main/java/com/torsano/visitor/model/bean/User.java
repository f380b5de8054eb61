/*
 * Holds a user profile of twenty string fields, from ids, money and rank values to address and
 * device type. It supports two transfer paths: Android Parcel through CREATOR and writeToParcel,
 * and Java serialization through Serializable. The Parcel path is positional, so the public Parcel
 * constructor and writeToParcel must keep the same twenty-field order. Java serialization matches
 * fields by name instead. Most fields are private behind getters and setters, while inviteCode and
 * content are public fields.
 */
package com.torsano.visitor.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java serialization computes one from the class's fields and
 * methods. Changing those makes previously serialized User objects fail to deserialize with
 * InvalidClassException.
 */
public class User implements Parcelable, Serializable {

    private String userId;
    private String userMoney;
    private String rankPoints;
    private String nickName;
    private String realName;
    private String sex;
    private String tel;
    private String name;
    private String image;
    private String isVerification;
    private String address;
    private String did;
    private String xid;
    private String areaId;
    private String pid;
    /**
     * These two are public, so other code can assign them directly without the setters. They still
     * travel through both the Parcel and the Serializable paths like the private fields.
     */
    public String inviteCode;
    public String content;
    private String unitId;
    private String roomNo;
    private String devType;

    public User() {
    }

    /**
     * Unlike the other Parcel constructors in this package, this one is public. It reads the
     * twenty strings in the order of writeToParcel, userId first and devType last. Any mismatch
     * shifts values into neighbouring fields without an error.
     */
    public User(Parcel in) {
        userId = in.readString();
        userMoney = in.readString();
        rankPoints = in.readString();
        nickName = in.readString();
        realName = in.readString();
        sex = in.readString();
        tel = in.readString();
        name = in.readString();
        image = in.readString();
        isVerification = in.readString();
        address = in.readString();
        did = in.readString();
        xid = in.readString();
        areaId = in.readString();
        pid = in.readString();
        inviteCode = in.readString();
        content = in.readString();
        unitId = in.readString();
        roomNo = in.readString();
        devType = in.readString();
    }

    /**
     * Rebuilds a User through the public Parcel constructor and allocates typed arrays for the
     * framework.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public String getAddress() {
        return address;
    }

    public String getAreaId() {
        return areaId;
    }

    public String getContent() {
        return content;
    }

    public String getDevType() {
        return devType;
    }

    public String getDid() {
        return did;
    }

    public String getImage() {
        return image;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public String getIsVerification() {
        return isVerification;
    }

    public String getName() {
        return name;
    }

    public String getNickName() {
        return nickName;
    }

    public String getPid() {
        return pid;
    }

    public String getRankPoints() {
        return rankPoints;
    }

    public String getRealName() {
        return realName;
    }

    public String getRoomNo() {
        return roomNo;
    }

    public String getSex() {
        return sex;
    }

    public String getTel() {
        return tel;
    }

    public String getUnitId() {
        return unitId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserMoney() {
        return userMoney;
    }

    public String getXid() {
        return xid;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public void setIsVerification(String isVerification) {
        this.isVerification = isVerification;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setRankPoints(String rankPoints) {
        this.rankPoints = rankPoints;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setRoomNo(String roomNo) {
        this.roomNo = roomNo;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserMoney(String userMoney) {
        this.userMoney = userMoney;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Every field is written as a string, so numeric-looking values such as userMoney and
     * rankPoints keep their exact text. Null fields come back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(userMoney);
        dest.writeString(rankPoints);
        dest.writeString(nickName);
        dest.writeString(realName);
        dest.writeString(sex);
        dest.writeString(tel);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeString(isVerification);
        dest.writeString(address);
        dest.writeString(did);
        dest.writeString(xid);
        dest.writeString(areaId);
        dest.writeString(pid);
        dest.writeString(inviteCode);
        dest.writeString(content);
        dest.writeString(unitId);
        dest.writeString(roomNo);
        dest.writeString(devType);
    }
}
