/*
 * Uploads call records to the app API. The records are serialized with Gson into a single JSON
 * string inside UploadRecordBody, and the request runs on the io scheduler with results delivered
 * on the Android main thread. The optional callback receives 1 on success and 0 on a failed call
 * or an error, always with a null message.
 */
package com.torsano.visitor.ui.component.record;

import android.content.Context;

import com.google.gson.Gson;
import com.torsano.visitor.model.bean.BaseAction;
import com.torsano.visitor.model.bean.UploadRecordBody;
import com.torsano.visitor.model.bean.VoipRoom;
import com.torsano.visitor.model.network.ApiClient;
import com.torsano.visitor.utils.ErrorAction;
import com.torsano.visitor.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RecordUploader {
    public interface UploadCallback{
        void onResult(int state,String msg);
    }
    public static void uploadRecord(Context context, VoipRoom record, final UploadCallback callback){

        // A null context or record returns without any request and without calling the callback.
        if(context != null && record != null){
            List<VoipRoom> list = new ArrayList<>(1);
            list.add(record);
            uploadRecords(context,list,callback);
        }
    }
    public static void uploadRecords(Context context, List<VoipRoom> records, final UploadCallback callback){
        if(context == null)
            return;
        // A null or empty list also returns without calling the callback.
        if(records == null || records.size() < 1)
            return;

        UploadRecordBody body = new UploadRecordBody();
        body.setRecordListStr(new Gson().toJson(records));

        ApiClient.createAppApi().uploadRecord(body)
        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseAction<String>(context.getApplicationContext()) {
          @Override
          public void onSuccessedCall(String json) {
              LogUtils.debug("uploadRecord onSuccessedCall response = " + json);
              if(callback != null)
                  callback.onResult(1,null);
          }

          @Override
          public void onFailedCall(String json) {
              if(callback != null)
                  callback.onResult(0,null);
          }

          // Completion only logs; the callback was already called from the success or failure
          // path.
          @Override
          public void onCompletedCall(String json) {
              LogUtils.debug("uploadRecord onSuccessedCall response = " + json);
          }
      }, new ErrorAction(context.getApplicationContext()){
            @Override
            public void onError(Throwable throwable) {
                LogUtils.debug("uploadRecord onSuccessedCall throwable = " + throwable);
                if(callback != null)
                    callback.onResult(0,null);
            }
        });


    }
}
