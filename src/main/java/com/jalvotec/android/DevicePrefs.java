package com.jalvotec.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvotec.android.TemperatureResponseHandler.TemperatureReading;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Scio Device Preferences wrapper. Keeps track of device specific configuration.
 * 
 */

public class DevicePrefs {

	private final SharedPreferences prefs;

	public SharedPreferences getPrefs() {
		return prefs;
	}

	/**
	 * Lock implementation to prevent multi-thread access.
	 */
	private final Lock lock;

	/**
	 * Per-device values are stored under keys prefixed with the Aptina ID. The identity keys,
	 * scio_address and the prefs version stay unprefixed.
	 */
	public DevicePrefs(Context context) {
		this.prefs = context.getApplicationContext().getSharedPreferences("ScioDevicePrefs", Context.MODE_PRIVATE);
		this.lock = new ReentrantLock();

		// This must stay after the lock is assigned, because the migrator calls getAptinaId, which
		// takes the lock.
		PrefsMigrator.migrate(this);
	}

	/**
	 * Returns editor instance.
	 */
	private SharedPreferences.Editor editor() {
		return prefs.edit();
	}

	/**
	 * Increment by one the number of scan that device made.
	 */
	public void incrementNumberOfScans() {
		lock.lock();
		try {
			// The read and the write happen under one lock hold, so concurrent increments through
			// this instance are not lost. An unset count starts from 0.
			editor().putInt(prefixKey("NumberOfScans"), prefs.getInt(prefixKey("NumberOfScans"), 0) + 1).commit();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Set last temperature read from device.
	 */
	public void setTemperatures(TemperatureReading reading) {
		lock.lock();
		try {
			editor().putFloat(prefixKey("LastTemperatureAptina"), reading.getAptinaTemperature()).commit();
			editor().putFloat(prefixKey("LastTemperatureChip"), reading.getChipTemperature()).commit();
			editor().putFloat(prefixKey("LastTemperatureObject"), reading.getObjectTemperature()).commit();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Get temperatures read from the device. The preferences are set on previous calls to the
	 * {@link #setTemperatures(TemperatureReading)} method.
	 */
	public TemperatureReading getTemperatures() {
		lock.lock();
		try {
			float aptina = prefs.getFloat(prefixKey("LastTemperatureAptina"), 0);
			float chip = prefs.getFloat(prefixKey("LastTemperatureChip"), 0);
			float object = prefs.getFloat(prefixKey("LastTemperatureObject"), 0);
			return new TemperatureReading(aptina, chip, object);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Set I2S of Scio.
	 */
	public void setI2S(String i2s) {
		lock.lock();
		try {
			editor().putString("ScioI2S", i2s).commit();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Get I2S of Scio.
	 */
	public String getI2S() {
		lock.lock();
		try {
			return prefs.getString("ScioI2S", null);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Set Aptina Id.
	 */
	public void setAptinaId(String aptinaId) {
		lock.lock();
		try {
			editor().putString("ScioAptinaId", aptinaId).commit();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Get Aptina Id.
	 */
	public String getAptinaId() {
		lock.lock();
		try {
			return prefs.getString("ScioAptinaId", null);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Set DSP id.
	 */
	public void setDspId(String dspId) {
		lock.lock();
		try {
			editor().putString("ScioDspId", dspId).commit();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Set BLE chip id.
	 */
	public void setBleId(String texasBluetoothChipId) {
		lock.lock();
		try {
			editor().putString("ScioBleId", texasBluetoothChipId).commit();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Set Scio firmware version.
	 */
	public void setFirmwareVersion(int firmwareVersion) {
		lock.lock();
		try {
			editor().putInt("ScioFirmwareVersion", firmwareVersion).commit();
		} finally {
			lock.unlock();
		}

	}

	/**
	 * Get Scio firmware version.
	 */
	public int getFirmwareVersion() {
		lock.lock();
		try {
			return prefs.getInt("ScioFirmwareVersion", 0);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Set thresholds that required to determine which calibration we should use
	 * 
	 * @param thresholds
	 *            thresholds to store; in case it is null, the stored calibration values and scan count are cleared.
	 */
	public void setCalibration(CalibrationThresholds thresholds) {
		lock.lock();
		try {
			if (thresholds == null) {
				editor().remove(prefixKey("CalibrationScans")).remove(prefixKey("CalibrationBatchScans")).remove(prefixKey("CalibrationTime")).remove(prefixKey("CalibrationTemp"))
						.remove(prefixKey("Calibration.Update")).remove(prefixKey("NumberOfScans")).commit();
			} else {
				editor().putInt(prefixKey("CalibrationScans"), thresholds.getScanDiff()).commit();
				editor().putInt(prefixKey("CalibrationBatchScans"), thresholds.getMinScansForNewBatch()).commit();
				// Minutes are stored as milliseconds, so 5 becomes 300000. The int product
				// overflows above 35791 minutes.
				editor().putInt(prefixKey("CalibrationTime"), thresholds.getTimeDiff() * 60 * 1000).commit();
				editor().putFloat(prefixKey("CalibrationTemp"), thresholds.getTempDiff()).commit();
				editor().putLong(prefixKey("Calibration.Update"), System.currentTimeMillis()).commit();
				editor().remove(prefixKey("NumberOfScans")).commit();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Get the calibration thresholds.
	 */
	public CalibrationThresholds getCalibration() {
		lock.lock();
		try {
			CalibrationThresholds thresholds = new CalibrationThresholds();
			thresholds.setScanDiff(prefs.getInt(prefixKey("CalibrationScans"), 0));
			thresholds.setMinScansForNewBatch(prefs.getInt(prefixKey("CalibrationBatchScans"), 0));
			// The time diff comes back in milliseconds as stored, not in the minutes that
			// setCalibration was given.
			thresholds.setTimeDiff(prefs.getInt(prefixKey("CalibrationTime"), 0));
			thresholds.setTempDiff(prefs.getFloat(prefixKey("CalibrationTemp"), 0));
			thresholds.setTimestamp(prefs.getLong(prefixKey("Calibration.Update"), 0));
			return thresholds;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Set the current white reference sample.
	 */
	public void setWhiteReference(ReadingRange whiteReference) {
		lock.lock();
		try {
			if (whiteReference == null || whiteReference.getReading() == null) {
				// setCalibration takes the same lock again while it is still held. This works only
				// because the lock is reentrant.
				editor().remove(prefixKey("WhiteReferenceTemperature")).remove(prefixKey("WhiteReferenceSample")).remove(prefixKey("WhiteReferenceSampleGradient"))
						.remove(prefixKey("WhiteReferenceDarkSample")).remove(prefixKey("WhiteReferenceTimestamp")).remove(prefixKey("NumberOfScans")).commit();
				// clear the calibration thresholds too.
				setCalibration(null);
			} else {
				// The range midpoint is kept as the reference temperature, and the scan count
				// restarts at 0 for the new reference.
				editor().putFloat(prefixKey("WhiteReferenceTemperature"), whiteReference.getMidpoint()).putString(prefixKey("WhiteReferenceSample"), whiteReference.getReading().getSample())
						.putString(prefixKey("WhiteReferenceSampleGradient"), whiteReference.getReading().getSampleGradient()).putString(prefixKey("WhiteReferenceDarkSample"), whiteReference.getReading().getSampleDark())
						.putLong(prefixKey("WhiteReferenceTimestamp"), whiteReference.getSampledAt()).putInt(prefixKey("NumberOfScans"), 0).commit();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Get the number of scan this device performed.
	 */
	public int getNumberOfScans() {
		lock.lock();
		try {
			return prefs.getInt(prefixKey("NumberOfScans"), 0);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Get the timestamp of the current white reference sample.
	 */
	public long getWhiteReferenceTimestamp() {
		lock.lock();
		try {
			// -1 means no white reference has been stored.
			return prefs.getLong(prefixKey("WhiteReferenceTimestamp"), -1);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Get the temperature of the current (latest) white reference sample.
	 */
	public float getWhiteReferenceTemperature() {
		lock.lock();
		try {
			return prefs.getFloat(prefixKey("WhiteReferenceTemperature"), 0);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Get the sample of the current (latest) white reference sample.
	 */
	public String getWhiteReferenceSample() {
		lock.lock();
		try {
			return prefs.getString(prefixKey("WhiteReferenceSample"), null);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Get the sample gradient of the current (latest) white reference sample.
	 */
	public String getWhiteReferenceSampleGradient() {
		lock.lock();
		try {
			return prefs.getString(prefixKey("WhiteReferenceSampleGradient"), null);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Get the dark sample of the current (latest) white reference sample.
	 */
	public String getWhiteReferenceDarkSample() {
		lock.lock();
		try {
			return prefs.getString(prefixKey("WhiteReferenceDarkSample"), null);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * If a device address is changed, and it is different from the previously stored one,
	 * all unprefixed preference keys except the prefs version are deleted.
	 */
	public void setScioAddress(String address) {
		lock.lock();

		try {
			String prevAddress = prefs.getString("scio_address", null);
			// Storing the first address never clears anything. Only a change to a different
			// address does, and a null new address also counts as a change.
			if (prevAddress != null && !prevAddress.equals(address)) {
				// This also removes the Aptina ID, so later lookups use bare keys until
				// setAptinaId is called again. Prefixed per-device data is kept.
				removeUnprefixedKeys();
			}
			editor().putString("scio_address", address).commit();

		} finally {
			lock.unlock();
		}
	}

	/**
	 * Callers must hold the lock. Every key not starting with "***." is removed, including
	 * identity keys and scio_address, and each removal commits separately.
	 */
	private void removeUnprefixedKeys(){
		List<String> notOurKeys = new ArrayList<String>();

        // Ignore other keys we shouldn't be affecting
		notOurKeys.add("prefs.version");

		for(Map.Entry<String, ?> e: getPrefs().getAll().entrySet()){
			if((!e.getKey().startsWith("***.")) && !notOurKeys.contains(e.getKey())){
				editor().remove(e.getKey()).commit();
			}
		}
	}

	/**
	 * Get the last battery read reading stored in the shared preference. Returns 0 if none
	 * has been stored.
	 */
	public long getLastBatteryRead() {
		lock.lock();
		try {
			return prefs.getLong(prefixKey("last.battery.read"), 0);

		} finally {
			lock.unlock();
		}
	}

	/**
	 * Set last battery read reading.
	 */
	public void setLastBatteryRead(long batteryRead) {
		lock.lock();
		try {
			editor().putLong(prefixKey("last.battery.read"), batteryRead).commit();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Set prefs version for device shared preferences store
	 */
	public DevicePrefs setPrefsVersion(int newVersion){
		editor().putInt("prefs.version", newVersion).commit();

		return this;
	}

	/**
	 * Returns the current prefs version. returns 1 if not set explicitly.
	 */
	public int getPrefsVersion(){
		// Version 1 is both the default and the marker for keys that have not been migrated yet.
		return prefs.getInt("prefs.version", 1);
	}

	/**
	 * Prepend the Prefix key to the key value
	 * @param original Original Key Name
	 * @return String Prefixed key ***.AptinaId.OriginalKey, or the original key if no Aptina ID is stored
	  */
	private String prefixKey(String original){
		// This is called while the lock is held. getAptinaId locks again, which the reentrant lock
		// allows.
		String aptinaId = getAptinaId();

		if(aptinaId == null){
			return original;
		}

		return "***." + aptinaId + "." + original;

	}
}
