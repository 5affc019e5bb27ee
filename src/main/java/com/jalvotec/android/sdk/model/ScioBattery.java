package com.jalvotec.android.sdk.model;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.BatteryStatus;

@ScioApi
public class ScioBattery {

    private boolean charging;

    private int chargePercentage;

    public ScioBattery(int firmwareNumber, BatteryStatus scioInternalBattery) {
        charging = scioInternalBattery.getChargeState() == BatteryStatus.ChargeState.CHARGING;
        // Below firmware 149 no level is read. The percentage is bucketed from the voltage, given in
        // millivolts: below 0 V gives -1, below 3.7 V gives 15, 3.7 to 3.9 V inclusive gives 50,
        // otherwise 85. For example, 3800 mV gives 50.
        if (firmwareNumber < 149) {
            float voltage = scioInternalBattery.getVoltage() / 1000.0f;
            if (voltage < 0) {
                chargePercentage = -1;
            } else if(voltage < 3.7f) {
                chargePercentage = 15;
            } else if(voltage <= 3.9f) {
                chargePercentage = 50;
            } else {
                chargePercentage = 85;
            }
        } else {
            chargePercentage = scioInternalBattery.getLevel();
        }

    }

    @ScioApi
    public boolean isCharging() {
        return charging;
    }

    @ScioApi
    public int getChargePercentage() {
        return chargePercentage;
    }
}
