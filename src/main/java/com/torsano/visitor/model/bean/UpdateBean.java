/*
 * Holds an update description as five strings (version, content, forceUpgrade, downloadUrl and
 * versionCode) and passes it between Android components as a Parcelable. getVerCodeIntVal turns
 * the version code into an int and falls back to 0 whenever it is missing or not a decimal
 * integer.
 */
package com.torsano.visitor.model.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class UpdateBean implements Parcelable {
    /**
     * These fields have package access, so other classes in this package can read and assign them
     * directly, bypassing the setters.
     */
    String version;
    String content;
    String forceUpgrade;
    String downloadUrl;
    String versionCode;

    protected UpdateBean(Parcel in) {
        version = in.readString();
        content = in.readString();
        forceUpgrade = in.readString();
        downloadUrl = in.readString();
        versionCode = in.readString();
    }

    public static final Creator<UpdateBean> CREATOR = new Creator<UpdateBean>() {
        @Override
        public UpdateBean createFromParcel(Parcel in) {
            return new UpdateBean(in);
        }

        @Override
        public UpdateBean[] newArray(int size) {
            return new UpdateBean[size];
        }
    };

    public UpdateBean(){
    }

    public String getContent() {
        return content;
    }

    public String getDownLoadUrl() {
        return downloadUrl;
    }

    public String getForceUpgrade() {
        return forceUpgrade;
    }

    /**
     * Parses versionCode in base 10. It returns 0 for null or empty text and for anything parseInt
     * rejects, such as "1.2", " 12" with a space, or values above 2147483647. In that case the
     * exception is printed, not rethrown. Example: "37" gives 37 and "abc" gives 0, so a result of
     * 0 cannot tell a real code of 0 from a bad one.
     */
    public int getVerCodeIntVal() {
        int ret = 0;
        if (!TextUtils.isEmpty(versionCode)) {
            try {
                ret = Integer.parseInt(versionCode, 10);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public String getVersion() {
        return version;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDownLoadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setForceUpgrade(String forceUpgrade) {
        this.forceUpgrade = forceUpgrade;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes version, content, forceUpgrade, downloadUrl, then versionCode, the same five-string
     * order the Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(version);
        dest.writeString(content);
        dest.writeString(forceUpgrade);
        dest.writeString(downloadUrl);
        dest.writeString(versionCode);
    }
}
