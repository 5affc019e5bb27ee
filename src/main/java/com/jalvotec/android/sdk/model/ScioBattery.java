package com.jalvotec.android.sdk.model;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.BatteryStatus;

@ScioApi
public class ScioBattery {

    private boolean charging;

    private int chargePercentage;

    public ScioBattery(int firmwareNumber, BatteryStatus scioInternalBattery) {
        charging = scioInternalBattery.getChargeState() == BatteryStatus.ChargeState.CHARGING;
        // Below firmware 149 no level is read. The percentage is bucketed from getTemperature():
        // below 0 gives -1, below 3.7 gives 15, 3.7 to 3.9 inclusive gives 50, otherwise 85. For
        // example, 3.8 gives 50.
        if (firmwareNumber < 149) {
            if (scioInternalBattery.getTemperature() < 0) {
                chargePercentage = -1;
            } else if(scioInternalBattery.getTemperature() < 3.7f) {
                chargePercentage = 15;
            } else if(scioInternalBattery.getTemperature() <= 3.9f) {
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
