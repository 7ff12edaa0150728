package com.rentara.itens.device;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.rentara.itens.R;
import com.rentara.itens.store.StoreManager;
import com.rentara.itens.store.iTensModeParam;
import com.rentara.itens.store.iTensStoreManager;
import com.rentara.itens.store.iTensTreatResult;
import com.rentara.itens.updater.FirmwareLoader;
import com.rentara.itens.updater.TickTask;
import com.rentara.itens.updater.UpdateProgressEvent;
import com.rentara.itens.updater.UpdateStatusEvent;
import com.rentara.itens.updater.XorCipher;
import com.etsmart.util.AppTaskUtils;
import com.etsmart.util.ByteUtils;
import com.etsmart.util.StringUtils;

import org.greenrobot.eventbus.EventBus;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TENS设备
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ItensDevice extends BleConnection {
    /**
     * Shared context that getDevice passes to every new slot; until setAppContext stores one,
     * getDevice returns null for every index, so no slot can be created.
     */
    protected static volatile Context appContext = null;
    /**
     * Starts at 0, which getDevice rejects, so getSelected returns null until setSelectedIndex has
     * accepted a value from 1 to 4.
     */
    protected static volatile int selectedIndex = 0;   //已选择的设备序号。
    /**
     * Created lazily by getDevice and filled only with keys 1 to 4. The static methods reach it
     * under the class lock, and the same instance is returned for a slot on every later call.
     */
    protected static volatile HashMap<Integer, ItensDevice> devices = null;

    /**
     * Prefix of every broadcast action, extra key and storage key below. Changing it changes the
     * stored keys too, so names and identifications saved under the old keys would no longer be
     * read back.
     */
    private static final String keyPrefix = "e";
    private static final String TAG = "e";

    /**
     * Every broadcast from this class carries this extra, and its value is deviceIndex, the slot
     * number 1 to 4, despite the text of the key.
     */
    public static final String EXTRA_DEVICE_INDEX = keyPrefix + ".EXTRA_DEVICE_SERIAL_NUMBER";
    public static final String BROADCAST_CONN_NOTIFY = keyPrefix + ".BROADCAST_CONN_NOTIFY";
    public static final String EXTRA_CONN_NOTIFY = keyPrefix + ".EXTRA_CONN_NOTIFY";
    public static final String BROADCAST_TREAT_STATE = keyPrefix + ".BROADCAST_TREAT_STATE";
    public static final String EXTRA_TREAT_STATE = keyPrefix + ".EXTRA_TREAT_STATE";
    public static final String BROADCAST_CH1_INTENSITY = keyPrefix + ".BROADCAST_CH1_INTENSITY";
    public static final String EXTRA_CH1_INTENSITY = keyPrefix + ".EXTRA_CH1_INTENSITY";
    public static final String BROADCAST_CH2_INTENSITY = keyPrefix + ".BROADCAST_CH2_INTENSITY";
    public static final String EXTRA_CH2_INTENSITY = keyPrefix + ".EXTRA_CH2_INTENSITY";
    public static final String BROADCAST_OPEN_CIRCUIT = keyPrefix + ".BROADCAST_OPEN_CIRCUIT";
    public static final String EXTRA_OPEN_CIRCUIT = keyPrefix + ".EXTRA_OPEN_CIRCUIT";
    public static final String BROADCAST_MODE = keyPrefix + ".BROADCAST_MODE";
    public static final String EXTRA_MODE = keyPrefix + ".EXTRA_MODE";
    public static final String BROADCAST_PHASE = keyPrefix + ".BROADCAST_PHASE";
    public static final String EXTRA_PHASE = keyPrefix + ".EXTRA_PHASE";
    public static final String BROADCAST_REMAINING_TIME = keyPrefix + ".BROADCAST_REMAINING_TIME";
    public static final String EXTRA_REMAINING_TIME = keyPrefix + ".EXTRA_REMAINING_TIME";
    public static final String BROADCAST_TOTAL_TIME = keyPrefix + ".BROADCAST_TOTAL_TIME";
    public static final String EXTRA_TOTAL_TIME = keyPrefix + ".EXTRA_TOTAL_TIME";
    public static final String BROADCAST_BATT = keyPrefix + ".BROADCAST_BATT";
    public static final String EXTRA_BATT = keyPrefix + ".EXTRA_BATT";
    public static final String BROADCAST_SEND_DATA_FAILED = keyPrefix + ".BROADCAST_SEND_DATA_FAILED";
    public static final String BROADCAST_LOG = keyPrefix + ".BROADCAST_LOG";
    public static final String EXTRA_LOG = keyPrefix + ".EXTRA_LOG";

    /**
     * The constructor, setName and setIdentification append the slot number to these keys, so each
     * slot keeps its own last name and identification.
     */
    protected static final String LAST_NAME_KEY = keyPrefix + ".LastName";
    protected static final String LAST_IDENTIFICATION_KEY = keyPrefix + ".LastIdentification";


    public static int maxIntensity = 20;  //最大强度值，默认20，可由资源 max_intensity 修改。
    /**
     * Timer choices in the units of the timer_unit resource; 255 is the value that timerText shows
     * with the continuous resource instead of a number.
     */
    public final static int[] timerOptions = new int[]{15, 30, 45, 60, 255};
    /**
     * Width ladder in steps of 10 from 50 to 250. Widths are sent divided by 10, so the largest,
     * 250, goes out as 25 and fits in one byte.
     */
    public final static int[] pulseWidthOptions = new int[]{50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190, 200, 210, 220, 230, 240, 250};
    /**
     * Ascending rate ladder walked by increasePulseRate and decreasePulseRate; both loops depend
     * on the ascending order to find the next step up or down.
     */
    public final static int[] pulseRateOptions = new int[]{1, 2, 3, 4, 5, 10, 12, 14, 16, 18, 20, 25, 30, 35, 40, 45, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150};

    /**
     * The update service. Its presence in an advertisement makes connect parse the manufacturer
     * data as binary, and onServicesFound needs all four update characteristics for an update.
     */
    protected static final UUID SERVICE_UPDATE_UUID = UUID.fromString("00005000-0000-1000-8000-00805f9b34fb");
    protected static final UUID CHAR_UPDATE_CONTROL_UUID = UUID.fromString("00005001-0000-1000-8000-00805f9b34fb");
    protected static final UUID CHAR_UPDATE_STATUS_UUID = UUID.fromString("00005002-0000-1000-8000-00805f9b34fb");
    protected static final UUID CHAR_UPDATE_DATA_UUID = UUID.fromString("00005003-0000-1000-8000-00805f9b34fb");
    protected static final UUID CHAR_UPDATE_EXTRA_UUID = UUID.fromString("00005004-0000-1000-8000-00805f9b34fb");

    /**
     * Notifications from this characteristic are passed to handleResponse; every framed command is
     * written to the write characteristic under the separate service below.
     */
    protected static final UUID SERVICE_TREAT_UUID = UUID.fromString("0000FFE0-0000-1000-8000-00805f9b34fb");
    protected static final UUID CHAR_TREAT_NOTIFY_UUID = UUID.fromString("0000FFE4-0000-1000-8000-00805f9b34fb");

    protected static final UUID SERVICE_TREAT_WRITE_UUID = UUID.fromString("0000FFE5-0000-1000-8000-00805f9b34fb");
    protected static final UUID CHAR_TREAT_WRITE_UUID = UUID.fromString("0000FFE9-0000-1000-8000-00805f9b34fb");


    /**
     * onServicesFound disconnects with notify -3 unless the name and connection interval
     * characteristics are both present.
     */
    protected static final UUID SERVICE_NAME_UUID = UUID.fromString("0000FF90-0000-1000-8000-00805f9b34fb");
    protected static final UUID CHAR_NAME_UUID = UUID.fromString("0000FF91-0000-1000-8000-00805f9b34fb");
    protected static final UUID CHAR_CONNECT_INTERVAL_UUID = UUID.fromString("0000FF92-0000-1000-8000-00805f9b34fb");

    /**
     * sequenceTimer is non-null while the init sequence of startSequence runs; stopSequence
     * cancels it. disconnectTimer is armed by onReconnecting and cancelled by onConnected.
     */
    protected Timer sequenceTimer, disconnectTimer;

    protected int deviceIndex = 0;
    /**
     * Taken from the digits after "EM" in a text advertisement; getSerialNumber reports
     * Integer.MAX_VALUE instead while not connected.
     */
    protected int serialNumber = 0;     //设备序号
    protected String serialText = "EM00000000";     //设备序号EM*
    /**
     * These fields come from a binary advertisement. connect clears the flags and revision but not
     * firmwareVersion or hardwareMode, which keep their last parsed values; hardwareMode 0xff lets
     * the update skip the unlock step.
     */
    protected int firmwareVersion = 0;
    protected int hardwareMode = 0;
    protected int batteryFlagA = 0;
    protected int firmwareRevision = 0;
    protected int statusFlagA = 0;
    protected int statusFlagB = 0;
    /**
     * Firmware update stage: 0 idle, 1 ready (isReady), 2 fetching the token, 3 waiting for the
     * reconnect after unlock, 4 reconnected and transferring, 5 finishing. isActive is true for
     * any stage above 0.
     */
    protected int updateState = 0;

    /**
     * Bound in onServicesFound. stopSequence clears charTreatNotify, charTreatWrite and charName,
     * but charConnectInterval and the update characteristics keep their last objects.
     */
    protected GattOperation charTreatNotify, charTreatWrite, charName, charConnectInterval;
    protected GattOperation charUpdateControl, charUpdateStatus, charUpdateData, charUpdateExtra;


    /**
     * State mirrored from the unit; the getters for isOn, isLocked and openCircuit report false
     * while not connected, whatever value is held here.
     */
    protected boolean isOn = false;
    protected boolean muted = false;
    protected boolean isLocked = false;
    protected boolean openCircuit = false;
    protected boolean trackResults = false;

    protected int intensity1 = 0;
    protected int intensity2 = 0;
    protected int currentMode = 0;
    /**
     * Output type 2 forces channel 1 to a fixed rate of 50 and width of 200 in getPulseRate and
     * getPulseWidth, and the step methods refuse to change either under it.
     */
    protected int outputType = 1;
    protected int waveform = 0;
    protected int pulseRate1 = 0;
    protected int pulseWidth1 = 0;
    protected int pulseRate2 = 0;
    protected int pulseWidth2 = 0;
    protected int phase = 0;
    protected int timer = 0;
    /**
     * remainingTime and phase come from the status frame; totalTime is the usage count persisted
     * per identification and increased by usage frames.
     */
    protected int remainingTime = 0;
    protected int totalTime = 0;
    /**
     * getBattery reports 4 instead of this value while not connected.
     */
    protected int battery = 0;

    /**
     * Set at tick 1007 of startSequence and cleared by a status frame in handleResponse; while
     * true the sequence holds at tick 1009.
     */
    protected boolean awaitingStatus = false;

    //工作记录
    protected Date startTime = null;
    /**
     * Treatment record: no start time means none, a start time alone means running, and both times
     * mean finished. painRecords is non-null only between startTreatment and the next clear, so
     * addPainRecord does nothing at other times.
     */
    protected Date finishTime = null;
    protected ArrayList<PainRecord> painRecords = null;


    /**
     * 疼痛记录
     */
    public static class PainRecord {
        /**
         * One pain entry of a treatment; saveTreatResult copies the list of these into the stored
         * result.
         */
        public Date time;
        public int level;

        public PainRecord() {
        }

        /**
         * Stamps the entry with the time it is created, so the time is that of the addPainRecord
         * call.
         */
        public PainRecord(int level) {
            this.level = level;
            this.time = new Date();
        }

    }

    /**
     * Four-byte XOR key taken from a 12-byte read of the update control characteristic. connect
     * sets it back to null, so after the reconnect the update must read a fresh token before it
     * goes on.
     */
    protected byte[] authKey = null;
    /**
     * Receives the update status and data notifications through onReply; it is set only when
     * startUpdateTimer builds the state machine.
     */
    protected TickTask updateHandler = null;

    /**
     * Non-null while an update runs; startUpdateTimer will not start a second one and finishUpdate
     * acts only while it exists.
     */
    protected Timer updateTimer;


    @Override
    public String getDisplayName() {
        // When no name is set, the unnamed resource is shown instead.
        if (StringUtils.isEmpty(name)) {
            if (context != null) {
                return context.getString(R.string.unnamed);
            } else {
                return super.getDisplayName();
            }
        } else {
            return name;
        }
    }

    /**
     * Disconnected slots report Integer.MAX_VALUE rather than their last serial number.
     */
    public int getSerialNumber() {
        return isConnected() ? serialNumber : Integer.MAX_VALUE;
    }

    /**
     * 255 gives the continuous text, any other value the number with the unit resource, e.g. 30
     * becomes "30 " followed by the unit; with no context only the number is returned.
     */
    public static String timerText(Context context, int timer) {
        if (context != null) {
            if (timer == 255) {
                return context.getString(R.string.continuous);
            } else {
                return String.format("%d %s", timer, context.getString(R.string.timer_unit));
            }
        } else {
            return "" + timer;
        }
    }

    /**
     * The max_intensity resource is parsed as an integer; a positive value replaces the cap of 20,
     * while zero, a negative value or text that does not parse keeps the current cap, as the
     * exception is swallowed. Example: "30" sets 30.
     */
    public static synchronized void setAppContext(Context applicationContext) {
        ItensDevice.appContext = applicationContext;

        try {
            int maxIntensity = Integer.parseInt(appContext.getResources().getString(R.string.max_intensity));
            if (maxIntensity > 0) {
                ItensDevice.maxIntensity = maxIntensity;
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Modes without a case, such as 26 to 98 or anything above 99, give an empty string; with no
     * context the mode number is returned as text.
     */
    public static String programName(Context context, int mode) {
        if (context == null) {
            return "" + mode;
        }

        String result = "";
        switch (mode) {
            case 0:
                result = context.getString(R.string.program_name_0);
                break;

            case 1:
                result = context.getString(R.string.program_name_1);
                break;

            case 2:
                result = context.getString(R.string.program_name_2);
                break;

            case 3:
                result = context.getString(R.string.program_name_3);
                break;

            case 4:
                result = context.getString(R.string.program_name_4);
                break;

            case 5:
                result = context.getString(R.string.program_name_5);
                break;

            case 6:
                result = context.getString(R.string.program_name_6);
                break;

            case 7:
                result = context.getString(R.string.program_name_7);
                break;

            case 8:
                result = context.getString(R.string.program_name_8);
                break;

            case 9:
                result = context.getString(R.string.program_name_9);
                break;

            case 10:
                result = context.getString(R.string.program_name_10);
                break;

            case 11:
                result = context.getString(R.string.program_name_11);
                break;

            case 12:
                result = context.getString(R.string.program_name_12);
                break;

            case 13:
                result = context.getString(R.string.program_name_13);
                break;

            case 14:
                result = context.getString(R.string.program_name_14);
                break;

            case 15:
                result = context.getString(R.string.program_name_15);
                break;

            case 16:
                result = context.getString(R.string.program_name_16);
                break;

            case 17:
                result = context.getString(R.string.program_name_17);
                break;

            case 18:
                result = context.getString(R.string.program_name_18);
                break;

            case 19:
                result = context.getString(R.string.program_name_19);
                break;

            case 20:
                result = context.getString(R.string.program_name_20);
                break;

            case 21:
                result = context.getString(R.string.program_name_21);
                break;

            case 22:
                result = context.getString(R.string.program_name_22);
                break;

            case 23:
                result = context.getString(R.string.program_name_23);
                break;

            case 24:
                result = context.getString(R.string.program_name_24);
                break;

            case 25:
                result = context.getString(R.string.program_name_25);
                break;

            case 99:
                result = context.getString(R.string.program_name_99);
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Reverse of programName: the argument is a string resource id such as
     * R.string.program_name_5, which gives 5; any other id gives -1.
     */
    public static int toProgramNumber(int mode) {
        int programNumber = -1;
        switch (mode) {
            case R.string.program_name_0:
                programNumber = 0;
                break;

            case R.string.program_name_1:
                programNumber = 1;
                break;

            case R.string.program_name_2:
                programNumber = 2;
                break;

            case R.string.program_name_3:
                programNumber = 3;
                break;

            case R.string.program_name_4:
                programNumber = 4;
                break;

            case R.string.program_name_5:
                programNumber = 5;
                break;

            case R.string.program_name_6:
                programNumber = 6;
                break;

            case R.string.program_name_7:
                programNumber = 7;
                break;

            case R.string.program_name_8:
                programNumber = 8;
                break;

            case R.string.program_name_9:
                programNumber = 9;
                break;

            case R.string.program_name_10:
                programNumber = 10;
                break;

            case R.string.program_name_11:
                programNumber = 11;
                break;

            case R.string.program_name_12:
                programNumber = 12;
                break;

            case R.string.program_name_13:
                programNumber = 13;
                break;

            case R.string.program_name_14:
                programNumber = 14;
                break;

            case R.string.program_name_15:
                programNumber = 15;
                break;

            case R.string.program_name_16:
                programNumber = 16;
                break;

            case R.string.program_name_17:
                programNumber = 17;
                break;

            case R.string.program_name_18:
                programNumber = 18;
                break;

            case R.string.program_name_19:
                programNumber = 19;
                break;

            case R.string.program_name_20:
                programNumber = 20;
                break;

            case R.string.program_name_21:
                programNumber = 21;
                break;

            case R.string.program_name_22:
                programNumber = 22;
                break;

            case R.string.program_name_23:
                programNumber = 23;
                break;

            case R.string.program_name_24:
                programNumber = 24;
                break;

            case R.string.program_name_25:
                programNumber = 25;
                break;

            case R.string.program_name_99:
                programNumber = 99;
                break;
        }
        return programNumber;
    }

    /**
     * Mode 99 is the one where setters send each changed setting at once and startModeSequence
     * sends the full parameter set; other modes only send the program number.
     */
    public static boolean isContinuous(int mode) {
        return mode == 99;
    }

    /**
     * Values outside 1 to 4 are ignored silently, leaving the previous selection.
     */
    public static synchronized void setSelectedIndex(int selected) {
        if (selected >= 1 && selected <= 4) {
            selectedIndex = selected;
        }
    }

    /**
     * Returns null for an index outside 1 to 4 or before setAppContext; otherwise it creates the
     * slot on first use and returns that same instance afterwards.
     */
    public static synchronized ItensDevice getDevice(int index) {
        if (index >= 1 && index <= 4) {
            if (appContext == null) {
                return null;
            }

            if (devices == null) {
                devices = new HashMap<Integer, ItensDevice>();
            }

            if (!devices.containsKey(index)) {
                devices.put(index, new ItensDevice(appContext, index));
            }

            return devices.get(index);
        } else {
            return null;
        }
    }

    /**
     * Unlike getDevice, this never creates a slot.
     */
    public static synchronized boolean hasDevice(int index) {
        return devices != null && devices.containsKey(index);
    }

    /**
     * Starting values of a new parameter set. Output type 2 gets its fixed rate of 50 and width of
     * 200, as getPulseRate and getPulseWidth report; other types 100 and 200, inside their limits.
     */
    public static int getDefaultPulseRate(int mode, int outputType) {
        return outputType == 2 ? 50 : 100;
    }

    public static int getDefaultPulseWidth(int mode, int outputType) {
        return 200;
    }

    /**
     * The rate and width limits depend only on outputType; mode is not used. For rate, type 0
     * gives a floor of 4, type 2 a fixed 50, and type 1 or any other value a floor of 1.
     */
    public static int getMinPulseRate(int mode, int outputType) {
        switch (outputType) {
            case 0:
                return 4;
            case 1:
                return 1;
            case 2:
                return 50;
            default:
                return 1;
        }
    }

    public static int getMaxPulseRate(int mode, int outputType) {
        switch (outputType) {
            case 0:
            case 1:
                return 150;
            case 2:
                return 50;
            default:
                return 150;
        }
    }

    /**
     * Types 0 and 1 allow widths of 50 to 250; type 2 pins the width to 200 at both ends, and
     * unknown types fall back to 50 to 250.
     */
    public static int getMinWidth(int mode, int outputType) {
        switch (outputType) {
            case 0:
            case 1:
                return 50;
            case 2:
                return 200;
            default:
                return 50;
        }

    }

    public static int getMaxWidth(int mode, int outputType) {
        switch (outputType) {
            case 0:
            case 1:
                return 250;
            case 2:
                return 200;
            default:
                return 250;
        }
    }

    /**
     * 当前选中的设备，如果没有，则返回NULL
     */
    public static synchronized ItensDevice getSelected() {
        return getDevice(selectedIndex);
    }

    public static synchronized ItensDevice findConnected() {
        ItensDevice itensDevice;
        for (int i = 1; i <= 4; i++) {
            itensDevice = getDevice(i);
            if (itensDevice != null) {
                if (itensDevice.isDisconnected()) {
                    return itensDevice;
                }
            }
        }

        return null;
    }

    /**
     * Returns null, not an empty array, when no slot has been created; the order is that of the
     * HashMap key set.
     */
    public static synchronized Integer[] getDeviceIndexes() {
        Integer[] indices = null;
        if (devices != null && devices.size() > 0) {
            indices = new Integer[devices.size()];
            devices.keySet().toArray(indices);
        }
        return indices;
    }

    /**
     * reset also clears the stored name and identification of each slot, while stopAll only
     * disconnects.
     */
    public static void disconnectAll() {
        // Holding the class lock blocks getDevice and the other static methods until every slot
        // has been reset.
        synchronized (ItensDevice.class) {
            if (devices == null) {
                return;
            }

            ItensDevice itensDevice = null;
            Set<Integer> keys = devices.keySet();
            for (int key : keys) {
                itensDevice = devices.get(key);
                itensDevice.reset();
            }
        }
    }

    /**
     * Unlike disconnectAll, the stored names and identifications survive; finishUpdate calls this
     * to drop every slot.
     */
    public static void stopAll() {
        synchronized (ItensDevice.class) {
            if (devices == null) {
                return;
            }

            ItensDevice itensDevice = null;
            Set<Integer> keys = devices.keySet();
            for (int key : keys) {
                itensDevice = devices.get(key);
                itensDevice.disconnect();
            }
        }
    }


    /**
     * name and identification are restored from keys suffixed with the slot number, e.g.
     * "e.LastName2" for slot 2.
     */
    protected ItensDevice(Context context, int index) {
        // loadMode applies the parameters stored for the restored identification, or the defaults
        // of a new iTensModeParam when none is stored.
        this.context = context;
        deviceIndex = index;
        maxRetries = 1;
        name = StoreManager.readString(LAST_NAME_KEY + index, "");
        identification = StoreManager.readString(LAST_IDENTIFICATION_KEY + index, "");
        loadMode(identification);
    }

    /**
     * 发送设置通道一频率的指令
     */
    protected void sendPulseRateSetting(int pulseRate) {
        // Every single-setting command is a ten-byte frame: aa bb, the command byte, one or two
        // argument bytes, zero padding, then 0d 0a 00. A rate of 150 is cast to the byte 0x96.
        sendPacket((byte) 0xac, (byte) pulseRate, (byte) 0);
    }

    /**
     * 发送设置模式指令
     */
    protected void sendModeSetting(int mode) {
        sendPacket((byte) 0xa1, (byte) mode, (byte) 0);
    }

    /**
     * 发送设置波形指令
     */
    protected void sendWaveformSetting(int waveform) {
        sendPacket((byte) 0xab, (byte) waveform, (byte) 0);
    }

    /**
     * 发送设置定时指令
     */
    protected void sendTimerSetting(int timer) {
        sendPacket((byte) 0xad, (byte) timer, (byte) 0);
    }

    /**
     * 发送通道一强度指令
     */
    protected void sendIntensityCmd(int intensity) {
        sendPacket((byte) 0xa4, (byte) intensity, (byte) 0);
    }

    /**
     * 发送选择预设程序指令
     */
    protected void sendProgramCmd(int mode) {
        sendPacket((byte) 0xa3, (byte) mode, (byte) 0);
    }

    /**
     * 发送停止疗程指令
     */
    protected void sendStopCommand() {
        sendPacket((byte) 0xae, (byte) 0, (byte) 0);
    }

    /**
     * 发送设置输出类型指令，并保存参数
     */
    protected void sendOutputSetting(int outputType) {
        sendPacket((byte) 0xa9, (byte) outputType, (byte) 0);

        saveModeParam();
    }

    /**
     * 发送通道二强度指令
     */
    protected void sendIntensity2Cmd(int intensity) {
        sendPacket((byte) 0xa5, (byte) intensity, (byte) 0);
    }

    /**
     * 发送设置通道一脉宽指令
     */
    protected void sendPulseWidthSetting(int pulseWidth) {
        // Widths travel in tens: 200 is sent as 20, and any remainder below 10 is dropped.
        sendPacket((byte) 0xaa, (byte) (pulseWidth / 10), (byte) 0);
    }

    /**
     * 发送一条三字节指令
     */
    protected void sendPacket(byte cmd, byte arg1, byte arg2) {
        // Five data bytes, of which only three are set, so every packet has two zero bytes before
        // the tail and the framed result is always 10 bytes.
        byte[] data = new byte[5];
        data[0] = cmd;
        data[1] = arg1;
        data[2] = arg2;
        writeBytes(buildFrame(data));
    }

    /**
     * 发送一套完整的设置参数
     */
    protected void sendFullSettings(
            int mode, int outputType, int waveform
            , int pulseRate1, int pulseWidth1, int pulseRate2, int pulseWidth2, int timer) {
        // Indices 9 to 12 stay zero, so the frame is 18 bytes. Widths are divided by 10 here as
        // well, e.g. pulseWidth1 200 becomes 20 in data[5].
        byte[] data = new byte[13];
        data[0] = (byte) 0xf1;  //指令
        data[1] = (byte) mode;  //当前模式
        data[2] = (byte) outputType;  //输出类型
        data[3] = (byte) waveform;  //波形
        data[4] = (byte) pulseRate1;  //通道一频率
        data[5] = (byte) (pulseWidth1 / 10);  //通道一脉宽
        data[6] = (byte) timer;  //TIMER
        data[7] = (byte) pulseRate2;  //通道二频率
        data[8] = (byte) (pulseWidth2 / 10);  //通道二脉宽
        writeBytes(buildFrame(data));
    }

    /**
     * 发送开/关机指令
     */
    protected void sendPowerSetting(boolean isOn) {
        // The argument byte is 0 to switch on and 1 to switch off.
        sendPacket((byte) 0xa0, (byte) (isOn ? 0 : 1), (byte) 0);
    }

    /**
     * 发送静音设置指令
     */
    protected void sendSoundSetting(boolean soundSetting) {
        byte flag = (byte) (soundSetting ? 1 : 0);
        // The mute flag is repeated in both argument bytes.
        sendPacket((byte) 0xa8, flag, flag);
    }

    /**
     * 发送锁定指令
     */
    protected void sendLockSetting(boolean locked) {
        sendPacket((byte) 0xa7, (byte) (locked ? 0x91 : 0x98), (byte) 0);
    }

    /**
     * 发送设置名称指令
     */
    protected void sendName(String name) {
        // An empty or null name is replaced so the device always receives some text.
        if (name == null || name.length() < 1) {
            name = "Unnamed";
        }

        // 0xf2 is followed by 14 name bytes: the UTF-8 bytes are cut after 14 and shorter names
        // are padded with spaces, e.g. "Bob" becomes 42 6f 62 and eleven spaces.
        byte[] values = new byte[15];
        values[0] = (byte) 0xf2;
        byte b;
        byte[] bts = name.getBytes(Charset.forName("UTF-8"));
        if (bts != null) {
            for (int i = 0; i < values.length - 1; i++) {
                b = i < bts.length ? bts[i] : (byte) ' ';
                values[i + 1] = b;

            }
        }
        // The name characteristic receives the whole unpadded string, and the framed 0xf2 packet
        // is then written as well.
        if (charName != null) {
            charName.setValue(name);
            startOperation(charName);
        }
        writeBytes(buildFrame(values));
    }

    /**
     * 获取收藏名称列表
     */
    public String[] getFavoriteNames() {
        if (!hasStore()) {
            return null;
        }

        // Favorites live in the store for this identification, so a slot without one returns null
        // here.
        return iTensStoreManager.getInstance(identification).getFavoriteNameList();
    }

    /**
     * 添加收藏
     */
    public boolean addFavorite(String favoriteName) {
        if (!hasStore()) {
            return false;
        }

        return iTensStoreManager.getInstance(identification).addFavorite(favoriteName, currentModeParam());
    }

    /**
     * 删除收藏
     */
    public void removeFavorite(String favoriteName) {
        if (!hasStore()) {
            return;
        }

        iTensStoreManager.getInstance(identification).removeFavorite(favoriteName);
    }

    /**
     * 加载收藏的参数并设置模式
     */
    public void loadFavorite(String favoriteName) {
        if (!hasStore()) {
            return;
        }

        // A favorite in a program mode only restores the mode number; a continuous favorite
        // restores every parameter. Either way setMode then zeroes intensities, clears the record,
        // saves and sends.
        iTensModeParam param = iTensStoreManager.getInstance(identification).getFavorite(favoriteName);
        if (param.mode != 99) {
            currentMode = param.mode;
        } else {
            applyModeParam(param);
        }
        setMode(currentMode);
    }

    /**
     * 获取治疗结果名称列表
     */
    public String[] getTreatResultNames() {
        if (!hasStore()) {
            return null;
        }

        return iTensStoreManager.getInstance(identification).getTreatResultNameList();
    }

    /**
     * 获取名为{@code  resultName}的治疗结果与疼痛记录
     *
     * @param resultName
     * @return
     */
    public iTensTreatResult getTreatResult(String resultName) {
        if (!hasStore()) {
            return null;
        }

        return iTensStoreManager.getInstance(identification).getTreatResult(resultName);
    }

    /**
     * 设置用量时长
     *
     * @param totalTime
     */
    protected void setTotalTime(int totalTime) {
        // Writes through the store for the current identification without checking hasStore.
        this.totalTime = totalTime;
        iTensStoreManager.getInstance(identification).setTotalTime(this.totalTime);
    }

    /**
     * 增加用量时长
     *
     * @param time
     */
    protected void addUsageTime(int time) {
        // Used by the usage frames in handleResponse: 0xee61 adds 1 and 0xee80 adds the count
        // carried in the frame.
        totalTime += time;
        iTensStoreManager.getInstance(identification).setTotalTime(totalTime);
    }

    /**
     * 断开设备并清空名称与标识
     */
    public void reset() {
        // Clearing the identification persists an empty value for this slot and, through
        // setIdentification, loads the default parameters.
        disconnect();
        setName("");
        setIdentification("");
    }

    /**
     * 清零用量时长，并发送当前模式
     */
    public void resetTotalTime() {
        // After clearing the usage time the current mode is sent again to the unit.
        setTotalTime(0);
        sendModeSetting(currentMode);
    }

    /**
     * 增加通道一频率
     */
    public void increasePulseRate1() {
        increasePulseRate(1);
    }

    /**
     * 减小通道一频率
     */
    public void decreasePulseRate1() {
        decreasePulseRate(1);
    }

    /**
     * 增加通道一脉宽
     */
    public void increasePulseWidth1() {
        increasePulseWidth(1);
    }

    /**
     * 减小通道一脉宽
     */
    public void decreasePulseWidth1() {
        decreasePulseWidth(1);
    }

    /**
     * 开始固件升级
     */
    public void startFirmwareUpdate() {
        // Only starts the timer; the state machine itself checks the connection and fails with -2
        // when there is no address.
        startUpdateTimer();
    }

    public boolean isReady() {
        return updateState == 1;
    }

    public boolean isActive() {
        return updateState > 0;
    }

    /**
     * 获取设备序号
     */
    public int getIndex() {
        return deviceIndex;
    }

    /**
     * 已连接时返回显示名称，否则返回未连接文字
     */
    public String getStatusText() {
        if (isConnected()) {
            return getDisplayName();
        } else {
            if (context != null) {
                return context.getString(R.string.unconnected);
            } else {
                return "--";
            }
        }
    }

    /**
     * 获取剩余时间
     */
    public int getRemainingTime() {
        return isConnected() ? remainingTime : 0;
    }

    /**
     * 获取用量时长
     */
    public int getTotalTime() {
        return totalTime;
    }

    /**
     * 获取定时
     */
    public int getTimer() {
        return timer;
    }

    /**
     * 获取定时文字
     */
    public String getTimerText() {
        return ItensDevice.timerText(context, timer);
    }

    /**
     * 获取模式
     */
    public int getMode() {
        return currentMode;
    }

    /**
     * 获取模式名称
     */
    public String getModeName() {
        return ItensDevice.programName(context, currentMode);
    }

    public boolean isContinuousMode() {
        return ItensDevice.isContinuous(currentMode);
    }

    /**
     * 波形
     */
    public int getWaveform() {
        return waveform;
    }

    /**
     * 输出类型
     */
    public int getOutputType() {
        return outputType;
    }

    /**
     * 通道一频率
     */
    public int getPulseRate1() {
        return getPulseRate(1);
    }

    /**
     * 通道一脉宽
     */
    public int getPulseWidth1() {
        return getPulseWidth(1);
    }

    /**
     * 获取频率下限
     */
    public int getMinPulseRateLimit() {
        return getMinPulseRate(currentMode, outputType);
    }

    /**
     * 获取频率上限
     */
    public int getMaxPulseRateLimit() {
        return getMaxPulseRate(currentMode, outputType);
    }

    /**
     * 获取脉宽下限
     */
    public int getMinWidthLimit() {
        return getMinWidth(currentMode, outputType);
    }

    /**
     * 获取脉宽上限
     */
    public int getMaxWidthLimit() {
        return getMaxWidth(currentMode, outputType);
    }

    /**
     * 是否静音
     */
    public boolean isMuted() {
        return muted;
    }

    /**
     * 是否已开启
     */
    public boolean isPoweredOn() {
        return isConnected() ? isOn : false;
    }

    /**
     * 是否锁定
     */
    public boolean isLockedOn() {
        return isConnected() ? isLocked : false;
    }

    /**
     * 是否记录治疗结果
     */
    public boolean isTrackingEnabled() {
        return trackResults;
    }

    /**
     * A disconnected slot reports 4 rather than its last battery value.
     */
    public int getBattery() {
        return isConnected() ? battery : 4;
    }

    public boolean isOpenCircuit() {
        // An open circuit is reported only while the unit is both connected and switched on.
        return isConnected() && isOn ? openCircuit : false;
    }

    /**
     * 获取强度
     *
     * @param channel 第几通道
     */
    public int getIntensity(int channel) {
        if (isConnected()) {
            switch (channel) {
                case 1:
                    return intensity1;
                case 2:
                    return intensity2;
                default:
                    return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Under output type 2 channel 1 reports 50 whatever is stored, e.g. a stored 100 still reads
     * 50; channel 2 is never overridden, and other channels give 0.
     */
    public int getPulseRate(int channel) {
        switch (channel) {
            case 1:
                return outputType == 2 ? 50 : pulseRate1;
            case 2:
                return pulseRate2;
            default:
                return 0;
        }
    }

    public int getPulseWidth(int channel) {
        switch (channel) {
            case 1:
                return outputType == 2 ? 200 : pulseWidth1;
            case 2:
                return pulseWidth2;
            default:
                return 0;
        }
    }

    /**
     * 是否有存储标识
     */
    public boolean hasStore() {
        // Favorites and treatment results are keyed by identification, so without one they are
        // neither read nor stored.
        return !StringUtils.isEmpty(identification);
    }

    /**
     * 获取当前参数
     */
    public iTensModeParam currentModeParam() {
        // A fresh object each call, so a stored favorite or last parameter set does not change
        // when the fields here change later.
        iTensModeParam param = new iTensModeParam();
        param.mode = currentMode;
        param.outputType = outputType;
        param.waveform = waveform;
        param.pulseRate1 = pulseRate1;
        param.pulseWidth1 = pulseWidth1;
        param.pulseRate2 = pulseRate2;
        param.pulseWidth2 = pulseWidth2;
        param.phase = phase;
        param.timer = timer;
        return param;
    }

    /**
     * 保存当前参数
     */
    protected void saveModeParam() {
        if (!hasStore()) {
            return;
        }

        // The last parameter set is stored only when the slot has an identification.
        iTensStoreManager.getInstance(identification).setLastModeParam(currentModeParam());
    }

    /**
     * 应用参数
     */
    public void applyModeParam(iTensModeParam param) {
        // A null argument leaves every field unchanged.
        if (param != null) {
            currentMode = param.mode;
            outputType = param.outputType;
            waveform = param.waveform;
            pulseRate1 = param.pulseRate1;
            pulseWidth1 = param.pulseWidth1;
            pulseRate2 = param.pulseRate2;
            pulseWidth2 = param.pulseWidth2;
            phase = param.phase;
            this.timer = param.timer;
        }
    }

    /**
     * 读取存储的参数
     */
    protected void loadMode(String identification) {
        // With no identification tracking is off, usage is 0 and the defaults of a new
        // iTensModeParam apply; otherwise all three come from the store for that identification.
        iTensModeParam lastModeParam;
        if (StringUtils.isEmpty(identification)) {
            trackResults = false;
            totalTime = 0;
            lastModeParam = new iTensModeParam();
        } else {
            iTensStoreManager storeManager = iTensStoreManager.getInstance(identification);
            trackResults = storeManager.isEnableTrackResults();
            totalTime = storeManager.getTotalTime();
            lastModeParam = storeManager.getLastModeParam();
        }
        applyModeParam(lastModeParam);
    }

    /**
     * 设置标识
     */
    @Override
    protected void setIdentification(String identification) {
        // Nothing happens when the identification is unchanged. Otherwise the old store instance
        // is released before the new value is saved, so that instance is not kept for a slot that
        // no longer uses it.
        if (!StringUtils.isEqual(this.identification, identification)) {
            iTensStoreManager.releaseInstance(this.identification);

            super.setIdentification(identification);
            StoreManager.writeString(LAST_IDENTIFICATION_KEY + deviceIndex, identification);
            if (!StringUtils.isEmpty(identification)) {
                // An identification may belong to one slot only: e.g. if slot 2 has stored X and
                // slot 1 is set to X, slot 2 is disconnected and its name and identification are
                // cleared.
                for (int i = 1; i <= 4; i++) {
                    if (i != deviceIndex) {
                        String lastIdentification = StoreManager.readString(LAST_IDENTIFICATION_KEY + i, "");
                        if (lastIdentification.equals(identification)) {   //若有相同标识，则重置另外一个对象
                            ItensDevice itensDevice = ItensDevice.getDevice(i);
                            if (itensDevice != null) {
                                itensDevice.reset();
                            }
                        }
                    }
                }
            }
            loadMode(identification);
        }
    }

    @Override
    public void setName(String name) {
        super.setName(name);
        // Persisted per slot, so the next constructor for this slot restores it.
        StoreManager.writeString(LAST_NAME_KEY + deviceIndex, name);
    }

    /**
     * 设置开/关机
     */
    public void setEnabled(boolean isOn) {
        // Switching off zeroes both intensities, unlocks and clears the treatment record, which
        // broadcasts state 0; switching on changes none of these.
        if (!isOn) {
            intensity1 = 0;
            intensity2 = 0;
            isLocked = false;
            clearTreatment();
        }

        this.isOn = isOn;
        sendPowerSetting(isOn);
    }

    /**
     * Creates the firmware update state machine and drives it every 100 ms; a second call does
     * nothing while updateTimer exists. updateHandler is set here before the status and data
     * notifications it handles are enabled in state 1.
     */
    public void startUpdateTimer() {
        if (updateTimer == null) {
            updateTimer = new Timer();
            updateTimer.scheduleAtFixedRate(new TimerTask() {
                // Built once in the initializer below and also published as updateHandler, so
                // notifications reach the same state machine that the timer ticks.
                TickTask stateMachine;

                {
                    TickTask updateStateMachine = new TickTask() {
                        // State kept across ticks: the address being updated, the scanner used for
                        // the reconnect, the first code of the record in flight, the pending reply
                        // marker and the index of the next record.
                        String deviceAddress;
                        BleScanner callback;
                        int recordFirstCode = 0;
                        // Starts at -1 but is set to null at step 5 of state 1, before the record
                        // loop reads it.
                        Integer pendingAck = -1;
                        int chunkIndex = 0;

                        @Override
                        protected void onTick(int state, int step) {
                            Runnable r;
                            switch (state) {
                                case 0:    // 获取token并解锁
                                    switch (step) {
                                        case 0: {
                                            // Without a connected address the update ends at once
                                            // with -2.
                                            deviceAddress = ItensDevice.this.getConnectedAddress();
                                            if (deviceAddress == null || deviceAddress.isEmpty()) {
                                                finishTimer(-2);
                                                break;
                                            }
                                            // Every other slot that is not already disconnected is
                                            // dropped first, so only the unit being updated stays
                                            // connected.
                                            for (int index = 1; index <= 4; index++) {
                                                ItensDevice device = ItensDevice.getDevice(index);
                                                if (device != null
                                                        && !deviceAddress.equals(device.getConnectedAddress())
                                                        && !device.isDisconnected()) {
                                                    device.disconnect();
                                                }
                                            }

                                            ItensDevice.this.updateState = 2;
                                            EventBus.getDefault().post(new UpdateStatusEvent(updateState));
                                            // A unit already reporting hardwareMode 0xff skips the
                                            // token and unlock steps and goes straight to enabling
                                            // notifications.
                                            if (ItensDevice.this.hardwareMode == 0xff) {
                                                nextCycle();
                                            } else {
                                                // The token arrives as authKey through
                                                // onCharacteristicReceived. The 2000 ms runnable
                                                // ends the update unless step 1 has called
                                                // clearTask by then.
                                                charUpdateControl.read();
                                                r = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        finishUpdate(-2, "无法获取token");
                                                    }
                                                };
                                                schedule(r, 2000);
                                                advanceStep();
                                            }
                                        }
                                        break;

                                        case 1:     //等待token
                                            // Polled every tick until onCharacteristicReceived has
                                            // stored a 12-byte token as authKey.
                                            if (authKey != null) {
                                                clearTask();
                                                advanceStep();
                                            }
                                            break;

                                        case 2:      //发送加密后的解锁数据
                                            // updateState 3 is kept by connect(), so
                                            // onServicesFound on the reconnect takes the update
                                            // branch and moves the state to 4.
                                            ItensDevice.this.updateState = 3;
                                            EventBus.getDefault().post(new UpdateStatusEvent(updateState));
                                            // Only a disconnect from this address matters. It
                                            // removes itself, then scans for the same address and
                                            // reconnects, giving the reconnect 10 s before the
                                            // update fails.
                                            ItensDevice.this.listener = new OnDisconnectListener() {
                                                @Override
                                                public void onDisconnected(String address) {
                                                    if (!deviceAddress.equals(address)) {
                                                        return;
                                                    }

                                                    ItensDevice.this.listener = null;
                                                    callback = new BleScanner() {
                                                        @Override
                                                        protected boolean accept(ScannedDevice scannedDevice) {
                                                            if (deviceAddress.equals(scannedDevice.device.getAddress())) {
                                                                stopScan();
                                                                ItensDevice.this.connect(scannedDevice);
                                                                schedule(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        finishUpdate(-2, "重连超时");
                                                                    }
                                                                }, 10000);
                                                            }
                                                            return false;
                                                        }
                                                    };
                                                    callback.startScan();
                                                }
                                            };
                                            // The fixed four-byte unlock value is XORed with
                                            // authKey and written to the control characteristic;
                                            // the runnable scheduled after it ends the update if
                                            // the unit has not come back within 15 s.
                                            byte[] values = new byte[]{0x57, (byte) 0xbb, 0x36, 0x52};
                                            values = XorCipher.xorTransform(values, authKey);
                                            charUpdateControl.setValue(values);
                                            charUpdateControl.write();
                                            r = new Runnable() {
                                                @Override
                                                public void run() {
                                                    finishUpdate(-2, "重连超时");
                                                }
                                            };
                                            schedule(r, 15000);
                                            advanceStep();
                                            break;

                                        case 3:
                                            // updateState becomes 4 in onServicesFound once the
                                            // reconnected device shows the update characteristics
                                            // and hardwareMode 0xff.
                                            if (updateState == 4) {
                                                nextCycle();
                                            }
                                            break;
                                    }
                                    break;

                                case 1:    //开启通知
                                    switch (step) {
                                        case 0:
                                            // From here on any disconnect ends the update with -2,
                                            // replacing the reconnect listener of the unlock
                                            // stage.
                                            ItensDevice.this.listener = new OnDisconnectListener() {
                                                @Override
                                                public void onDisconnected(String address) {
                                                    finishUpdate(-2, "设备意外断开");
                                                }
                                            };
                                            if (ItensDevice.this.updateState != 4) {
                                                ItensDevice.this.updateState = 4;
                                                EventBus.getDefault().post(new UpdateStatusEvent(updateState));
                                            }
                                            // connect set authKey back to null, so the token is
                                            // read again on this connection before any record is
                                            // XORed with it.
                                            charUpdateControl.read();
                                            r = new Runnable() {
                                                @Override
                                                public void run() {
                                                    finishUpdate(-2, "无法获取token");
                                                }
                                            };
                                            schedule(r, 2000);
                                            advanceStep();
                                            break;

                                        case 1:
                                            if (authKey != null) {
                                                clearTask();
                                                advanceStep();
                                            }
                                            break;

                                        case 2:
                                            // The three update notifications are enabled one per
                                            // tick step, status first, then data, then extra.
                                            charUpdateStatus.setNotification(true);
                                            charUpdateStatus.enableNotification(true);
                                            advanceStep();
                                            break;


                                        case 3:
                                            charUpdateData.setNotification(true);
                                            charUpdateData.enableNotification(true);
                                            advanceStep();
                                            break;

                                        case 4:
                                            charUpdateExtra.setNotification(true);
                                            charUpdateExtra.enableNotification(true);
                                            advanceStep();
                                            break;

                                        case 5:
                                            // Starts the record loop at record 0 with no reply
                                            // pending.
                                            chunkIndex = 0;
                                            pendingAck = null;
                                            nextCycle();
                                            break;
                                    }
                                    break;

                                // Chunk loop. pendingAck is null when the next record may be sent.
                                // While a record is in flight it holds that record's first code,
                                // and onReply sets it to -1 once the matching reply
                                // arrives. Only -1 advances chunkIndex, so a record whose reply
                                // never comes is written again with the same index.
                                case 2:   // 逐条写入固件
                                    if (pendingAck != null && pendingAck < 0) {
                                        pendingAck = null;
                                        chunkIndex++;
                                        advanceStep();
                                    }

                                    if (pendingAck != null) {
                                        return;
                                    }

                                    // Once every record has been acknowledged the machine moves on
                                    // to the finishing state.
                                    if (chunkIndex >= FirmwareLoader.getInstance().getRecordCount()) {
                                        nextCycle();
                                        return;
                                    }

                                    byte[] record = FirmwareLoader.getInstance().getRecord(chunkIndex);
                                    int code = FirmwareLoader.getInstance().getCode(chunkIndex);
                                    // The first code is taken from the plain record, before
                                    // xorTransform, because onReply matches the device
                                    // reply against it.
                                    recordFirstCode = FirmwareLoader.getInstance().decodeFirstCode(record);

                                    record = XorCipher.xorTransform(record, authKey);

                                    GattOperation chunkChar;
                                    // A record whose code is 0 is written to the data
                                    // characteristic; any other code sends it to the status
                                    // characteristic.
                                    if (code == 0) {
                                        charUpdateData.setValue(record);
                                        chunkChar = charUpdateData;
                                    } else {
                                        charUpdateStatus.setValue(record);
                                        chunkChar = charUpdateStatus;
                                    }
                                    chunkChar.write();
                                    // The marker is set after the write; the 1000 ms runnable sets
                                    // it back to null so the same record can be written again.
                                    pendingAck = recordFirstCode;
                                    r = new Runnable() {
                                        @Override
                                        public void run() {
                                            pendingAck = null;
                                        }
                                    };
                                    schedule(r, 1000);
                                    break;

                                case 3:    // 结束升级
                                    switch (step) {
                                        case 0:
                                            // The listener is cleared first, so the disconnects
                                            // made by finishUpdate through stopAll do not run the
                                            // unexpected-disconnect handler; after a 1 s delay the
                                            // next step ends with -1.
                                            ItensDevice.this.listener = null;
                                            ItensDevice.this.updateState = 5;
                                            EventBus.getDefault().post(new UpdateStatusEvent(updateState));
                                            setDelay(1000);
                                            advanceStep();
                                            break;

                                        case 1:
                                            finishTimer(-1);
                                            break;
                                    }
                                    break;
                            }

                        }

                        @Override
                        public void onReply(Bundle reply) {
                            // Empty bundles and empty values are ignored, as is any reply whose
                            // first code does not match pendingAck, including one arriving after
                            // the timeout has cleared it.
                            if (reply == null || reply.size() == 0) {
                                return;
                            }

                            byte[] val = reply.getByteArray("respon");
                            if (val == null || val.length <= 0) {
                                return;
                            }
                            int firstCode = FirmwareLoader.getInstance().decodeFirstCode(val);
                            int secondCode = FirmwareLoader.getInstance().decodeSecondCode(val);
                            if (pendingAck == null || firstCode != pendingAck)     //不是当前等待的回复
                            {
                                return;
                            }

                            // Second code 1 is success and codes 2 to 13 end the update with -2;
                            // any other code falls through and is acknowledged like success.
                            switch (secondCode) {
                                case 1: {
                                    // Progress uses chunkIndex before it is increased, e.g. the
                                    // reply to record 50 of 200 posts 0.25.
                                    float percent = chunkIndex * 1.0f / FirmwareLoader.getInstance().getRecordCount();
                                    EventBus.getDefault().post(new UpdateProgressEvent(percent));
                                    run();
                                }
                                break;

                                case 2: {
                                    finishUpdate(-2, "无效包");
                                    return;
                                }
                                case 3: {
                                    finishUpdate(-2, "无效扇区");
                                    return;
                                }
                                case 4: {
                                    finishUpdate(-2, "无效地址");
                                    return;
                                }
                                case 5: {
                                    finishUpdate(-2, "无效固件");
                                    return;
                                }
                                case 6: {
                                    finishUpdate(-2, "设备型号不匹配");
                                    return;
                                }
                                case 7: {
                                    finishUpdate(-2, "设备空间不足");
                                    return;
                                }
                                case 8: {
                                    finishUpdate(-2, "未写入固件信息");
                                    return;
                                }
                                case 9: {
                                    finishUpdate(-2, "未选择扇区");
                                    return;
                                }

                                case 10: {
                                    finishUpdate(-2, "固件不完整");
                                    return;
                                }

                                case 11: {
                                    finishUpdate(-2, "固件校验失败");
                                    return;
                                }

                                case 12: {
                                    finishUpdate(-2, "设备写保护了");
                                    return;
                                }

                                case 13: {
                                    finishUpdate(-2, "固件写入时发生错误");
                                    return;
                                }
                                default:
                                    break;
                            }

                            pendingAck = -1;
                        }
                    };
                    updateHandler = updateStateMachine;
                    stateMachine = updateStateMachine;
                }

                @Override
                public void run() {
                    // A tick is skipped while isBusy() is true, so the state machine only moves
                    // between GATT operations.
                    if (!isBusy()) {
                        stateMachine.run();
                    }
                }
            }, 0, 100);
        }
    }

    /**
     * 结束更新
     */
    public void finishTimer(int code) {
        // Ends the update with no message; the state machine passes -1 for success and -2 when no
        // address is connected.
        finishUpdate(code, null);
    }

    /**
     * 检测是否开始疗程
     */
    protected void checkAutoStart() {
        // Needs a connection and channel 1 intensity above 0. A finished record is cleared so a
        // new one can start, and none starts while the circuit is open.
        if (!isConnected() || intensity1 <= 0) {
            return;
        }

        if (hasFinishTime()) {
            clearTreatment();
        }
        if (!hasStartTime()) {
            if (!isOpenCircuit()) {
                startTreatment();
            }
        }
    }

    /**
     * 检测是否停止疗程
     */
    protected void checkAutoStop() {
        // Only a running record is finished: it needs a start time and no finish time, and channel
        // 1 intensity must be exactly 0.
        if (!isConnected() || intensity1 != 0) {
            return;
        }

        if (hasStartTime() && !hasFinishTime()) {
            finishTime = new Date();
            broadcastTreatState(2);
        }
    }

    /**
     * 开始疗程记录
     */
    public void startTreatment() {
        // Starting replaces any earlier record and begins an empty pain list; when not connected
        // nothing changes and nothing is broadcast.
        synchronized (this) {
            if (isConnected()) {
                startTime = new Date();
                finishTime = null;
                painRecords = new ArrayList<>();
                broadcastTreatState(1);

            }
        }
    }

    /**
     * 停止疗程
     */
    public void stopTreatment() {
        // When not connected nothing is cleared and no stop command is sent.
        synchronized (this) {
            if (isConnected()) {
                intensity1 = 0;
                intensity2 = 0;
                isLocked = false;
                clearTreatment();
                sendStopCommand();
            }
        }
    }

    /**
     * 清空疗程记录
     */
    public void clearTreatment() {
        // Broadcasts state 0 even when no record existed.
        startTime = null;
        finishTime = null;
        painRecords = null;
        broadcastTreatState(0);
    }

    /**
     * 是否有疗程开始时间
     */
    public boolean hasStartTime() {
        return startTime != null;
    }

    /**
     * 是否有疗程结束时间
     */
    public boolean hasFinishTime() {
        return finishTime != null;
    }

    /**
     * 是否有疼痛记录
     */
    public boolean hasPainRecords() {
        return painRecords != null && painRecords.size() > 0;
    }

    /**
     * 疗程中，添加一条疼痛记录
     */
    public void addPainRecord(int level) {
        if (painRecords == null) {
            return;
        }

        painRecords.add(new PainRecord(level));
    }

    /**
     * 疗程结束后，保存疗程记录
     */
    public boolean saveTreatResult() {
        // Only a finished record with at least one pain entry, on a slot with an identification,
        // is saved; every other case returns false.
        if (!hasFinishTime() || !hasPainRecords()) {
            return false;
        }
        if (!hasStore()) {
            return false;
        }

        iTensTreatResult treatResult = new iTensTreatResult();
        treatResult.mode = currentMode;
        treatResult.startTime = startTime;
        treatResult.finishTime = finishTime;
        treatResult.painRecords = painRecords.toArray(new PainRecord[painRecords.size()]);

        return iTensStoreManager.getInstance(identification).addTreatResult(treatResult);
    }


    /**
     * 设置定时，并保存
     */
    public void setTimer(int timer) {
        // The timer is always saved, but only the continuous mode sends it at once; in program
        // modes it reaches the unit only with the next full parameter set.
        this.timer = timer;
        saveModeParam();

        if (isContinuousMode()) {
            sendTimerSetting(this.timer);
        }
    }

    /**
     * 设置模式，清空疗程，并保存
     */
    public synchronized void setMode(int mode) {
        // Unlike clearTreatment, this clears the record without broadcasting a treatment state,
        // then saves and sends the mode through startModeSequence.
        this.currentMode = mode;
        intensity1 = 0;
        intensity2 = 0;
        isLocked = false;

        //清空工作记录
        startTime = null;
        finishTime = null;
        if (painRecords != null) {
            painRecords.clear();
        }
        painRecords = null;

        saveModeParam();

        startModeSequence();
    }

    /**
     * 设置输出模式，清空疗程，并保存
     */
    public void setOutputType(int outputType) {
        // Only a real change zeroes intensities, unlocks and clears the record. In continuous mode
        // sendOutputSetting also saves, so the parameters are saved twice on that path.
        if (outputType != this.outputType) {
            intensity1 = 0;
            intensity2 = 0;
            isLocked = false;
            clearTreatment();

            this.outputType = outputType;
            if (isContinuousMode()) {
                sendOutputSetting(this.outputType);
            }
        }

        // For types other than 2 the stored channel 1 rate is pulled into the new range, e.g. a
        // rate of 1 becomes 4 when switching to type 0.
        if (outputType != 2) {
            if (pulseRate1 < getMinPulseRateLimit()) {
                pulseRate1 = getMinPulseRateLimit();
            } else if (pulseRate1 > getMaxPulseRateLimit()) {
                pulseRate1 = getMaxPulseRateLimit();
            }

            if (pulseWidth1 < getMinWidthLimit()) {
                pulseWidth1 = getMinWidthLimit();
            } else if (pulseRate1 > getMaxWidthLimit()) {
                pulseRate1 = getMaxWidthLimit();
            }
        }

        saveModeParam();
    }

    /**
     * 设置波形，并保存
     */
    public void setWaveform(int waveform) {
        this.waveform = waveform;
        saveModeParam();

        if (isContinuousMode()) {
            sendWaveformSetting(this.waveform);
        }
    }

    /**
     * 设置通道频率，并保存
     */
    public void setPulseRate(int channel, int pulseRate) {
        // Channel 2 values are only stored, never sent; an unknown channel returns before anything
        // is saved.
        synchronized (this) {
            switch (channel) {
                case 1:
                    this.pulseRate1 = pulseRate;
                    if (isContinuousMode()) {
                        sendPulseRateSetting(this.pulseRate1);
                    }
                    break;
                case 2:
                    this.pulseRate2 = pulseRate;
                    break;
                default:
                    return;
            }
            saveModeParam();
        }
    }

    /**
     * 设置通道脉宽，并保存
     */
    public void setPulseWidth(int channel, int pulseWidth) {
        synchronized (this) {
            switch (channel) {
                case 1:
                    this.pulseWidth1 = pulseWidth;
                    if (isContinuousMode()) {
                        sendPulseWidthSetting(this.pulseWidth1);
                    }
                    break;
                case 2:
                    this.pulseWidth2 = pulseWidth;
                    break;
                default:
                    return;
            }
            saveModeParam();
        }
    }

    /**
     * 开始连接后的初始化序列
     */
    public void startSequence() {
        // A fresh sequence starts with an empty treatment record; the tick counter begins at 1000
        // so the first counted tick is 1001.
        if (sequenceTimer == null) {
            startTime = null;
            finishTime = null;
            if (painRecords != null) {
                painRecords.clear();
            }
            painRecords = null;

            sequenceTimer = new Timer();
            sequenceTimer.scheduleAtFixedRate(new TimerTask() {
                private int tick = 1000;
                private long lastTick = 0;

                public void run() {
                    // While retries or a GATT operation are pending, or a startOperation call
                    // below returns true, the tick is not counted, so each step waits for the
                    // previous operation.
                    if (hasRetries() || isBusy()) {
                        return;
                    }

                    if (startOperation(charTreatWrite)) {
                        return;
                    }
                    if (startOperation(charName)) {
                        return;
                    }
                    if (startOperation(charConnectInterval)) {
                        return;
                    }

                    // At 100 ms per tick the init takes at least 1 s. 1001 writes 2 to
                    // charConnectInterval, 1002 reads the name, 1003 turns on the reply
                    // notifications, 1007 sends the mode, and 1010 reports the connection.
                    tick++;
                    switch (tick) {
                        // After 1010 the count runs on to 1020 and drops to 0, then cycles from 0
                        // to 20, so the steps from 1001 to 1010 run only once per sequence.
                        case 20:
                        case 1020:
                            tick = 0;
                            break;

                        case 1001:
                            if (charConnectInterval != null) {
                                charConnectInterval.setValue((byte) 2);
                                startOperation(charConnectInterval);
                            }
                            break;

                        case 1002:
                            if (charName != null) {
                                charName.read();
                            }
                            break;

                        case 1003:
                            charTreatNotify.setNotification(true);
                            charTreatNotify.enableNotification(true);
                            break;

                        case 1007:
                            //发送疗程设置
                            startModeSequence();
                            awaitingStatus = true;
                            break;

                        case 1009:
                            //等待设备回复状态
                            if (awaitingStatus) {
                                // Holds at 1009 until a status reply clears awaitingStatus in
                                // handleResponse; with no reply the connection is never reported.
                                tick--;
                            }
                            break;

                        case 1010:
                            // The connection is reported only once, as STATE_CONNECTED with
                            // notify 1.
                            if (connectionState != BluetoothProfile.STATE_CONNECTED) {
                                isOn = true;
                                connectionState = BluetoothProfile.STATE_CONNECTED;
                                broadcastConnNotify(1);
                            }
                            break;
                    }
                }
            }, 0, 100);
        } else {
            // When the timer already exists only the connection interval and the notifications are
            // set again, one step per 100 ms while not busy; after step 1 the runnable stops
            // posting itself.
            handler.post(new Runnable() {
                int step = 0;
                @Override
                public void run() {
                    if (!isBusy()) {
                        switch (step) {
                            case 0:
                                if (charConnectInterval != null) {
                                    charConnectInterval.setValue((byte) 2);
                                    startOperation(charConnectInterval);
                                }
                                break;

                            case 1:
                                charTreatNotify.setNotification(true);
                                charTreatNotify.enableNotification(true);
                                break;

                            default:
                                return;
                        }
                        step++;
                    }
                    handler.postDelayed(this, 100);
                }
            });


        }
    }

    /**
     * 停止初始化序列并清空状态
     */
    public void stopSequence() {
        // The mirrored intensities, lock and open circuit are cleared with the characteristics, so
        // nothing stale is reported after a disconnect.
        if (sequenceTimer != null) {
            sequenceTimer.cancel();
            sequenceTimer = null;
        }

        charTreatNotify = null;
        charTreatWrite = null;
        charName = null;
        intensity1 = 0;
        intensity2 = 0;
        openCircuit = false;
        isLocked = false;
    }

    /**
     * Continuous mode sends the full 0xf1 parameter set; any other mode sends only its program
     * number.
     */
    public void startModeSequence() {
        if (isContinuousMode()) {
            sendModeParams();
            return;
        } else {
            sendProgramCmd(currentMode);
        }
    }

    protected void sendModeParams() {
        sendFullSettings(
                currentMode, outputType
                , waveform, pulseRate1, pulseWidth1
                , pulseRate2, pulseWidth2, timer);
    }

    /**
     * @param channel   第几通道
     * @param intensity 强度大小
     */
    public void setIntensity(int channel, int intensity) {
        synchronized (this) {
            // An open circuit caps any requested intensity at 1. There is no upper limit here, and
            // an unknown channel changes nothing.
            if (openCircuit && intensity > 1) {
                intensity = 1;
            }

            switch (channel) {
                case 1:
                    intensity1 = intensity;
                    sendIntensityCmd(intensity);
                    break;
                case 2:
                    intensity2 = intensity;
                    sendIntensity2Cmd(intensity);
                    break;
            }
        }
    }

    public void increaseIntensity1() {
        synchronized (this) {
            // Increasing and decreasing channel 1 also start or finish the treatment record
            // through checkAutoStart and checkAutoStop.
            if (intensity1 >= maxIntensity) {
                return;
            }

            increaseIntensity(1);

            checkAutoStart();
        }
    }

    public void decreaseIntensity1() {
        synchronized (this) {
            if (intensity1 == 0) {
                return;
            }

            decreaseIntensity(1);

            checkAutoStop();
        }
    }

    public void increaseIntensity(int channel) {
        synchronized (this) {
            // While locked or disconnected the intensity cannot change in either direction.
            if (!isConnected() || isLockedOn()) {
                return;
            }

            int intensity = getIntensity(channel);
            if (intensity < maxIntensity) {
                intensity++;
                setIntensity(channel, intensity);
            }
        }
    }

    public void decreaseIntensity(int channel) {
        synchronized (this) {
            if (!isConnected() || isLockedOn()) {
                return;
            }

            int intensity = getIntensity(channel);
            if (intensity > 0) {
                intensity--;
                setIntensity(channel, intensity);
            }
        }
    }

    public void increasePulseRate(int channel) {
        synchronized (this) {
            if (!isConnected() || outputType == 2) {
                return;
            }

            int value = getPulseRate(channel);
            // Walks the ascending ladder above the floor to the first option larger than the
            // value: e.g. 5 becomes 10, 7 becomes 10, and under type 0 a value of 4 becomes 5. At
            // 150 no larger option exists, so the value stays 150.
            for (int i = 0; i < pulseRateOptions.length; i++) {
                int opt = pulseRateOptions[i];
                if (opt < getMinPulseRateLimit()) {
                    continue;
                }

                if (value < opt) {
                    value = opt;
                    break;
                }

                if (opt >= getMaxPulseRateLimit()) {
                    break;
                }
            }

            if (value > getMaxPulseRateLimit()) {
                value = getMaxPulseRateLimit();
            }

            setPulseRate(channel, value);
        }
    }

    public void decreasePulseRate(int channel) {
        synchronized (this) {
            if (!isConnected() || outputType == 2) {
                return;
            }

            int value = getPulseRate(channel);
            // Walks the ladder downwards to the first option smaller than the value, e.g. 10
            // becomes 5; at the floor of 1 the loop stops and the value stays 1.
            for (int i = pulseRateOptions.length - 1; i >= 0; i--) {
                int opt = pulseRateOptions[i];
                if (opt > getMaxPulseRateLimit()) {
                    continue;
                }

                if (value > opt) {
                    value = opt;
                    break;
                }

                if (opt <= getMinPulseRateLimit()) {
                    break;
                }
            }

            if (value < getMinPulseRateLimit()) {
                value = getMinPulseRateLimit();
            }

            setPulseRate(channel, value);
        }
    }

    public void increasePulseWidth(int channel) {
        synchronized (this) {
            if (!isConnected() || outputType == 2) {
                return;
            }

            int value = getPulseWidth(channel);
            // Same walk over the width ladder: 200 becomes 210, and 250 stays 250 as no larger
            // option exists.
            for (int i = 0; i < pulseWidthOptions.length; i++) {
                int opt = pulseWidthOptions[i];
                if (opt < getMinWidthLimit()) {
                    continue;
                }

                if (value < opt) {
                    value = opt;
                    break;
                }

                if (opt >= getMaxWidthLimit()) {
                    break;
                }
            }

            if (value > getMaxWidthLimit()) {
                value = getMaxWidthLimit();
            }

            setPulseWidth(channel, value);
        }
    }

    public void decreasePulseWidth(int channel) {
        synchronized (this) {
            if (!isConnected() || outputType == 2) {
                return;
            }

            int value = getPulseWidth(channel);
            // 200 becomes 190; a width already at 50 stays at 50.
            for (int i = pulseWidthOptions.length - 1; i >= 0; i--) {
                int opt = pulseWidthOptions[i];
                if (opt > getMaxWidthLimit()) {
                    continue;
                }

                if (value > opt) {
                    value = opt;
                    break;
                }

                if (opt <= getMinWidthLimit()) {
                    break;
                }
            }

            if (value < getMinWidthLimit()) {
                value = getMinWidthLimit();
            }

            setPulseWidth(channel, value);
        }
    }

    public void setLocked(boolean locked) {
        // Locking zeroes the local intensities without sending intensity commands; the lock
        // command is sent in both directions.
        if (locked) {
            intensity1 = 0;
            intensity2 = 0;
        }
        isLocked = locked;
        sendLockSetting(isLocked);
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        // The mute flag is sent only while the device is on; otherwise it is only stored.
        if (isOn) {
            sendSoundSetting(muted);
        }
    }

    public void setTrackResults(boolean enable) {
        // The flag changes in memory at once but is persisted only for a slot with an
        // identification.
        trackResults = enable;
        if (hasStore()) {
            iTensStoreManager.getInstance(identification).setEnableTrackResults(trackResults);
        }
    }

    public void setNameAndSave(String name) {
        // setName persists the name for the slot and sendName pushes it to the unit.
        setName(name);
        sendName(name);
    }

    /**
     * 疗程已结束时再次广播结束状态
     */
    public void rebroadcastFinish() {
        if (hasFinishTime()) {
            broadcastTreatState(2);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCharacteristicReceived(BluetoothGattCharacteristic characteristic) {
        UUID cuuid = characteristic.getUuid();
        if (cuuid.equals(CHAR_NAME_UUID)) {
            // A name notification overwrites and persists the name, which getDisplayName shows.
            setName(characteristic.getStringValue(0));
        } else if (cuuid.equals(CHAR_TREAT_NOTIFY_UUID)) {
            handleResponse(characteristic.getValue());
        } else if (cuuid.equals(CHAR_CONNECT_INTERVAL_UUID)) {
            // The connection interval value is read only to be logged.
            int value = ByteUtils.unsignedByte(characteristic.getValue()[0]);
            Log.i(TAG, "CUUID_CONNECT_INTERVAL:" + value);
        } else if (cuuid.equals(CHAR_UPDATE_CONTROL_UUID)) {

            byte[] bytes = characteristic.getValue();
            // Only a 12-byte value from the update control characteristic carries the token: bytes
            // 4 to 7 become authKey. Values of any other length leave the previous key in place.
            if (bytes != null && bytes.length == 12) {
                authKey = new byte[4];
                for (int i = 0; i < 4; i++) {
                    authKey[i] = bytes[i + 4];
                }
            }
        } else if (cuuid.equals(CHAR_UPDATE_STATUS_UUID) || cuuid.equals(CHAR_UPDATE_DATA_UUID)) {
            // Status and data replies are wrapped under the "respon" key that onReply reads.
            Bundle bundle = new Bundle();
            bundle.putByteArray("respon", characteristic.getValue());
            updateHandler.onReply(bundle);
        }
    }

    /**
     * 处理数据包
     */
    protected void handleResponse(byte[] values) {
        if (values == null || values.length < 3) {
            return;
        }

        // The first two bytes form the command code compared below, such as 0xccdd or 0xee60.
        int cmd = ByteUtils.toUnsignedShortLE(values[1], values[0]);

        // A version frame is only logged; none of its fields are stored.
        if ((values[values.length - 1] == 0x0a)
                && values.length >= 14
                && cmd == 0x5645) {  // 版本号
            Log.i(TAG, "receive version");
        }

        // Only frames ending in 0d 0a 00, the same tail that buildFrame adds, are parsed, and the
        // frame length then selects the group of commands: 12, 6 or 8 bytes.
        if ((values[values.length - 3] == 0x0d)
                && (values[values.length - 2] == 0x0a)
                && (values[values.length - 1] == 0x00)) {
            if (values.length == 12) {
                switch (cmd) {
                    case 0xccdd:     // 阶段，剩余时间，电量
                        Log.i(TAG, "receive phase, remaining time, battery");

                        phase = ByteUtils.unsignedByte(values[2]);
                        remainingTime = ByteUtils.unsignedByte(values[3]);
                        battery = ByteUtils.unsignedByte(values[4]);
                        // Clearing awaitingStatus releases the wait at tick 1009 in startSequence.
                        awaitingStatus = false;

                        broadcastPhase(phase);
                        broadcastRemainingTime(remainingTime);
                        broadcastBattery(battery);

                        // A remaining time of 0 zeroes and broadcasts both intensities and
                        // finishes a running record with state 2.
                        if (remainingTime == 0) {
                            intensity1 = 0;
                            intensity2 = 0;
                            broadcastCh1Intensity(intensity1);
                            broadcastCh2Intensity(intensity2);

                            if(hasStartTime() && !hasFinishTime()) {
                                finishTime = new Date();
                                broadcastTreatState(2);
                            }
                        }
                        break;

                    default:
                        break;
                }
            } else if (values.length == 6) {
                switch (cmd) {
                    case 0xee60:
                        Log.i(TAG, "receive intensity");
                        int prvIntensity = intensity1;
                        intensity1 = ByteUtils.unsignedByte(values[2]);

                        broadcastCh1Intensity(intensity1);

                        // The record reacts only to transitions: 0 to a positive value may start
                        // it and a positive value to 0 may finish it; changes between positive
                        // values do neither.
                        if (intensity1 > 0 && prvIntensity == 0) {
                            checkAutoStart();
                        } else if (intensity1 == 0 && prvIntensity > 0) {
                            checkAutoStop();
                        }

                        break;
                    case 0xee61:
                        Log.i(TAG, "receive usage time increase");
                        addUsageTime(1);
                        broadcastTotalTime(getTotalTime());
                        break;

                    case 0xee62:
                        Log.i(TAG, "receive open circuit");
                        // An open circuit zeroes both intensities; the flag then caps setIntensity
                        // at 1 and blocks checkAutoStart.
                        openCircuit = values[2] == 1;

                        broadcastOpenCircuit(openCircuit);

                        if (openCircuit) {
                            intensity1 = 0;
                            intensity2 = 0;
                            broadcastCh1Intensity(0);
                            broadcastCh2Intensity(0);
                        }

                        break;
                    case 0xee63:
                        Log.i(TAG, "receive power off");
                        // The unit reporting power off is handled by dropping the connection.
                        disconnect();
                        break;

                    default:
                        break;
                }
            } else if (values.length == 8) {
                switch (cmd) {
                    case 0xee80:
                        Log.i(TAG, "mode and usage time");
                        // Bytes 3 and 4 carry the usage amount added to totalTime.
                        addUsageTime(ByteUtils.toUnsignedShortLE(values[4], values[3]));
                        broadcastTotalTime(totalTime);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * 给数据加上帧头 0xaa 0xbb 和帧尾 0x0d 0x0a 0x00
     */
    protected byte[] buildFrame(byte[] data) {
        // Empty input gives null, which writeBytes ignores. Example: five data bytes make a
        // ten-byte frame, aa bb, the data, then 0d 0a 00.
        if (data == null || data.length < 1) {
            return null;
        }

        byte[] frame = new byte[data.length + 2 + 3];
        frame[0] = (byte) 0xaa;
        frame[1] = (byte) 0xbb;
        frame[frame.length - 3] = 0x0d;
        frame[frame.length - 2] = 0x0a;
        frame[frame.length - 1] = 0x00;
        System.arraycopy(data, 0, frame, 2, data.length);
        return frame;
    }

    /**
     * Every framed command goes through charTreatWrite. Writes are dropped before onServicesFound
     * has found it and after stopSequence has cleared it.
     */
    protected void writeBytes(byte[] bytes) {
        if (bytes == null || bytes.length < 1) {
            return;
        }

        if (charTreatWrite != null) {
            charTreatWrite.setValue(bytes);
            startOperation(charTreatWrite);
        }
    }

    @Override
    protected void onCharacteristicWriteError(BluetoothGattCharacteristic characteristic, int status) {
        // Any failed write only broadcasts a failure action; nothing is retried here.
        AppTaskUtils.sendLocalBroadcastAction(context, BROADCAST_SEND_DATA_FAILED);
    }

    @Override
    protected void onConnectionChanged(boolean isConnected) {
        // Every connection change stops the init sequence; the notify value is -5 when the flag is
        // true and 0 otherwise.
        stopSequence();
        broadcastConnNotify(isConnected ? -5 : 0);
    }

    @Override
    protected void onConnectionError(int reason) {
        // Errors also stop the sequence and report notify -2.
        stopSequence();
        broadcastConnNotify(-2);
    }

    @Override
    public void connect(BleScanner.ScannedDevice scannedDevice) {
        // Advertisement-derived fields are cleared before parsing, so a text advertisement leaves
        // the binary fields at zero apart from firmwareVersion and hardwareMode.
        serialNumber = 0;
        serialText = "EM00000000";
        batteryFlagA = 0;
        firmwareRevision = 0;
        statusFlagA = 0;
        statusFlagB = 0;
        // updateState 3 is kept across the reconnect made during a firmware update; any other
        // state restarts at 0.
        if (updateState != 3) {
            updateState = 0;
        }
        authKey = null;

        try {
            // An advertisement that lists the update service is parsed as binary data; any other is
            // parsed as a text serial number.
            boolean compatible = true;
            for (UUID u : scannedDevice.data.serviceUuids) {
                if (u.equals(SERVICE_UPDATE_UUID)) {
                    compatible = false;
                    break;
                }
            }
            // Manufacturer data is looked up under the id 0x3045; when absent or empty, no field
            // is parsed.
            byte[] data = scannedDevice.data.manufacturerData.get(0x3045);

            if (data != null && data.length > 0) {
                if (compatible) {
                    serialText = new String(data);
                    // Takes the digits after "EM", e.g. "EM00012345" gives 12345; a number too
                    // large for an int throws and is caught, leaving serialNumber 0.
                    Pattern p = Pattern.compile("(?<=" + "EM" + ")\\d+");   //取出来的序号
                    Matcher m = p.matcher(serialText);
                    if (m.find()) {
                        String sn = m.group();
                        serialNumber = Integer.valueOf(sn);
                    }
                } else {
                    // Binary layout, little-endian: a 16-bit firmware version, then one byte each
                    // for statusFlagB, statusFlagA, batteryFlagA, firmwareRevision and
                    // hardwareMode, 7 bytes in all. A shorter array throws, leaving the fields read
                    // so far.
                    ByteBuffer buf = ByteBuffer.wrap(data);
                    buf.order(ByteOrder.LITTLE_ENDIAN);
                    firmwareVersion = ByteUtils.unsignedShort(buf.getShort());
                    statusFlagB = ByteUtils.unsignedByte(buf.get());
                    statusFlagA = ByteUtils.unsignedByte(buf.get());
                    batteryFlagA = ByteUtils.unsignedByte(buf.get());
                    firmwareRevision = ByteUtils.unsignedByte(buf.get());
                    hardwareMode = ByteUtils.unsignedByte(buf.get());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.connect(scannedDevice);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onServicesFound(List<BluetoothGattService> services) {
        UUID suuid;
        BluetoothGattCharacteristic c;
        // Each characteristic found is wrapped in a GattOperation and added to operations; a
        // missing one leaves its field as it was.
        for (BluetoothGattService s : services) {
            suuid = s.getUuid();

            Log.d(TAG, suuid.toString());

            if (suuid.equals(SERVICE_TREAT_UUID)) {
                c = s.getCharacteristic(CHAR_TREAT_NOTIFY_UUID);
                if (c == null) {
                    continue;
                }

                charTreatNotify = new GattOperation(gatt, c);
                operations.add(charTreatNotify);
            } else if (suuid.equals(SERVICE_TREAT_WRITE_UUID)) {
                c = s.getCharacteristic(CHAR_TREAT_WRITE_UUID);
                if (c == null) {
                    continue;
                }

                charTreatWrite = new GattOperation(gatt, c);
                operations.add(charTreatWrite);
            } else if (suuid.equals(SERVICE_NAME_UUID)) {
                c = s.getCharacteristic(CHAR_NAME_UUID);
                if (c != null) {
                    charName = new GattOperation(gatt, c);
                    operations.add(charName);
                }

                c = s.getCharacteristic(CHAR_CONNECT_INTERVAL_UUID);
                if (c == null) {
                    continue;
                }

                charConnectInterval = new GattOperation(gatt, c);
                operations.add(charConnectInterval);
            } else if (suuid.equals(SERVICE_UPDATE_UUID)) {
                c = s.getCharacteristic(CHAR_UPDATE_CONTROL_UUID);
                if (c != null) {
                    charUpdateControl = new GattOperation(gatt, c);
                    operations.add(charUpdateControl);
                }
                c = s.getCharacteristic(CHAR_UPDATE_STATUS_UUID);
                if (c != null) {
                    charUpdateStatus = new GattOperation(gatt, c);
                    operations.add(charUpdateStatus);
                }
                c = s.getCharacteristic(CHAR_UPDATE_DATA_UUID);
                if (c != null) {
                    charUpdateData = new GattOperation(gatt, c);
                    operations.add(charUpdateData);
                }

                c = s.getCharacteristic(CHAR_UPDATE_EXTRA_UUID);
                if (c == null) {
                    continue;
                }

                charUpdateExtra = new GattOperation(gatt, c);
                operations.add(charUpdateExtra);

            }

        }

        // Update-capable only when the update control characteristic is present, along with the
        // other three update characteristics, each having a descriptor.
        boolean compatible = charUpdateControl != null
            && charUpdateStatus != null && charUpdateStatus.hasDescriptor()
            && charUpdateData != null && charUpdateData.hasDescriptor()
            && charUpdateExtra != null && charUpdateExtra.hasDescriptor()
            ;

        // After connect(), updateState is 0 or 3, so this branch handles the reconnect made
        // during an update.
        if (isActive()) {
            if (compatible
                && hardwareMode == 0xff) {
                if (ItensDevice.this.updateState == 3) {
                    ItensDevice.this.updateState = 4;
                    EventBus.getDefault().post(new UpdateStatusEvent(updateState));
                }
            } else {
                finishUpdate(-2, "不支持空中升级");
            }
        } else {
            // updateState 1, which isReady reports, needs the update characteristics and either
            // hardwareMode 0xff or a firmware version that FirmwareLoader matches.
            if (compatible
                && (hardwareMode == 0xff || FirmwareLoader.getInstance().matchesVersion(firmwareVersion, firmwareRevision))
                ) {
                ItensDevice.this.updateState = 1;
            }

            // The treatment notify characteristic must have a descriptor, and the write, name and
            // interval characteristics must exist; otherwise the link is dropped with notify -3
            // and no sequence starts.
            if (charTreatNotify == null || !charTreatNotify.hasDescriptor() || charTreatWrite == null || charName == null || charConnectInterval == null) {
                disconnect();
                broadcastConnNotify(-3);
            } else {
                // All three written characteristics are written without response.
                charTreatWrite.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                charName.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                charConnectInterval.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                startSequence();
            }
        }
    }

    @Override
    protected void onConnected() {
        // A successful connection cancels the forced disconnect armed by onReconnecting.
        if (disconnectTimer != null) {
            disconnectTimer.cancel();
            disconnectTimer = null;
        }
    }

    @Override
    protected void onReconnecting() {
        // Any earlier timer is cancelled first, so only one countdown runs. If onConnected does
        // not come within 6 s, the state becomes disconnected, the GATT is closed and notify -5 is
        // broadcast.
        if (disconnectTimer != null) {
            disconnectTimer.cancel();
            disconnectTimer = null;
        }

        disconnectTimer = new Timer();
        disconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                closeGatt();
                onConnectionChanged(true);
            }
        }, 6000);
    }

    // region broadcast

    protected void broadcastConnNotify(int notify) {
        // Every broadcast below is a local broadcast carrying the slot index and one value, so
        // receivers tell slots apart by EXTRA_DEVICE_INDEX.
        Intent intent = new Intent(ItensDevice.BROADCAST_CONN_NOTIFY);
        intent.putExtra(ItensDevice.EXTRA_DEVICE_INDEX, deviceIndex);
        intent.putExtra(ItensDevice.EXTRA_CONN_NOTIFY, notify);
        AppTaskUtils.sendLocalBroadcast(context, intent);
    }

    /**
     * 发送疗程状态
     */
    protected void broadcastTreatState(int state) {
        // States sent by this class: 0 when the record is cleared, 1 when it starts, 2 when it
        // finishes.
        Intent intent = new Intent(ItensDevice.BROADCAST_TREAT_STATE);
        intent.putExtra(ItensDevice.EXTRA_DEVICE_INDEX, deviceIndex);
        intent.putExtra(ItensDevice.EXTRA_TREAT_STATE, state);
        AppTaskUtils.sendLocalBroadcast(context, intent);
    }

    /**
     * 发送通道一强度
     */
    protected void broadcastCh1Intensity(int intensity) {
        Intent intent = new Intent(ItensDevice.BROADCAST_CH1_INTENSITY);
        intent.putExtra(ItensDevice.EXTRA_DEVICE_INDEX, deviceIndex);
        intent.putExtra(ItensDevice.EXTRA_CH1_INTENSITY, intensity);
        AppTaskUtils.sendLocalBroadcast(context, intent);
    }

    /**
     * 发送通道二强度
     */
    protected void broadcastCh2Intensity(int intensity) {
        Intent intent = new Intent(ItensDevice.BROADCAST_CH2_INTENSITY);
        intent.putExtra(ItensDevice.EXTRA_DEVICE_INDEX, deviceIndex);
        intent.putExtra(ItensDevice.EXTRA_CH2_INTENSITY, intensity);
        AppTaskUtils.sendLocalBroadcast(context, intent);
    }

    /**
     * 发送开路状态
     */
    protected void broadcastOpenCircuit(boolean isOpen) {
        Intent intent = new Intent(ItensDevice.BROADCAST_OPEN_CIRCUIT);
        intent.putExtra(ItensDevice.EXTRA_DEVICE_INDEX, deviceIndex);
        intent.putExtra(ItensDevice.EXTRA_OPEN_CIRCUIT, isOpen);
        AppTaskUtils.sendLocalBroadcast(context, intent);
    }

    /**
     * 发送阶段
     */
    protected void broadcastPhase(int phase) {
        Intent intent = new Intent(ItensDevice.BROADCAST_PHASE);
        intent.putExtra(ItensDevice.EXTRA_DEVICE_INDEX, deviceIndex);
        intent.putExtra(ItensDevice.EXTRA_PHASE, phase);
        AppTaskUtils.sendLocalBroadcast(context, intent);
    }

    /**
     * 发送剩余时间
     */
    protected void broadcastRemainingTime(int remainingTime) {
        Intent intent = new Intent(ItensDevice.BROADCAST_REMAINING_TIME);
        intent.putExtra(ItensDevice.EXTRA_DEVICE_INDEX, deviceIndex);
        intent.putExtra(ItensDevice.EXTRA_REMAINING_TIME, remainingTime);
        AppTaskUtils.sendLocalBroadcast(context, intent);
    }

    /**
     * 发送用量时长
     */
    protected void broadcastTotalTime(int totalTime) {
        Intent intent = new Intent(ItensDevice.BROADCAST_TOTAL_TIME);
        intent.putExtra(ItensDevice.EXTRA_DEVICE_INDEX, deviceIndex);
        intent.putExtra(ItensDevice.EXTRA_TOTAL_TIME, totalTime);
        AppTaskUtils.sendLocalBroadcast(context, intent);
    }

    /**
     * 发送电量
     */
    protected void broadcastBattery(int battery) {
        Intent intent = new Intent(ItensDevice.BROADCAST_BATT);
        intent.putExtra(ItensDevice.EXTRA_DEVICE_INDEX, deviceIndex);
        intent.putExtra(ItensDevice.EXTRA_BATT, battery);
        AppTaskUtils.sendLocalBroadcast(context, intent);
    }


    /**
     * Acts only while updateTimer exists, so later timeouts and disconnect callbacks after the
     * first call post nothing. Every slot is disconnected on finish, whatever the code: -1 for
     * success and -2 for failure in this class.
     */
    public void finishUpdate(int code, String msg) {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
            // The next connect starts afresh, with the init sequence and no reconnect on drop.
            listener = null;
            updateState = 0;
            // stopAll disconnects this slot as well, so a successful update also ends with the
            // unit disconnected before the final status is posted.
            stopAll();
            EventBus.getDefault().post(new UpdateStatusEvent(code, msg));
        }
    }
    // endregion

}
