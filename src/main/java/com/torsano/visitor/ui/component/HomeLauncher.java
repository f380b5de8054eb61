/*
 * Opens HomeActivity from the given Context, passing the device list as a parcelable list extra
 * and setting the boolean extra named for returning home on an auth change.
 */
package com.torsano.visitor.ui.component;

import android.content.Context;
import android.content.Intent;

import com.torsano.accesscontrol.model.TallenoDevice;
import com.torsano.visitor.ui.component.home.HomeActivity;

import java.util.ArrayList;

public class HomeLauncher {

    public static void startHome(Context context, ArrayList<TallenoDevice> devices) {
        Intent homeIntent = new Intent(context, HomeActivity.class);
        homeIntent.putParcelableArrayListExtra("extra_device_list", devices);
        homeIntent.putExtra("extra_goto_home_while_auth_chg", true);
        context.startActivity(homeIntent);
    }

}
