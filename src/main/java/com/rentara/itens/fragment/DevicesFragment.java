/*
 * Scans for nearby Bluetooth devices, lists them, and connects the one the user taps. onResume
 * calls startDiscovery, which runs permission, location and Bluetooth checks before any scan
 * starts. Scanner events on the EventBus refresh the list and start or stop a pulsing three-ring
 * animation. Two receivers, registered in onStart and removed in onStop, react to Bluetooth being
 * switched off and to connection notifications. The connection field holds the device being
 * connected from the tap until its notification arrives, and a timed progress message drops it if
 * no result comes first.
 */
package com.rentara.itens.fragment;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.rentara.itens.R;
import com.rentara.itens.activity.MainActivity;
import com.rentara.itens.adapter.DeviceListAdapter;
import com.rentara.itens.device.BleScanner.DeviceFoundEvent;
import com.rentara.itens.device.BleScanner.ScanStartedEvent;
import com.rentara.itens.device.BleScanner.ScanStoppedEvent;
import com.rentara.itens.device.BleScanner.ScannedDevice;
import com.rentara.itens.device.ItensDevice;
import com.rentara.itens.device.ItensScanner;
import com.rentara.itens.dialog.MessageDialog;
import com.rentara.itens.updater.UpdateRequestEvent;
import com.rentara.itens.updater.UpdateStatusEvent;
import com.etsmart.util.DensityUtils;
import com.etsmart.util.DialogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DevicesFragment extends Page {
    private static final String TAG = "f";

    /**
     * Holds the three ring images. onCreateView shifts it up and doubles its scale, so the rings
     * pulse near the top of the page.
     */
    protected FrameLayout circleLayout;

    protected ImageView circleImage1;
    protected ImageView circleImage2;
    protected ImageView circleImage3;

    protected ListView deviceList;

    protected DeviceListAdapter deviceAdapter;

    /**
     * Non-null only while the ring animation runs. startCircleAnimation checks it so that a second
     * start adds no second timer.
     */
    protected Timer animationTimer;

    /**
     * Created in onCreateView, so it posts to the main thread; timer tasks go through it because
     * views may only be animated on that thread.
     */
    protected Handler handler;

    protected DialogHelper dialogs;

    /**
     * Time in milliseconds of the last startDiscovery call. It starts at 0, so the first call
     * always stops the scanner before scanning.
     */
    protected long lastRefreshTime;

    /**
     * The device picked for a pending connection. It is set on a tap and cleared either by a
     * notification with code 1 or when the progress message runs out.
     */
    protected ItensDevice connection = null;

    /**
     * Registered with the activity for system Bluetooth state changes. Only STATE_OFF acts,
     * stopping every device; a missing state extra reads as -1 and is ignored.
     */
    protected BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF) ItensDevice.stopAll();
            }
        }
    };

    /**
     * Gets local broadcasts: connection notifications and permission results sent under
     * MainActivity's action. Branches that return leave discovery alone; every other branch
     * reaches startDiscovery at the end.
     */
    protected BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ItensDevice.BROADCAST_CONN_NOTIFY)) {
                switch (intent.getIntExtra(ItensDevice.EXTRA_CONN_NOTIFY, -1)) {
                    // Code 1 finishes a pending connection. The list is refreshed and the device
                    // becomes the selected one. If it is not ready or its battery reads 2 or less,
                    // the page closes; otherwise an update request is posted for its index. With
                    // no pending connection, the notification is ignored.
                    case 1:
                        if (connection == null) return;
                        deviceAdapter.setDevices(ItensScanner.getInstance().getDevices());
                        ItensDevice.setSelectedIndex(connection.getIndex());
                        if (!connection.isReady() || connection.getBattery() <= 2) {
                            popFragment();
                        } else {
                            EventBus.getDefault().post(new UpdateRequestEvent(connection.getIndex()));
                        }
                        // Cleared before the progress message ends, so that a later timeout in
                        // onMessageEnded does not disconnect the device that has just connected.
                        connection = null;
                        notifyHostRefresh();
                        return;
                    // Codes -3 and -2 show a message and then restart discovery; -5 and 0 restart
                    // it silently; any other code returns with no effect. None of these codes
                    // clear connection.
                    case -3:
                        notifyHostRefresh();
                        dialogs.showMessage(R.string.unsupported_device);
                        break;
                    case -2:
                        notifyHostRefresh();
                        dialogs.showMessage(R.string.connect_fail);
                        break;
                    case -5:
                    case 0:
                        break;
                    default:
                        return;
                }
            } else if (action.equals(MainActivity.ACTION_PERMISSION_RESULT)) {
                String permission = intent.getStringExtra(MainActivity.EXTRA_PERMISSION);
                // A missing result extra counts as granted, so it leads to a new discovery
                // attempt.
                int result = intent.getIntExtra(MainActivity.EXTRA_GRANT_RESULTS, PackageManager.PERMISSION_GRANTED);
                // Only the coarse-location result matters here: a refusal closes the page, and a
                // grant falls through to restart discovery. Results for other permissions are
                // ignored.
                if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        popFragment();

                        return;
                    }
                } else {
                    return;
                }
            } else {
                return;
            }

            // Failed connections, other notifications and a granted permission restart discovery
            startDiscovery();
        }
    };

    @Override
    protected void resetFields() {
        super.resetFields();

        // Page settings read by the Page base class; this page is tab 0, with the header hidden
        // and the back button shown.
        title = currentActivity().getString(R.string.fragment_devices_title);
        subtitle = currentActivity().getString(R.string.fragment_devices_sub_title);
        circleShiftX = -1.2f;
        circleShiftY = 2.0f;
        circleScale = 5.0f;
        sideMenu = true;
        footerHidden = true;
        backVisible = true;
        headerVisible = false;

        topInsetDp = 70;

        tabIndex = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflateContent(inflater, container, R.layout.fragment_devices);

        handler = new Handler();

        dialogs = DialogHelper.create(currentActivity());

        deviceAdapter = new DeviceListAdapter(currentActivity());

        circleImage1 = (ImageView) contentView.findViewById(R.id.fragment_devices_circle1);
        circleImage2 = (ImageView) contentView.findViewById(R.id.fragment_devices_circle2);
        circleImage3 = (ImageView) contentView.findViewById(R.id.fragment_devices_circle3);
        circleLayout = (FrameLayout) contentView.findViewById(R.id.fragment_devices_circle_layout);

        deviceList = (ListView) contentView.findViewById(R.id.fragment_devices_list);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on an already selected entry makes it the current device and closes the
                // page. Any other entry starts a connection to the device object returned by
                // findConnected; a null there shows the maximum-connections message instead.
                DeviceListAdapter.DeviceEntry entry = (DeviceListAdapter.DeviceEntry) deviceAdapter.getItem(position);
                if (entry == null) return;
                if (entry.selected) {
                    ItensDevice.setSelectedIndex(entry.id);
                    popFragment();
                } else {
                    connection = ItensDevice.findConnected();
                    if(connection != null) {
                        connectDevice(connection, entry.scanResult);
                    }
                    else {
                        dialogs.showMessage(R.string.dialog_up_to_max_connections);
                    }
                }
            }
        });
        // Long press is handled only for selected entries, which offer a disconnect. Returning
        // true consumes the press. The disconnect runs only when hasDevice returns true.
        deviceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final DeviceListAdapter.DeviceEntry entry = (DeviceListAdapter.DeviceEntry) deviceAdapter.getItem(position);
                if (entry == null) return false;
                if (entry.selected) {
                    dialogs.showItemsDialog(new String[]{String.format("%s \"%s\"", getString(R.string.disconnect), entry.name)}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (ItensDevice.hasDevice(entry.id))
                                ItensDevice.getDevice(entry.id).disconnect();
                        }
                    });
                    return true;
                }
                return false;
            }
        });

        // Moves the ring layout up by half the screen height less the top inset. For example, with
        // a height of 1920 px and an inset of 300 px, the translation is -(960 - 300) = -660 px.
        DisplayMetrics metrics = DensityUtils.getDisplayMetrics(currentActivity());
        int topInset = getTopInsetPx() + DensityUtils.getStatusBarHeight(currentActivity());
        circleLayout.setTranslationY(-(metrics.heightPixels / 2 - topInset));
        circleLayout.setScaleX(2.0f);
        circleLayout.setScaleY(2.0f);
        // No timer exists yet; this only sets the rings' scale to zero so they stay hidden until a
        // scan starts.
        stopCircleAnimation();

        // Empties the scanner's list so each new view starts with no stale entries.
        ItensScanner.getInstance().clearDevices();
        return contentView;
    }

    /**
     * Reloads the scanner's full device list instead of adding the single found device, so the
     * adapter always mirrors the scanner.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DeviceFoundEvent foundDevice) {
        deviceAdapter.setDevices(ItensScanner.getInstance().getDevices());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ScanStartedEvent event) {
        startCircleAnimation();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ScanStoppedEvent event) {
        stopCircleAnimation();
    }

    /**
     * Status 2 stops scanning, status 0 or below restarts discovery, and any other status leaves
     * the scan as it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateStatusEvent event) {
        if (event.status == 2) stopDiscovery();
        else if (event.status <= 0) startDiscovery();
    }

    @Override
    public void onPause() {
        // Scanning stops whenever the page is not in front; onResume restarts it.
        ItensScanner.getInstance().stopScan();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        startDiscovery();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bus events and both broadcasts reach this page only between onStart and onStop; each
        // register call here is paired with an unregister in onStop.
        EventBus.getDefault().register(this);

        currentActivity().registerReceiver(bluetoothStateReceiver, createBluetoothStateFilter());
        LocalBroadcastManager.getInstance(currentActivity()).registerReceiver(connectionReceiver, createConnectionFilter());
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        currentActivity().unregisterReceiver(bluetoothStateReceiver);
        LocalBroadcastManager.getInstance(currentActivity()).unregisterReceiver(connectionReceiver);

        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the Bluetooth enable request sent by startDiscovery: cancelling closes
        // the page, and anything else retries. Other request codes are ignored, including 2 for
        // location settings; returning from that screen still triggers onResume, which restarts
        // discovery.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_CANCELED) {
                popFragment();
            } else {
                startDiscovery();
            }
        }
    }

    /**
     * Every 2000 ms, each ring grows from scale 0 to 1 while fading from opaque to clear over 1000
     * ms. The rings start 0, 200 and 400 ms apart, so a pulse ends at 1400 ms and 600 ms pass
     * before the next one.
     */
    protected void startCircleAnimation() {
        if (animationTimer == null) {
            animationTimer = new Timer();
            animationTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Timer tasks run on the timer's own thread, so the animation work is handed
                    // to the main-thread handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AnimatorSet animatorSet1 = new AnimatorSet();
                            animatorSet1.playTogether(ObjectAnimator.ofFloat(circleImage1, View.SCALE_X, 0.0f, 1.0f), ObjectAnimator.ofFloat(circleImage1, View.SCALE_Y, 0.0f, 1.0f), ObjectAnimator.ofFloat(circleImage1, View.ALPHA, 1.0f, 0.0f));
                            animatorSet1.setInterpolator(new DecelerateInterpolator());
                            animatorSet1.setDuration(1000);
                            animatorSet1.start();

                            AnimatorSet animatorSet2 = new AnimatorSet();
                            animatorSet2.playTogether(ObjectAnimator.ofFloat(circleImage2, View.SCALE_X, 0.0f, 1.0f), ObjectAnimator.ofFloat(circleImage2, View.SCALE_Y, 0.0f, 1.0f), ObjectAnimator.ofFloat(circleImage2, View.ALPHA, 1.0f, 0.0f));
                            animatorSet2.setInterpolator(new DecelerateInterpolator());
                            animatorSet2.setStartDelay(200);
                            animatorSet2.setDuration(1000);
                            animatorSet2.start();

                            AnimatorSet animatorSet3 = new AnimatorSet();
                            animatorSet3.playTogether(ObjectAnimator.ofFloat(circleImage3, View.SCALE_X, 0.0f, 1.0f), ObjectAnimator.ofFloat(circleImage3, View.SCALE_Y, 0.0f, 1.0f), ObjectAnimator.ofFloat(circleImage3, View.ALPHA, 1.0f, 0.0f));
                            animatorSet3.setInterpolator(new DecelerateInterpolator());
                            animatorSet3.setStartDelay(400);
                            animatorSet3.setDuration(1000);
                            animatorSet3.start();
                        }
                    });
                }
            }, 0, 2000);
        }
    }

    /**
     * Cancelling the timer stops new pulses. Scale zero hides the rings whatever alpha the last
     * pulse left them with.
     */
    protected void stopCircleAnimation() {
        if (animationTimer != null) {
            animationTimer.cancel();
            animationTimer = null;
        }

        circleImage1.setScaleX(0.0f);
        circleImage1.setScaleY(0.0f);
        circleImage2.setScaleX(0.0f);
        circleImage2.setScaleY(0.0f);
        circleImage3.setScaleX(0.0f);
        circleImage3.setScaleY(0.0f);
    }

    protected void startDiscovery() {
        long now = System.currentTimeMillis();
        // The scanner is stopped only if more than 2000 ms have passed since the previous call.
        // The timestamp updates on every call, so calls at 0, 1500 and 3000 ms stop it only at 0
        // ms, because each gap is 1500 ms.
        if (now - lastRefreshTime > 2000) ItensScanner.getInstance().stopScan();

        lastRefreshTime = now;

        // From Android M on, scanning needs the coarse-location permission granted at runtime and
        // location turned on. Both are checked before Bluetooth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();

            if ((currentActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);

            if (!permissions.isEmpty()) {
                // Asks the activity for the permission and returns without scanning;
                // connectionReceiver handles the outcome when it arrives as a permission-result
                // broadcast.
                currentActivity().requestPermissions(permissions.toArray(new String[permissions.size()]), 1);
                return;
            }

            LocationManager locationManager = (LocationManager) currentActivity().getSystemService(Context.LOCATION_SERVICE);
            // With the GPS provider off, the dialog offers the location settings screen (request
            // 2) or closes the page on cancel. No scan starts until discovery runs again.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                MessageDialog dialog = new MessageDialog();
                dialog.setTitle(currentActivity().getString(R.string.dialog_request_gps_title));
                dialog.setMessage(currentActivity().getString(R.string.dialog_request_gps_message));
                dialog.setListener(new MessageDialog.MessageListener() {
                    @Override
                    public void onButtonClicked(int what) {
                        switch (what) {
                            case R.id.dialog_message_ok:
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(intent, 2);
                                break;
                            case R.id.dialog_message_cancel:
                                popFragment();
                                break;
                        }
                    }
                });
                dialog.show(getFragmentManager(), null);

                return;
            }
        }

        // If Bluetooth is on, the scan starts and the list shows what the scanner already holds.
        // Otherwise the user is asked to enable it, and onActivityResult handles request 1.
        if (ItensScanner.getInstance().isBluetoothEnabled()) {
            ItensScanner.getInstance().startScan();
            deviceAdapter.setDevices(ItensScanner.getInstance().getDevices());
        } else {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 1);
        }
    }

    protected void stopDiscovery() {
        ItensScanner.getInstance().stopScan();
    }

    protected static IntentFilter createBluetoothStateFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    /**
     * Both actions are consumed by connectionReceiver, which tells them apart by action.
     */
    protected static IntentFilter createConnectionFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ItensDevice.BROADCAST_CONN_NOTIFY);
        filter.addAction(MainActivity.ACTION_PERMISSION_RESULT);
        return filter;
    }

    protected void connectDevice(
            ItensDevice device, ScannedDevice scanResult) {

        // Returns without connecting if either argument or the scanned device is null, so no
        // progress message appears.
        if (device == null || scanResult == null || scanResult.device == null) return;

        device.connect(scanResult);

        // Scanning is paused with argument 20 while connecting. The connecting message is given a
        // limit of 20000; if it runs out, onMessageEnded disconnects the pending device.
        ItensScanner.getInstance().pauseScan(20);
        showMessageRes(R.string.connecting, 20000);
    }

    /**
     * When a progress message runs out, any pending connection is dropped and cleared. The timeout
     * message is shown each time, even with nothing pending.
     */
    @Override
    public void onMessageEnded(boolean ranOut) {
        if (ranOut) {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
            dialogs.showMessage(R.string.connect_timeout);
        }
    }

    /**
     * A tap on the subtitle disconnects every device and empties the list before scanning starts
     * again.
     */
    @Override
    public void onSubtitleTapped() {
        ItensDevice.disconnectAll();
        ItensScanner.getInstance().clearDevices();

        startDiscovery();
    }
}
