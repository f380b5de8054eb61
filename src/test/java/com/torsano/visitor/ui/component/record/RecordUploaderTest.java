/*
 * Sends a door-open record to the stub server through RecordUploader and through
 * UploadOpenRecordService, then checks what the server stored. Each test starts StubServer before
 * it runs and stops it afterwards. upload() hands RecordUploader a callback that writes the
 * reported state into a one-slot array. It then waits on MainLooper until that state changes. The
 * tests cover three cases: success (state 1) with the stored fields, two records started back to
 * back on one service both arriving, and failure (state 0) when the server is down.
 */
package com.torsano.visitor.ui.component.record;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.torsano.visitor.MainLooper;
import com.torsano.visitor.model.bean.VoipRoom;
import com.torsano.visitor.services.UploadOpenRecordService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.server.PropertyApi;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RecordUploaderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /** The door opened from the pass screen (as PassedActivity fills it). */
    private static VoipRoom record() {
        VoipRoom record = new VoipRoom();
        record.setRoomCode("01010502");
        record.setTelephone("13800000001");
        record.setUnitId("SZ1234");
        record.setOsType("1");
        record.setDoorCode("5");
        record.setDeviceId("12349001");
        record.setIsOpen("1");
        return record;
    }

    private int upload() throws InterruptedException {
        // -1 means no answer yet; the callback overwrites it with 1 on success or 0 on failure, as
        // the tests expect. A one-element array is used because the lambda may only capture an
        // effectively final variable.
        final int[] state = {-1};
        RecordUploader.uploadRecord(app, record(), (s, msg) -> state[0] = s);
        // Returns only after the callback has replaced the -1, so the state read below is the
        // uploader's own answer.
        MainLooper.runUntil(() -> state[0] != -1);
        return state[0];
    }

    @Test
    public void anOpenDoorRecordReachesTheServerSigned() throws Exception {
        assertEquals(1, upload());
        assertEquals(1, PropertyApi.records.size());
        JsonObject stored = PropertyApi.records.get(0);
        assertEquals("01010502", stored.get("roomCode").getAsString());
        assertEquals("5", stored.get("doorCode").getAsString());
        assertEquals("1", stored.get("isOpen").getAsString());
    }

    @Test
    public void recordsHandedToTheServiceOneAfterTheOtherAreAllUploaded() throws Exception {
        // The first record goes in with start id 1; the same controller is reused below, so both
        // intents reach one service instance.
        ServiceController<UploadOpenRecordService> service = Robolectric.buildService(UploadOpenRecordService.class,
                new Intent(app, UploadOpenRecordService.class).putExtra("extra_voip_room", record())).create().startCommand(0, 1);
        // A second door opens while the first record is on its way.
        VoipRoom second = record();
        second.setDoorCode("6");
        // Start id 2 arrives before the test lets the first upload finish, so the service must
        // handle the second record while the first is still pending.
        service.withIntent(new Intent(app, UploadOpenRecordService.class).putExtra("extra_voip_room", second)).startCommand(0, 2);

        // PropertyApi.records keeps every record in arrival order, so index 1 must hold the second
        // door (code "6").
        MainLooper.runUntil(() -> PropertyApi.records.size() == 2);
        assertEquals("6", PropertyApi.records.get(1).get("doorCode").getAsString());
    }

    @Test
    public void anUnreachableServerReportsFailure() throws Exception {
        // With the server stopped before the call, the request cannot connect and the callback
        // must report 0.
        StubServer.stop();
        assertEquals(0, upload());
    }
}
