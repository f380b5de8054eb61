/*
 * Chooses the concrete control for each phase of a task from two config values, useDevice and
 * type. createOpenControl, createScanControl and createLiftControl return a new control on every
 * branch, while createOperate returns null for combinations it does not cover. Several branches
 * cast the config to a subtype, so the config class must match its type or a ClassCastException is
 * thrown. createOperate also reads the key of the host cache's target, which must be set for the
 * Bluetooth branches of types 1 and 2.
 */
package com.torsano.accesscontrol.task;

import com.torsano.accesscontrol.model.AccessConfig;
import com.torsano.accesscontrol.model.BaseConfig;
import com.torsano.accesscontrol.model.LiftConfig;
import com.torsano.accesscontrol.model.ParkConfig;
import com.torsano.accesscontrol.model.ParkLockConfig;
import com.torsano.accesscontrol.strategy.connect.BluetoothConnectStrategy;
import com.torsano.accesscontrol.strategy.connect.BluetoothReconnectStrategy;
import com.torsano.accesscontrol.strategy.connect.WifiConnectStrategy;
import com.torsano.accesscontrol.strategy.operate.AreaBluetoothStrategy;
import com.torsano.accesscontrol.strategy.operate.BleBopenStrategy;
import com.torsano.accesscontrol.strategy.operate.BleDiscoveryStrategy;
import com.torsano.accesscontrol.strategy.operate.DoorUdpStrategy;
import com.torsano.accesscontrol.strategy.operate.ParkBluetoothStrategy;
import com.torsano.accesscontrol.strategy.operate.ParkLockBleOperate;
import com.torsano.accesscontrol.strategy.operate.ParkPlateBluetoothStrategy;
import com.torsano.accesscontrol.strategy.operate.ParkUdpStrategy;
import com.torsano.accesscontrol.strategy.operate.UdpLiftStrategy;
import com.torsano.accesscontrol.strategy.wireless.BleAdvertiseStrategy;
import com.torsano.accesscontrol.strategy.wireless.BleAutoScanStrategy;
import com.torsano.accesscontrol.strategy.wireless.ProximityScanStrategy;
import com.torsano.accesscontrol.strategy.wireless.WifiAutoScanStrategy;
import com.torsano.accesscontrol.strategy.wireless.WifiStrategy;

public class StrategyFactory {
    public static ConnectStrategy createOpenControl(BaseConfig config, Object payload, TaskHost host, boolean retry) {
        // useDevice 1 selects Wi-Fi with the caller's retry flag; any other value selects
        // Bluetooth, and type 4 gets the reconnect variant.
        if (config.getUseDevice() == 1) {
            return new WifiConnectStrategy(config, retry);
        } else {
            if (config.getType() == 4) {
                return new BluetoothReconnectStrategy(config);
            }
            return new BluetoothConnectStrategy(config);
        }
    }

    public static ScanControl createScanControl(BaseConfig config, Object payload, TaskHost host) {
        // useDevice 1 gives the Wi-Fi scanner, anything else the BLE scanner.
        if (config.getUseDevice() == 1) {
            return new WifiAutoScanStrategy(config);
        } else {
            return new BleAutoScanStrategy(config);
        }
    }

    public static ScanControl createLiftControl(BaseConfig config, Object payload, boolean resume, TaskHost host) {
        // Only useDevice 2 takes the Bluetooth branches: type 3 advertises and needs a LiftConfig,
        // other types scan with the resume flag. Every other useDevice value uses WifiStrategy.
        if (config.getUseDevice() == 2) {
            if (config.getType() == 3) {
                return new BleAdvertiseStrategy((LiftConfig) config);
            }
            return new ProximityScanStrategy(config, resume);
        } else {
            return new WifiStrategy(config, resume);
        }
    }

    public static OperateControl createOperate(BaseConfig config, Object payload, TaskHost host) {
        OperateControl control = null;
        int type = config.getType();
        // Types outside 1 to 4 leave control null.
        switch (type) {
            case 1: {
                if (config.getUseDevice() == 1) {
                    control = new DoorUdpStrategy((AccessConfig) config);
                } else {
                    // Discovery needs both a non-null key and hasKey; otherwise the area strategy
                    // is used.
                    if (host.getCache().getTarget().getKey() != null && host.getCache().getTarget().hasKey()) {
                        control = new BleDiscoveryStrategy((AccessConfig) config);
                    } else {
                        control = new AreaBluetoothStrategy((AccessConfig) config);
                    }
                }
                break;
            }
            case 4: {
                // Type 4 is built only for useDevice 2; any other value returns null.
                if (config.getUseDevice() == 2) {
                    control = new ParkLockBleOperate((ParkLockConfig) config);
                }
                break;
            }
            case 2: {
                if (config.getUseDevice() == 1) {
                    control = new ParkUdpStrategy((ParkConfig) config);
                } else {
                    // Unlike type 1, only a non-null key is checked here and hasKey is not
                    // consulted.
                    if (host.getCache().getTarget().getKey() != null) {
                        control = new ParkPlateBluetoothStrategy((ParkConfig) config);
                    } else {
                        control = new ParkBluetoothStrategy((ParkConfig) config);
                    }
                }
                break;
            }
            case 3: {
                // Same split as the lift scan: useDevice 2 is Bluetooth, anything else UDP.
                if (config.getUseDevice() == 2) {
                    control = new BleBopenStrategy((LiftConfig) config);
                } else {
                    control = new UdpLiftStrategy((LiftConfig) config);
                }
                break;
            }
        }

        return control;
    }
}
