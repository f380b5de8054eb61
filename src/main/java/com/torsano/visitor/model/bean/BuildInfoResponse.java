/*
 * A Parcelable page of BuildInfo results together with a count; the list is carried as typed
 * parcelables rebuilt through BuildInfo.CREATOR.
 */
package com.torsano.visitor.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 搜索单元列表返回
 */

public class BuildInfoResponse implements Parcelable {
    ArrayList<BuildInfo> list;
    /**
     * Set separately from list, so it need not equal list.size().
     */
    int count;

    public BuildInfoResponse(){
    }

    /**
     * Reads count before list, matching writeToParcel. A null list written with writeTypedList
     * comes back as null, not as an empty list.
     */
    protected BuildInfoResponse(Parcel in) {
        count = in.readInt();
        list = in.createTypedArrayList(BuildInfo.CREATOR);
    }

    public static final Creator<BuildInfoResponse> CREATOR = new Creator<BuildInfoResponse>() {
        @Override
        public BuildInfoResponse createFromParcel(Parcel in) {
            return new BuildInfoResponse(in);
        }

        @Override
        public BuildInfoResponse[] newArray(int size) {
            return new BuildInfoResponse[size];
        }
    };

    /**
     * Returns the stored list itself, so a caller that changes it changes this response.
     */
    public ArrayList<BuildInfo> getList() {
        return list;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setList(ArrayList<BuildInfo> list) {
        this.list = list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(count);
        dest.writeTypedList(list);
    }
}
