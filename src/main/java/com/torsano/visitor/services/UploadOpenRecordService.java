/*
 * Queues room records that arrive in start intents and uploads them in batches, one upload at a
 * time. Each intent adds its room to pendingRooms. uploadPendingRooms snapshots the queue as JSON
 * and clears it under a class lock, and UploadTask rebuilds the list and hands it to
 * RecordUploader. The upload callback clears the uploading flag and calls uploadPendingRooms
 * again, so rooms added in the meantime form the next batch, and the service stops itself once the
 * queue is empty.
 */
package com.torsano.visitor.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torsano.visitor.model.bean.VoipRoom;
import com.torsano.visitor.ui.component.record.RecordUploader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class UploadOpenRecordService extends Service{
    /**
     * Set while a batch is with RecordUploader; it is cleared by the upload callback or when the
     * queue is found empty.
     */
    AtomicBoolean uploading = new AtomicBoolean(false);
    List<VoipRoom> pendingRooms=new ArrayList<>();
    UploadTask uploader;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(null!=intent){
            VoipRoom room=(VoipRoom) intent.getSerializableExtra("extra_voip_room");
            if(null!=room){
                synchronized (UploadOpenRecordService.class) {
                    pendingRooms.add(room);
                }
                uploadPendingRooms();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void uploadPendingRooms(){
        if(null==pendingRooms|| pendingRooms.size()<1){
            uploading.set(false);
            //当前没有要上传的记录
            stopSelf();
            return;
        }
        // Only one batch is handled at a time; its upload's end takes the next one.
        if(uploading.get()){
            //正在上传记录
            return;
        }
        uploading.set(true);
        Gson gson=new Gson();
        String json =null;
        // Serializing and clearing under the same lock as add means a room added meanwhile is left
        // for the next batch.
        synchronized (UploadOpenRecordService.class){
            json=gson.toJson(pendingRooms);
            pendingRooms.clear();
        }
        // One UploadTask is reused, and only its JSON is replaced for each batch.
        if(null==uploader){
            uploader=new UploadTask(this,json);
        }else {
            uploader.json=json;
        }
        uploader.upload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    class UploadTask{
        WeakReference<UploadOpenRecordService> serviceRef;
        String json;
        public UploadTask(UploadOpenRecordService service,String json){
            serviceRef=new WeakReference<>(service);
            this.json=json;
        }

        /**
         * The weak reference lets an upload callback that arrives after the service is gone do
         * nothing.
         */
        public boolean isServiceAlive(){
            return null!=serviceRef && null!=serviceRef.get();
        }

        public void upload(){
            if(!isServiceAlive()) return;
            Gson gson=new Gson();
            List<VoipRoom> rooms=gson.fromJson(json,new TypeToken<List<VoipRoom>>(){}.getType());
            RecordUploader.uploadRecords(serviceRef.get(),rooms,new RecordUploader.UploadCallback() {
                @Override
                public void onResult(int state, String msg) {
                    if(!isServiceAlive()) return;
                    serviceRef.get().uploading.set(false);
                    serviceRef.get().uploadPendingRooms();
                }
            });
        }
    }

}
