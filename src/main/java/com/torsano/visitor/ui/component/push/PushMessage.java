/*
 * Carries one pushed message: the host's id, uid, status and three times parsed from its line,
 * plus two times set on this device. reportReceived and reportProcessed read the id and those two
 * local times.
 */
package com.torsano.visitor.ui.component.push;

import java.sql.Timestamp;

/**
 * One message of the push host. uid carries its payload; validFrom and validUntil are when it was
 * received and processed here.
 */
public class PushMessage {
    private int id;
    private String uid;
    private int status;
    /**
     * The three host times are set from the line's millisecond values, with 0 when a value is
     * missing; this class has no getters for them.
     */
    private Timestamp sendTime;
    private Timestamp effectTime;
    private Timestamp expireTime;
    /**
     * Null until setValidFrom or setValidUntil is called; report then sends a time of 0.
     */
    private Timestamp validFrom;
    private Timestamp validUntil;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSendTime(Timestamp sendTime) {
        this.sendTime = sendTime;
    }

    public void setEffectTime(Timestamp effectTime) {
        this.effectTime = effectTime;
    }

    public void setExpireTime(Timestamp expireTime) {
        this.expireTime = expireTime;
    }

    public Timestamp getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Timestamp validFrom) {
        this.validFrom = validFrom;
    }

    public Timestamp getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Timestamp validUntil) {
        this.validUntil = validUntil;
    }
}
