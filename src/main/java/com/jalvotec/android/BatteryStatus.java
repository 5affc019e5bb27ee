/*
 * Holds one battery snapshot: level, scale, voltage and temperature are stored as given, and the
 * constructor reduces the raw status word once to a ChargeState that has no setter afterwards.
 */
package com.jalvotec.android;

public class BatteryStatus {
    public float getTemperature() {
        return temperature;
    }

    private float temperature;

    public int getLevel() {
        return level;
    }

    private int level;

    public int getScale() {
        return scale;
    }

    private int scale;

    public enum ChargeState {
        UNKNOWN,
        NOT_CHARGING,
        BATTERY_FULL,
        BATTERY_ERROR,
        CHARGING
    }

    /**
     * UNKNOWN is only the field's starting value; the constructor's switch has a default branch,
     * so it always replaces it and a constructed instance never reports UNKNOWN.
     */
    private ChargeState chargeState = ChargeState.UNKNOWN;

    public ChargeState getChargeState() {
        return chargeState;
    }

    public BatteryStatus(int level, int scale, int voltage, int status, float temperature) {
        this.level = level;
        this.scale = scale;
        this.voltage = voltage;
        this.temperature = temperature;
        // only the three lowest bits of the status word are evaluated
        status = status & 7;
        // After masking, 0 gives NOT_CHARGING, 4 BATTERY_FULL and 6 BATTERY_ERROR; the other
        // values fall to the default and give CHARGING.
        switch (status) {
            // Example: a raw status of 12 (binary 1100) masks to 4 and gives BATTERY_FULL, while 8
            // masks to 0 and lands on this case.
            case 0:
                chargeState = ChargeState.NOT_CHARGING;
                break;
            case 4:
                chargeState = ChargeState.BATTERY_FULL;
                break;
            case 6:
                chargeState = ChargeState.BATTERY_ERROR;
                break;
            default:
                chargeState = ChargeState.CHARGING;
        }
    }

    public int getVoltage() {
        return voltage;
    }

    private int voltage;
}
