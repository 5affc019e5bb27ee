/*
 * Runs one spectrometer's Bluetooth session: it binds a service connection, reacts to its
 * connection events, and sends device commands one at a time through a FIFO task queue. The public
 * submit methods add one or more tasks under a reentrant lock and start the loop. processNextTask
 * takes the head task and sends it as a message to a main-looper handler, which dispatches on the
 * task id to a method that issues one service command. Most reply handlers post the caller's
 * result to the main looper and then call processNextTask, so a task starts only after the
 * previous reply arrives. Timeouts are delayed messages on a second main-looper handler; a fired
 * timeout, a command timeout, a failure or a disconnect empties the queue and sends an error to
 * each queued ErrorCallback. Calibration data, identity, scan counts and battery read times
 * persist in DevicePrefs, which isCalibrationNeeded checks before each scan goes ahead.
 */
package com.jalvotec.android;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.jalvotec.android.scioconnection.receiver.ScioGattUpdateReceiver;
import com.jalvotec.android.scioconnection.services.SCiOBLeService;
import com.jalvotec.android.sdk.callback.device.ScioDeviceBatteryHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCalibrateHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallback;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallbackHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceConnectHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;
import com.jalvotec.android.sdk.model.ScioBattery;
import com.jalvotec.android.sdk.model.ScioReading;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The on* methods are the connection's event callbacks; they update the connected flag, cancel
 * queued work and relay to the caller's handlers.
 */
public class ScioDevice implements ScioGattUpdateReceiver.GattEventListener {

    private static final TaggedLogger LOG = TaggedLogger.create(ScioDevice.class);

    /**
     * Returned by the submit methods and computed before the new tasks are added: QUEUED when the
     * loop is already busy, EXECUTING when these tasks start it (or the battery cache answers at
     * once), REJECTED only from writeLabel's length check.
     */
    public enum SubmitStatus {
        QUEUED,
        EXECUTING,
        REJECTED,
    }

    // task ids, also used as the message "what" of the task handler
    private static final int TASK_CALIBRATE1 = 1;
    private static final int TASK_CALIBRATE2 = 2;
    private static final int TASK_CALIBRATE3 = 3;
    /**
     * The scan ids come in pairs: scanSpectrum queues the temperature read, then the spectrum
     * read, and removeScanTasks targets the same two ids.
     */
    private static final int TASK_SCAN_WITH_TEMPERATURE = 11;
    private static final int TASK_SCAN = 12;
    private static final int TASK_IDENTITY_READ_BLE = 21;
    private static final int TASK_IDENTITY_READ_DSP = 22;
    private static final int TASK_CLEAR_READY_FOR_WHITE_REFERENCE = 31;
    private static final int TASK_READY_FOR_WHITE_REFERENCE = 32;
    private static final int TASK_BATTERY = 40;
    private static final int TASK_BATTERY_RAW = 41;
    private static final int TASK_CLEAR_SERIAL_SETTINGS = 50;
    private static final int TASK_WRITE_LABEL = 60;
    private static final int TASK_SERIAL_SETTINGS_REQUEST = 61;
    private static final int TASK_DEVICE_RUN = 70;
    private static final int TASK_DEVICE_RUN_WITH_ARG = 71;

    // a cached battery reading younger than this (in ms) is returned without asking the device
    private static final long BATTERY_CACHE_DURATION = 10000L;

    /**
     * Application context, so binding and stopping the service never keep a reference to the
     * caller's Activity.
     */
    private final Context appContext;
    private final String deviceAddress;
    /**
     * Guards taskQueue and taskRunning. It is reentrant because the submit methods hold it while
     * calling startTaskLoop, which locks it again and calls processNextTask, which locks it a
     * third time.
     */
    private final Lock lock;
    /**
     * Persistent per-device store: identity (device id, I2S tag, BLE id), firmware version, white
     * reference data, thresholds, temperatures, scan count and last battery read time.
     */
    private final DevicePrefs prefs;

    /**
     * Tasks still waiting; the running task has already been removed, so cancelAllTasks never
     * errors it.
     */
    private LinkedList<Task> taskQueue = new LinkedList<>();
    /**
     * True only after initializeDevice succeeds; set back to false by onDisconnected and
     * closeSession.
     */
    private boolean connected;
    /**
     * True while a task is in flight or about to be dispatched; startTaskLoop tests it so that
     * only one chain of processNextTask calls runs.
     */
    private boolean taskRunning = false;
    private int bleFirmwareVersion;
    private String bleName;

    /**
     * Caller handler for the current connect(); replaced on every connect call and told of
     * success, failure or the connect timeout.
     */
    private ScioDeviceConnectHandler connectHandler;
    private ScioDeviceCallback disconnectCallback;
    private ScioDeviceCallback servicesCallback;
    private ScioDeviceCallback connectionLostCallback;
    private ScioDeviceCallback buttonCallback;
    private ScioServiceConnection connection;
    /**
     * Last parsed battery reply, replaced by getBattery with an all -1 placeholder when nothing is
     * cached or the device is not connected.
     */
    private BatteryStatus battery;

    /**
     * Read only in connect(), so disableReconnect affects the next connection made, not one
     * already bound.
     */
    private boolean reconnectEnabled = true;
    /**
     * Holds the three calibration steps' data: lower temperature, spectrum reading, upper
     * temperature. It is created once by calibrate and reused by later calibrations.
     */
    private ReadingRange calibration;

    /**
     * Stores the address in prefs at once so the per-device prefs refer to this device before any
     * connection.
     */
    public ScioDevice(Context context, String deviceAddress) {
        this.deviceAddress = deviceAddress;
        this.appContext = context.getApplicationContext();

        prefs = new DevicePrefs(context);
        prefs.setScioAddress(deviceAddress);

        lock = new ReentrantLock();
        connected = false;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public void setButtonCallback(ScioDeviceCallback callback){
        buttonCallback = callback;
    }

    public void setDisconnectCallback(ScioDeviceCallback callback){
        disconnectCallback = callback;
    }

    /**
     * The id saved by readDspId; null until the identity reads have run at least once for this
     * device, which is one of the conditions for calibration being NEVER.
     */
    public String getDeviceId() {
        return prefs.getAptinaId();
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    /**
     * Takes effect at the next connect(), which then turns off auto-connect on the new connection.
     */
    public void disableReconnect(){
        reconnectEnabled = false;
    }

    /**
     * Null until readBleId has stored a tag; a null tag makes onConnected wait for the identity
     * reads.
     */
    public String getI2sTagConfig() {
        return prefs.getI2S();
    }

    /**
     * Replaces the cached value with a placeholder whose scale is -1 whenever the device is not
     * connected, which also makes readBattery skip its cache.
     */
    public BatteryStatus getBattery() {
        if (battery == null || !isConnected()) {
            battery = new BatteryStatus(-1, -1, -1, -1, -1.0f);
        }
        return battery;
    }

    /**
     * Read from prefs, so it returns the value stored for this address even while disconnected.
     */
    public int getFirmwareVersion() {
        return prefs.getFirmwareVersion();
    }

    /**
     * Each call builds a fresh ScioServiceConnection and registers this object as its listener.
     * The connect timeout armed below is cleared by initializeDevice, onConnectFailed or any
     * clearAllTimeouts; otherwise after 15 s the timeout handler calls connectHandler.onTimeout.
     */
    public void connect(ScioDeviceConnectHandler handler) {
        DeviceInfo deviceInfo = new DeviceInfo(deviceAddress);
        connectHandler = handler;
        connection = new ScioServiceConnection(deviceAddress);
        connection.setListener(this);
        connection.setDeviceInfo(deviceInfo);
        if(!reconnectEnabled) {
            connection.disableAutoConnect();
        }

        // Armed before bind so a bind that never reports back still ends in a timeout.
        requestTimeout(TIMEOUT_CONNECT);

        try {
            // When bind returns false the handler is notified and the session is closed. When bind
            // throws, the connect timeout is cleared and the handler is notified.
            if (!connection.bind(appContext)){
                if (handler != null){
                    handler.onConnectFailed();
                }
                // Closes the session without stopping the service; with the connection already
                // set, this also runs disconnectCallback.
                disconnect();
            }
        }
        catch (Exception e){
            // Only this branch clears the timeout itself; in the bind-false branch disconnect()
            // clears all timeouts through closeSession.
            clearTimeout(TIMEOUT_CONNECT);
            if (handler != null){
                handler.onConnectFailed();
            }
        }
    }

    /**
     * Keeps the Bluetooth service running; use disconnectWithStop(true) to stop it as well.
     */
    public void disconnect() {
        disconnectWithStop(false);
    }

    public void disconnectWithStop(boolean stop){
        closeSession(stop);
    }

    /**
     * Adds two tasks that share one handler: a temperature read whose result decides whether the
     * scan may go ahead, then the spectrum read.
     */
    public SubmitStatus scanSpectrum(ScioDeviceScanHandler scanHandler) {
        lock.lock();
        // Read before the tasks are added, so a call on an idle device returns EXECUTING although
        // its own tasks now make the loop busy.
        SubmitStatus result = getSubmitStatus();
        try {
            Task taskTemp = new Task();
            taskTemp.callback = scanHandler;
            taskTemp.taskId = TASK_SCAN_WITH_TEMPERATURE;
            Task taskScan = new Task();
            taskScan.callback = scanHandler;
            taskScan.taskId = TASK_SCAN;

            // Order matters: scanWithTemperature may cancel the queue before TASK_SCAN is reached
            // when calibration is needed.
            taskQueue.add(taskTemp);
            taskQueue.add(taskScan);

            // Does nothing more when a task is already running; the new tasks wait until earlier
            // ones call processNextTask.
            startTaskLoop();
        } finally {
            lock.unlock();
        }

        return result;
    }

    /**
     * Queues the three calibration steps in order: temperature before, spectrum, temperature
     * after. Steps hand their data along through the calibration field, so they must run in that
     * order.
     */
    public SubmitStatus calibrate(ScioDeviceCalibrateHandler calibrateHandler) {
        lock.lock();
        SubmitStatus result = getSubmitStatus();
        try {
            // The same ReadingRange is reused, so each step overwrites its part and
            // finishCalibration saves the whole range.
            if (calibration == null) {
                calibration = new ReadingRange();
            }
            Task task = new Task();
            task.callback = calibrateHandler;
            task.taskId = TASK_CALIBRATE1;
            Task task2 = new Task();
            task2.callback = calibrateHandler;
            task2.taskId = TASK_CALIBRATE2;
            Task task3 = new Task();
            task3.callback = calibrateHandler;
            task3.taskId = TASK_CALIBRATE3;

            taskQueue.add(task);
            taskQueue.add(task2);
            taskQueue.add(task3);

            startTaskLoop();
        } finally {
            lock.unlock();
        }

        return result;
    }

    /**
     * Checks the label before locking and, if it is rejected, reports the error synchronously on
     * the caller's thread with no task queued.
     */
    public SubmitStatus writeLabel(String name, ScioDeviceCallbackHandler callbackHandler) {
        try {
            // US-ASCII is a charset every Java platform must support; characters it cannot encode
            // become a '?' byte, so the length equals the character count for most text.
            byte[] buffer = name.getBytes("US-ASCII");
            // Accepts 1 to 16 bytes: "Kitchen" gives 7 bytes and is queued, while "" or a
            // 17-character name is rejected.
            if (buffer.length <= 0 || buffer.length > 16) {
                callbackHandler.onError();
                return SubmitStatus.REJECTED;
            }
        } catch (UnsupportedEncodingException e) {
            callbackHandler.onError();
            return SubmitStatus.REJECTED;
        }
        lock.lock();
        SubmitStatus result = getSubmitStatus();
        try {
            Task task = new Task();
            task.callback = callbackHandler;
            task.taskId = TASK_WRITE_LABEL;
            // The original String is queued, not the checked bytes; sendLabel casts it back from
            // task.data.
            task.data = name;

            taskQueue.add(task);

            startTaskLoop();
        } finally {
            lock.unlock();
        }

        return result;
    }

    /**
     * Tests the reasons in a fixed order and returns the first that applies: never calibrated, too
     * much time, too many scans, temperature drift. A threshold of zero or below turns off its
     * check.
     */
    public CalibrationPolicy isCalibrationNeeded() {
        // Shares the prefs monitor with getLastReading, so these two blocks of reads never
        // interleave.
        synchronized (prefs) {
            // The temperature that scanWithTemperature has just saved, so the drift check compares
            // the current scan with the white reference.
            float lastScanTemperature = prefs.getTemperatures().getAptinaTemperature();

            LOG.debug("ScioDevice::isCalibrationNeeded lastScanTemperature=" + lastScanTemperature);

            long wrTimestamp = prefs.getWhiteReferenceTimestamp();
            String reference = prefs.getWhiteReferenceSample();
            String dark = prefs.getWhiteReferenceDarkSample();
            CalibrationThresholds thresholds = prefs.getCalibration();

            // Missing identity counts as never calibrated as well, since the calibration data
            // belongs to a known device id and I2S tag.
            if (wrTimestamp < 0 || reference == null || dark == null || prefs.getI2S() == null || getDeviceId() == null) {
                LOG.debug("calibrate needed for - never calibrated");
                return CalibrationPolicy.NEVER;
            }

            // Example: a time limit of 3600000 ms and a white reference taken 7200000 ms ago gives
            // diff 7200000 > 3600000, so TIME_THRESHOLD.
            long diff = System.currentTimeMillis() - wrTimestamp;
            if (thresholds.getTimeDiff() > 0 && diff > thresholds.getTimeDiff()) {
                LOG.debug("calibration needed for - " + (thresholds.getTimeDiff() / 1000 / 60) + " minutes past since last wr");
                return CalibrationPolicy.TIME_THRESHOLD;
            }

            // The count comes from prefs.incrementNumberOfScans in performScan; with a limit of
            // 20, the scan after the twentieth returns EXCEED_SCANS_LIMIT.
            int wrDiff = prefs.getNumberOfScans();
            if (thresholds.getScanDiff() > 0 && wrDiff >= thresholds.getScanDiff()) {
                LOG.debug("calibration needed for - " + thresholds.getScanDiff() + " passed without white reference");
                return CalibrationPolicy.EXCEED_SCANS_LIMIT;
            }

            float wrTemperature = prefs.getWhiteReferenceTemperature();
            float threshold = thresholds.getTempDiff();
            LOG.debug("ScioDevice::isCalibrateNeeded white reference lastScanTemperature=" + wrTemperature);
            LOG.debug("ScioDevice::isCalibrateNeeded threshold=" + threshold);

            // Example: last scan at 31.0, white reference at 28.5, threshold 2.0 gives |2.5| >
            // 2.0, so TEMP_THRESHOLD; at 29.9 the gap is 1.4 and the check passes.
            if (threshold > 0 && Math.abs(lastScanTemperature - wrTemperature) > threshold) {
                LOG.debug("calibration needed for - threshold of " + threshold + " lastScanTemperature passed");
                return CalibrationPolicy.TEMP_THRESHOLD;
            }
            return CalibrationPolicy.NO_NEED;
        }
    }

    /**
     * Rebuilds the stored white reference as a ScanReading with its saved timestamp; null when no
     * reference or dark sample is stored.
     */
    public ScanReading getLastReading() {
        synchronized (prefs) {
            String reference = prefs.getWhiteReferenceSample();
            String dark = prefs.getWhiteReferenceDarkSample();
            String temp =  prefs.getWhiteReferenceSampleGradient();
            long timestamp = prefs.getWhiteReferenceTimestamp();

            if (reference == null || dark == null) {
                return null;
            }

            return new ScanReading(this, reference, dark, temp, timestamp, true);
        }
    }

    /**
     * With identity already in prefs the device is set up at once; otherwise it waits for
     * onServicesDiscovered to queue the identity reads, and readDspId calls initializeDevice
     * afterwards.
     */
    @Override
    public void onConnected() {
        LOG.debug("ScioDevice::onScioConnected entered");

        if (prefs.getI2S() == null || getDeviceId() == null) {
            return;
        }

        initializeDevice();
    }

    /**
     * Clears the connect timeout along with all others, then fails any queued tasks before telling
     * the connect handler.
     */
    @Override
    public void onConnectFailed() {
        LOG.debug("ScioDevice::onScioConnectFailed entered");

        clearAllTimeouts();
        cancelAllTasks();

        if (connectHandler != null){
            connectHandler.onConnectFailed();
        }
    }

    /**
     * Clears every pending timeout, including a connect timeout still armed, so no onTimeout
     * arrives after the disconnect.
     */
    @Override
    public void onDisconnected() {
        LOG.debug("ScioDevice::onScioDisconnected entered");

        connected = false;
        clearAllTimeouts();
        cancelAllTasks();

        if (disconnectCallback != null){
            disconnectCallback.execute();
        }
    }

    /**
     * Queues the BLE and DSP identity reads only when either identity value is missing; the same
     * condition makes onConnected return early, so only one of the two routes calls
     * initializeDevice.
     */
    @Override
    public void onServicesDiscovered() {
        LOG.debug("ScioDevice::onScioServicesDiscovered entered");
        if (connection != null && connection.getService() != null) {
            LOG.debug("isScioConnected=" + connection.getService().isScioReady());
            LOG.debug("isScioBTOnlyConnected=" + connection.getService().isConnected());
        }

        if (prefs.getI2S() == null || getDeviceId() == null) {
            queueIdentityReads();
        }

        if (servicesCallback != null){
            servicesCallback.execute();
        }
    }

    /**
     * Ends any queued work with errors before running the connection-lost callback.
     */
    @Override
    public void onServicesDiscoveredFailed(){
        clearAllTimeouts();
        cancelAllTasks();

        if (connectionLostCallback != null) {
            connectionLostCallback.execute();
        }
    }

    /**
     * Relays a data notification from the device to the button callback.
     */
    @Override
    public void onDataAvailable() {
        LOG.debug("ScioDevice::onScioButtonPressed entered");

        if (buttonCallback != null){
            buttonCallback.execute();
        }
    }

    /**
     * Answers from the cache when a real reading is recent enough, otherwise queues one battery
     * read. On a cache hit onSuccess runs synchronously on the caller's thread while the lock is
     * held.
     */
    public SubmitStatus readBattery(ScioDeviceBatteryHandler batteryHandler) {
        lock.lock();
        SubmitStatus result = getSubmitStatus();
        try {
            // The placeholder's scale is -1, so a disconnected device or one never read always
            // falls through to a device read.
            final BatteryStatus lastBatteryReading = getBattery();
            // Example: last read at 0 ms and this call at 9000 ms gives 9000 <= 10000, a cache
            // hit; at 10001 ms a task is queued.
            if (lastBatteryReading.getScale() >= 0 && System.currentTimeMillis() - prefs.getLastBatteryRead() <= BATTERY_CACHE_DURATION){
                ScioBattery scioBattery = new ScioBattery(getFirmwareVersion(), lastBatteryReading);
                batteryHandler.onSuccess(scioBattery);
                // Returning inside try still releases the lock through finally.
                return SubmitStatus.EXECUTING;
            }
            Task task = new Task();
            task.taskId = TASK_BATTERY;
            task.callback = batteryHandler;

            taskQueue.add(task);

            startTaskLoop();
        } finally {
            lock.unlock();
        }
        return result;
    }

    /**
     * Completes the connection: it drops any timeouts and queued tasks left from the connect phase
     * and enables status notifications before marking the device connected. When called from
     * readDspId, any task queued behind the identity reads is cancelled here with errors.
     */
    private void initializeDevice() {
        clearAllTimeouts();
        cancelAllTasks();

        try {
            // Any exception here, such as a missing service, goes to the catch branch, which
            // reports failure and stops the service.
            connection.getService().setStatusNotification(true);
            connection.getDeviceInfo().setFirmwareVersion(prefs.getFirmwareVersion());
            // Set only after notifications are on, so isConnected stays false if the setup throws.
            connected = true;

            if (connectHandler != null){
                connectHandler.onConnected();
            }

        } catch (Exception e) {
            LOG.debug("Error connecting to scio device");
            if (connectHandler != null){
                connectHandler.onConnectFailed();
            }

            // Passing true also stops the Bluetooth service, unlike a plain disconnect.
            disconnectWithStop(true);
        }
    }

    /*****************************/
    /*    TIMEOUTS               */
    /*****************************/
    private static final int TIMEOUT_CONNECT = 1000;
    /**
     * Timeout ids are the message codes of timeoutHandler, separate from task ids, so clearTimeout
     * removes only its own kind of message.
     */
    private static final int TIMEOUT_TASK_CALIBRATE = 1001;
    private static final int TIMEOUT_TASK_SCAN = 1002;
    /**
     * Each requested timeout fires after 15000 ms unless cleared first.
     */
    private static final long DEFAULT_TIMEOUT = 15000L;

    private boolean requestTimeout(int requestId) {
        LOG.debug("request scio timeout for requestid: " + requestId);
        return timeoutHandler.sendEmptyMessageDelayed(requestId, DEFAULT_TIMEOUT);
    }

    private void clearTimeout(int requestId) {
        LOG.debug("clear scio timeout for requestid: " + requestId);
        timeoutHandler.removeMessages(requestId);
    }

    /**
     * Removes every pending message, connect timeout included; processNextTask and cancelAllTasks
     * both call it.
     */
    private void clearAllTimeouts() {
        LOG.debug("clear all scio timeouts");
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Field initializers run before the constructor body, so this handler and mainHandler exist
     * before connect can arm a timeout.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            LOG.debug("Scio timeout: " + msg);

            //fail the entire queue
            cancelAllTasks();

            // Every timeout cancels the queue; only the connect timeout has a caller handler to
            // notify. Task timeouts rely on the commands' own onTimeoutDefault to notify callers.
            switch (msg.what) {
                case TIMEOUT_CONNECT:
                    if (connectHandler != null){
                        connectHandler.onTimeout();
                    }
                    break;
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    /*****************************/
    /*    END OF TIMEOUTS        */
    /*****************************/

    /******************************/
    /*    TASK MANAGEMENT         */
    /******************************/

    private Handler mainHandler = new Handler(Looper.getMainLooper()) {

        // Runs one task on the main looper, after its message was sent by processNextTask.
        @Override
        public void handleMessage(Message msg) {
            // If the service is gone by dispatch time, queued tasks fail and every pending message
            // is dropped, including results already posted through postToMain.
            if (!isConnectionReady(connection)) {
                cancelAllTasks();
                mainHandler.removeCallbacksAndMessages(null);
                return;
            }

            // The task object itself travels in msg.obj; msg.what only mirrors its id.
            final Task task = (Task) msg.obj;
            LOG.debug("handle message: " + task.taskId);

            // Each case issues one command and returns; the command's reply handler continues the
            // loop. An unknown id starts no command, so the loop stays marked running.
            switch (task.taskId) {
                case TASK_IDENTITY_READ_BLE:
                    readBleId();
                    break;
                case TASK_IDENTITY_READ_DSP:
                    readDspId();
                    break;
                case TASK_SCAN_WITH_TEMPERATURE:
                    scanWithTemperature(task);
                    break;
                case TASK_SCAN:
                    performScan(task);
                    break;
                case TASK_CALIBRATE1:
                    startCalibration(task);
                    break;
                case TASK_CALIBRATE2:
                    calibrateSpectrum(task);
                    break;
                case TASK_CALIBRATE3:
                    finishCalibration(task);
                    break;
                case TASK_CLEAR_READY_FOR_WHITE_REFERENCE:
                    clearReadyForWhiteReference();
                    break;
                case TASK_READY_FOR_WHITE_REFERENCE:
                    readyForWhiteReference();
                    break;
                case TASK_BATTERY:
                    readBatteryWithCallback(task);
                    break;
                case TASK_BATTERY_RAW:
                    readBatteryRaw(task);
                    break;
                case TASK_WRITE_LABEL:
                    sendLabel(task);
                    break;
                case TASK_CLEAR_SERIAL_SETTINGS:
                    clearSerialSettings(task);
                    break;
                case TASK_SERIAL_SETTINGS_REQUEST:
                    readScanResult(task);
                    break;
                case TASK_DEVICE_RUN:
                    runDeviceTask(task);
                    break;
                case TASK_DEVICE_RUN_WITH_ARG:
                    runDeviceTaskWithId(task);
                    break;
            }
        }
    };

    /**
     * Checked at dispatch time rather than at submit time, because the service can go away while
     * tasks wait in the queue.
     */
    private boolean isConnectionReady(ScioServiceConnection connection) {
        return connection != null && connection.getService() != null;
    }

    /**
     * Advances the loop by one task: it pops the head and hands it to mainHandler. On an empty
     * queue it marks the loop idle and clears all timeouts.
     */
    private void processNextTask() {
        lock.lock();
        try {
            if (taskQueue.isEmpty()) {
                LOG.debug("Task list is empty");
                taskRunning = false;
                clearAllTimeouts();
                return;
            }
            // Removed before dispatch, so a later cancelAllTasks does not report an error for the
            // task already running.
            Task task = taskQueue.removeFirst();

            Message msg = Message.obtain();
            msg.obj = task;
            msg.what = task.taskId;

            // Sent without delay after any result runnable the caller just posted, so on the
            // shared main looper a task's result is delivered before the next task starts.
            mainHandler.sendMessage(msg);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Idempotent while a task is running; the first call marks the loop busy and dispatches the
     * head task.
     */
    private void startTaskLoop() {
        lock.lock();
        try {
            if (taskRunning) {
                LOG.debug("Task loop is already running");
                return;
            }

            taskRunning = true;
            processNextTask();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Empties the queue and marks the loop idle. Each waiting task whose callback is an
     * ErrorCallback gets onError on a new thread of its own, not on the main looper, and with no
     * set order among them.
     */
    private void cancelAllTasks() {
        lock.lock();
        try {
            for (final Task task : taskQueue) {
                if (task.callback instanceof ErrorCallback) {
                    // A separate thread keeps caller code out of the locked section; anything the
                    // callback touches must be safe off the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ((ErrorCallback) task.callback).onError();
                        }
                    }).start();
                }
            }

            taskQueue.clear();
            clearAllTimeouts();
            // Cleared here, so the next submit starts a new loop even if a reply for the task that
            // was in flight still arrives; that late reply's processNextTask then finds the queue
            // empty.
            taskRunning = false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Queues the BLE read first because it stores the I2S tag; the DSP read then stores the device
     * id and calls initializeDevice.
     */
    private void queueIdentityReads() {
        lock.lock();
        try {
            Task task1 = new Task();
            task1.taskId = TASK_IDENTITY_READ_BLE;
            Task task2 = new Task();
            task2.taskId = TASK_IDENTITY_READ_DSP;

            taskQueue.add(task1);
            taskQueue.add(task2);

            startTaskLoop();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Ends the session: it cancels the queue, detaches this listener, unbinds, resets state and
     * runs disconnectCallback whether unbind succeeds or throws. With no connection yet, only the
     * queue is cancelled and no callback runs.
     */
    private void closeSession(boolean stopService) {
        cancelAllTasks();

        if (connection != null) {
            // Detached first so this object stops receiving the connection's events once the
            // session is closed.
            connection.setListener(null);
            try {
                connection.unbind(appContext);

                connected = false;
                clearAllTimeouts();
                cancelAllTasks();

                if (disconnectCallback != null) {
                    disconnectCallback.execute();
                }
            } catch (Exception e) {
                connected = false;
                clearAllTimeouts();
                cancelAllTasks();

                if (disconnectCallback != null) {
                    disconnectCallback.execute();
                }
            } finally {
                // In finally so the service is stopped even when unbind throws.
                if (stopService) {
                    Intent intentSCiOService = new Intent(appContext, SCiOBLeService.class);
                    appContext.stopService(intentSCiOService);
                }
            }
        }
    }

    @NonNull
    private SubmitStatus getSubmitStatus() {
        SubmitStatus result;
        if (taskRunning) {
            result = SubmitStatus.QUEUED;
        }
        else {
            result = SubmitStatus.EXECUTING;
        }
        return result;
    }

    /**
     * Results go through mainHandler, so they are delivered on the main looper and dropped if
     * mainHandler's messages are cleared.
     */
    private void postToMain(Runnable command) {
        mainHandler.post(command);
    }

    /**********************************/
    /*    END TASK MANAGEMENT         */
    /**********************************/


    /**********************************/
    /*    MAIN HANDLE & TASK IMPLS    */
    /**********************************/
    private void performScan(final Task task) {
        // Second half of a scan: reads the spectrum with the scan timeout armed. The reply's
        // packets are, in order, dark, reference and an optional temperature.
        LOG.debug("======= scan_2 ============");
        requestTimeout(TIMEOUT_TASK_SCAN);
        connection.getService().readSpectrum(new ResponseHandler() {
            @Override
            protected void onCommandCompleted(int commandType) {
                super.onCommandCompleted(commandType);
                // Command type 1 tells the scan handler to reset through a main-looper post; other
                // types only run the base handling.
                if (commandType == 1) {
                    final ScioDeviceScanHandler scioHandler = (ScioDeviceScanHandler) task.callback;
                    if (scioHandler != null) {
                        ScioDevice.this.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                scioHandler.reset();
                            }
                        });
                    }
                }
            }
            @Override
            public void onResponse(boolean success, LinkedList<CommandPacket> packets) {
                clearTimeout(TIMEOUT_TASK_SCAN);
                LOG.debug("Perform scan spectrum done");

                // Packets are stored as Base64 text, the same form getLastReading reads back from
                // prefs.
                String dark = packets.get(0).toBase64();
                String reference = packets.get(1).toBase64();
                // The sequence number is read from offset 0 of the reference packet.
                int sequence = (int)packets.get(1).readUnsignedIntAt(0);
                String temperature = null;
                if (packets.size() > 2) {
                    temperature = packets.get(2).toBase64();
                }

                // Counted for every completed scan; EXCEED_SCANS_LIMIT in isCalibrationNeeded
                // compares against this count.
                prefs.incrementNumberOfScans();
                final ScanReading result = new ScanReading(ScioDevice.this, reference, dark, temperature, false);
                result.setSequence(sequence);
                final ScioDeviceScanHandler scioHandler = (ScioDeviceScanHandler) task.callback;
                if (scioHandler != null) {
                    ScioDevice.this.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            scioHandler.onSuccess(new ScioReading(result));
                        }
                    });
                }

                // Called after the result is posted, so the caller's onSuccess runs before the
                // next task.
                processNextTask();
            }

            @Override
            public void onTimeoutDefault() {
                clearTimeout(TIMEOUT_TASK_SCAN);
                LOG.debug("scan_2: Timeout");
                cancelAllTasks();
                final ScioDeviceScanHandler scioHandler = (ScioDeviceScanHandler) task.callback;
                if (scioHandler != null) {
                    ScioDevice.this.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            scioHandler.onTimeout();
                        }
                    });
                }
            }
        });
    }

    /**
     * Second identity read: stores the DSP and device ids, then calls initializeDevice, which sets
     * connected and notifies the connect handler.
     */
    private void readDspId() {
        LOG.debug("======= read dsp id ============");
        connection.getService().readDspInfo(new ReversedStringResponseHandler() {
            @Override
            public void onStringReceived(String dspId, String aptinaId) {
                prefs.setDspId(dspId);
                prefs.setAptinaId(aptinaId);

                LOG.debug("DSP ID=" + dspId);
                LOG.debug("Aptina ID=" + aptinaId);

                // getFirmwareVersion reads prefs, so this writes back the value prefs already
                // holds.
                prefs.setFirmwareVersion(getFirmwareVersion());
                LOG.debug("Firmware Version=" + getFirmwareVersion());

                // initializeDevice cancels the queue and clears timeouts first, so the
                // processNextTask that follows finds an empty queue and stops the loop.
                initializeDevice();
                processNextTask();
            }

            @Override
            public void onTimeoutDefault() {
                LOG.error("Timeout while reading DSP ID");
                cancelAllTasks();
            }
        });
    }

    /**
     * Writes the label checked by writeLabel and reports success to the caller on the main looper.
     */
    private void sendLabel(final Task task) {
        String nameToWrite = (String) task.data;
        connection.getService().writeUserDeviceName(nameToWrite, new ResponseHandler() {
            @Override
            public void onResponse(boolean success, LinkedList<CommandPacket> packets) {
                final ScioDeviceCallbackHandler callback = (ScioDeviceCallbackHandler) task.callback;
                if (callback != null) {
                    ScioDevice.this.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                }
                processNextTask();
            }

            @Override
            public void onTimeoutDefault() {
                // reset() here resolves to the response handler's own method, since ScioDevice
                // declares none.
                reset();
                cancelAllTasks();
                final ScioDeviceCallbackHandler callback = (ScioDeviceCallbackHandler) task.callback;
                if (callback != null) {
                    ScioDevice.this.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTimeout();
                        }
                    });
                }
            }
        });
    }

    /**
     * Clears the label on the device, with the same success and timeout reporting as sendLabel.
     */
    private void clearSerialSettings(final Task task) {
        connection.getService().clearUserDeviceName( new ResponseHandler() {
            @Override
            public void onResponse(boolean success, LinkedList<CommandPacket> packets) {
                final ScioDeviceCallbackHandler callback = (ScioDeviceCallbackHandler) task.callback;
                if (callback != null) {
                    ScioDevice.this.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                }
                processNextTask();
            }

            @Override
            public void onTimeoutDefault() {
                reset();
                cancelAllTasks();
                final ScioDeviceCallbackHandler callback = (ScioDeviceCallbackHandler) task.callback;
                if (callback != null) {
                    ScioDevice.this.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTimeout();
                        }
                    });
                }
            }
        });
    }

    /**
     * Forwards the raw reply to the caller's ResponseHandler on the main looper. Unlike the other
     * reply handlers, this one does not call processNextTask.
     */
    private void readScanResult(final Task task) {
        connection.getService().sendCommand131(new ResponseHandler() {
            @Override
            public void onResponse(boolean success, final LinkedList<CommandPacket> packets) {
                // task.callback must be a ResponseHandler; another type throws ClassCastException
                // inside the reply handler.
                final ResponseHandler callback = (ResponseHandler) task.callback;
                if (callback != null) {
                    ScioDevice.this.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(success, packets);
                        }
                    });
                }
            }

            @Override
            public void onTimeoutDefault() {
                cancelAllTasks();
                final ResponseHandler callback = (ResponseHandler) task.callback;
                if (callback != null) {
                    ScioDevice.this.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTimeoutDefault();
                        }
                    });
                }
            }
        });
    }

    /**
     * First half of a scan: reads the temperature and saves it so isCalibrationNeeded can compare
     * it with the white reference temperature.
     */
    private void scanWithTemperature(final Task task) {
        LOG.debug("======= scan_1 ============");
        requestTimeout(TIMEOUT_TASK_SCAN);
        connection.getService().readTemperature(new TemperatureResponseHandler() {
            @Override
            public void onTemperature(boolean requested, TemperatureReading temperature) {
                clearTimeout(TIMEOUT_TASK_SCAN);
                LOG.debug("Scan temperature read - done");
                // Saved before the check because isCalibrationNeeded reads it back through
                // prefs.getTemperatures.
                prefs.setTemperatures(temperature);

                // Any reason other than NO_NEED stops the scan; the caller gets onNeedCalibrate
                // instead of a reading.
                if (isCalibrationNeeded() != CalibrationPolicy.NO_NEED) {
                    LOG.debug("Can not scan. Calibration is needed");
                    // Cancelling also fails any other queued task with an ErrorCallback, not only
                    // this scan's pair.
                    cancelAllTasks();

                    final ScioDeviceScanHandler handler = (ScioDeviceScanHandler) task.callback;
                    if (handler != null) {
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                handler.onNeedCalibrate();
                            }
                        });
                    }

                    removeScanTasks();
                }

                // Called either way; after a cancel the queue is empty and the loop just stops,
                // otherwise TASK_SCAN runs next.
                processNextTask();
            }

            @Override
            public void onTimeoutDefault() {
                clearTimeout(TIMEOUT_TASK_SCAN);
                LOG.debug("scan_1: Timeout");
                cancelAllTasks();
                final ScioDeviceScanHandler handler = (ScioDeviceScanHandler) task.callback;
                if (handler != null) {
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            handler.onTimeout();
                        }
                    });
                }
            }
        });
    }

    /**
     * Last calibration step: the second temperature becomes the range's upper bound. The whole
     * range, holding the spectrum from step two, is then saved as the white reference.
     */
    private void finishCalibration(final Task task) {
        LOG.debug("======= calibrate_3 ============");
        requestTimeout(TIMEOUT_TASK_CALIBRATE);
        connection.getService().readTemperature(new TemperatureResponseHandler() {
            @Override
            public void onTemperature(boolean requested, final TemperatureReading temperature) {
                clearTimeout(TIMEOUT_TASK_CALIBRATE);
                LOG.debug("Calibration second temperature read - done");
                // Example: 27.8 read in step one and 28.4 here give a range from 27.8 to 28.4
                // around the reference spectrum.
                calibration.setUpperBound(temperature.getAptinaTemperature());
                prefs.setTemperatures(temperature);
                // Saved after setTemperatures so both are stored before onSuccess is posted.
                prefs.setWhiteReference(calibration);

                final ScioDeviceCalibrateHandler handler = (ScioDeviceCalibrateHandler) task.callback;
                if (handler != null) {
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            handler.onSuccess();
                        }
                    });
                }

                processNextTask();
            }

            @Override
            public void onTimeoutDefault() {
                LOG.debug("calibrate_3: Timeout");
                cancelAllTasks();
                final ScioDeviceCalibrateHandler handler = (ScioDeviceCalibrateHandler) task.callback;
                if (handler != null) {
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            handler.onTimeout();
                        }
                    });
                }
            }
        });
    }

    /**
     * Middle calibration step: reads a spectrum and keeps it in the calibration range; nothing is
     * saved to prefs until finishCalibration.
     */
    private void calibrateSpectrum(final Task task) {
        LOG.debug("======= calibrate_2 ============");
        requestTimeout(TIMEOUT_TASK_CALIBRATE);
        connection.getService().readSpectrum(new ResponseHandler() {
            @Override
            public void onResponse(boolean success, LinkedList<CommandPacket> packets) {
                clearTimeout(TIMEOUT_TASK_CALIBRATE);
                LOG.debug("Perform calibration spectrum done");

                String dark = packets.get(0).toBase64();
                String reference = packets.get(1).toBase64();
                String temperature = null;
                if (packets.size() > 2) {
                    temperature = packets.get(2).toBase64();
                }

                // The packets are read in the same order as performScan: dark, then reference,
                // then an optional temperature.
                calibration.setReading(new ScanReading(ScioDevice.this, reference, dark, temperature, true));
                processNextTask();
            }

            @Override
            public void onTimeoutDefault() {
                LOG.debug("calibrate_2: Timeout");
                cancelAllTasks();
                final ScioDeviceCalibrateHandler handler = (ScioDeviceCalibrateHandler) task.callback;
                if (handler != null) {
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            handler.onTimeout();
                        }
                    });
                }
            }
        });
    }

    /**
     * First calibration step: records the temperature before the spectrum read as the range's
     * lower bound.
     */
    private void startCalibration(final Task task) {
        LOG.debug("======= calibrate_1 ============");
        requestTimeout(TIMEOUT_TASK_CALIBRATE);
        connection.getService().readTemperature(new TemperatureResponseHandler() {
            @Override
            public void onTemperature(boolean requested, TemperatureReading temperature) {
                clearTimeout(TIMEOUT_TASK_CALIBRATE);
                LOG.debug("Calibration first temperature read - done");
                calibration.setLowerBound(temperature.getAptinaTemperature());

                processNextTask();
            }

            @Override
            public void onTimeoutDefault() {
                // cancelAllTasks also clears the pending calibrate timeout, so it is not cleared
                // separately here.
                cancelAllTasks();
                final ScioDeviceCalibrateHandler handler = (ScioDeviceCalibrateHandler) task.callback;
                if (handler != null) {
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            handler.onTimeout();
                        }
                    });
                }
            }
        });
    }

    /**
     * First identity read: stores the BLE id and I2S tag in prefs. The firmware version and name
     * are kept only in fields.
     */
    private void readBleId() {
        LOG.debug("======= read ble id ============");
        connection.getService().readBleInfo(new InfoResponseHandler() {
            @Override
            public void onInfoReceived(String bleId, int firmwareVersion, String name, String i2sTag) {
                // These two fields are not persisted; after a new ScioDevice they stay empty until
                // the next identity read.
                bleFirmwareVersion = firmwareVersion;
                bleName = name;
                prefs.setBleId(bleId);

                // InfoResponseHandler has already cut the tag at its first zero and trimmed it.
                prefs.setI2S(i2sTag);

                LOG.debug("BLE ID=" + bleId);
                LOG.debug("BLE Firmware Version=" + bleFirmwareVersion);
                LOG.debug("BLE Name=" + bleName);
                LOG.debug("BLE I2Spec Tag=" + i2sTag);
                processNextTask();
            }

            @Override
            public void onTimeoutDefault() {
                LOG.error("Timeout while reading BLE ID");
                cancelAllTasks();
            }
        });
    }

    /**
     * Fire-and-continue command with no caller handler; a timeout only cancels the queue.
     */
    private void readyForWhiteReference() {
        LOG.debug("======= READY_FOR_WHITE_REFERENCE ============");
        connection.getService().setReadyForWhiteReference(new ResponseHandler() {
            @Override
            public void onResponse(boolean success, LinkedList<CommandPacket> packets) {
                processNextTask();
            }

            @Override
            public void onTimeoutDefault() {
                LOG.error("Timeout while ready for wr");
                cancelAllTasks();
            }
        });
    }

    /**
     * Counterpart of readyForWhiteReference with the same continue-or-cancel handling.
     */
    private void clearReadyForWhiteReference() {
        LOG.debug("======= CLEAR_READY_FOR_WHITE_REFERENCE ============");
        connection.getService().clearReadyForWhiteReference(new ResponseHandler() {
            @Override
            public void onResponse(boolean success, LinkedList<CommandPacket> packets) {
                processNextTask();
            }

            @Override
            public void onTimeoutDefault() {
                LOG.error("Timeout while ready for wr");
                cancelAllTasks();
            }
        });
    }

    /**
     * Battery read whose result goes to a ScanCallback as the BatteryStatus, with onComplete on
     * timeout.
     */
    private void readBatteryRaw(final Task task) {
        LOG.debug("ScioDevice::readBattery entered");
        connection.getService().readBattery(new ResponseHandler() {
            @Override
            public void onResponse(boolean success, LinkedList<CommandPacket> packets) {
                final ScanCallback callback = (ScanCallback) task.callback;

                // Reply layout: level short at 0, scale byte at 2, state byte at 3, voltage short
                // at 4, temperature short at 6.
                CommandPacket packet = packets.get(0);
                int level = packet.readShortAt(0);
                byte scale = packet.byteAt(2);
                byte state = packet.byteAt(3);
                int voltage = packet.readShortAt(4);
                // The temperature short is in thousandths: a raw 25300 becomes 25.3.
                float temp = packet.readShortAt(6) / 1000.0f;

                // Arguments go in as level, scale, voltage, state, temperature; the packet stores
                // state before voltage.
                battery = new BatteryStatus(level, scale, voltage, state, temp);

                if (callback != null){
                    ScioDevice.this.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(battery);
                        }
                    });
                }

                // Stamped after parsing, which starts readBattery's 10-second cache window.
                prefs.setLastBatteryRead(System.currentTimeMillis());

                processNextTask();
            }

            @Override
            public void onTimeoutDefault() {
                cancelAllTasks();
                final ScanCallback callback = (ScanCallback) task.callback;
                if (callback != null) {
                    ScioDevice.this.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete();
                        }
                    });
                }
            }
        });
    }

    /**
     * Same parsing as readBatteryRaw, but reports through ScioDeviceBatteryHandler with the
     * firmware version attached.
     */
    private void readBatteryWithCallback(final Task task) {
        LOG.debug("ScioDevice::readBattery entered");
        connection.getService().readBattery(new ResponseHandler() {
            @Override
            public void onResponse(boolean success, LinkedList<CommandPacket> packets) {
                final ScioDeviceBatteryHandler callback = (ScioDeviceBatteryHandler) task.callback;

                CommandPacket packet = packets.get(0);
                int level = packet.readShortAt(0);
                byte scale = packet.byteAt(2);
                byte state = packet.byteAt(3);
                int voltage = packet.readShortAt(4);
                float temp = packet.readShortAt(6) / 1000.0f;

                battery = new BatteryStatus(level, scale, voltage, state, temp);

                if (callback != null){
                    ScioDevice.this.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            // Reads the battery field when the runnable runs, so a newer battery
                            // reply stored first would be the one reported.
                            callback.onSuccess(new ScioBattery(getFirmwareVersion(), battery));
                        }
                    });
                }

                prefs.setLastBatteryRead(System.currentTimeMillis());

                processNextTask();
            }

            @Override
            public void onTimeoutDefault() {
                cancelAllTasks();
                final ScioDeviceBatteryHandler callback = (ScioDeviceBatteryHandler) task.callback;
                if (callback != null) {
                    ScioDevice.this.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTimeout();
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends a command with no argument and forwards the raw reply, or the timeout, to the caller's
     * ResponseHandler.
     */
    private void runDeviceTask(final Task task) {
        connection.getService().sendCommand155(new ResponseHandler() {
            @Override
            public void onResponse(boolean success, final LinkedList<CommandPacket> packets) {
                final ResponseHandler responseHandler = (ResponseHandler) task.callback;
                if (responseHandler != null) {
                    ScioDevice.this.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            responseHandler.onResponse(success, packets);
                        }
                    });
                }

                processNextTask();
            }

            @Override
            public void onTimeoutDefault() {
                cancelAllTasks();
                final ResponseHandler responseHandler = (ResponseHandler) task.callback;
                if (responseHandler != null) {
                    ScioDevice.this.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            responseHandler.onTimeoutDefault();
                        }
                    });
                }
            }
        });
    }

    /**
     * Like runDeviceTask, but first writes an int taken from task.data.
     */
    private void runDeviceTaskWithId(final Task task) {
        // task.data must be a non-null Integer; otherwise unboxing throws and the task never
        // replies.
        int argument = (Integer) task.data;
        connection.getService().writeIntParameter(argument, new ResponseHandler() {
            @Override
            public void onResponse(boolean success, final LinkedList<CommandPacket> packets) {
                final ResponseHandler responseHandler = (ResponseHandler) task.callback;
                if (responseHandler != null) {
                    ScioDevice.this.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            responseHandler.onResponse(success, packets);
                        }
                    });
                }

                processNextTask();
            }

            @Override
            public void onTimeoutDefault() {
                cancelAllTasks();
                final ResponseHandler responseHandler = (ResponseHandler) task.callback;
                if (responseHandler != null) {
                    ScioDevice.this.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            responseHandler.onTimeoutDefault();
                        }
                    });
                }
            }
        });
    }

    /**
     * Removes one pending temperature task and one scan task from the queue; the probes carry only
     * ids, so any match depends on how Task defines equals.
     */
    private void removeScanTasks() {
        lock.lock();
        try{
            Task taskTemp = new Task();
            taskTemp.taskId = TASK_SCAN_WITH_TEMPERATURE;
            Task taskScan = new Task();
            taskScan.taskId = TASK_SCAN;

            // LinkedList.remove(Object) removes only the first element equal to the probe, so a
            // second queued scan pair stays.
            taskQueue.remove(taskTemp);
            taskQueue.remove(taskScan);
        } finally {
            lock.unlock();
        }
    }
}
