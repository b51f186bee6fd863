/*
 * Base callback whose methods all have empty bodies, so a subclass overrides only the events it
 * handles and silently ignores the rest. Reads deliver typed results such as the status, the
 * weekly program, the PS_state, the clean mode or the internal parameters, while the ...Complete
 * and set methods carry no data and only report that a command finished.
 */
package com.garvovex.mydolphin.model;

import com.garvovex.mydolphin.data.WeeklyTimerData;
import com.garvovex.mydolphin.model.data.ConfigParamsRead;
import com.garvovex.mydolphin.model.data.GetStatusRead;
import com.garvovex.mydolphin.model.data.InternalParamsRead;

/**
 * Concrete rather than abstract, so it can also be instantiated directly as a listener that does
 * nothing.
 */
public class BleCallback {

    public void onGetStatusRead(GetStatusRead mstatusResult, Error error) { }
    public void onGetDelayTime(int delayTime)  { }
    public void onGetWeeklyProgram(WeeklyTimerData weeklyTimerData) { }
    public void onGetPsState(ConfigParamsRead.PS_state psState) { }
    public void onTurnOnCmdComplete() { }
    public void onTurnOffCmdComplete() { }
    public void onResetDolphinCmdComplete() { }
    public void onSetDelayTimeComplete() { }
    public void onSetWeeklyProgtamComplete() { }
    public void onSetWeeklyRepeatComplete() { }
    public void onGetLedStatus(boolean isAllowed) { }
    public void onSetLedStatusComplete() { }
    public void onGetWeeklyRepeat(boolean isAllowed) { }
    public void onJoystickCmdComplete() { }
    public void onLedStateCmdComplete() { }
    public void onGetCycleTime(Integer cycleTime) { }
    public void onSetCycleTimeComplete() { }
    public void onRssiRead(int rssi) { }
    public void onGetCleanMode(ConfigParamsRead.CleanMode cleanMode) { }
    public void onGetLedState(String ledState) { }
    public void onGetProgramCS(String checksum) { }
    public void onSetCleanModeComplete() { }
    public void onInternalParamsRead(InternalParamsRead internalParamsRead) { }
    public void onSetAutocleanEnableCmdComplete(boolean isEnabled) { }
    public void onQuiteRcModeCmdComplete() { }
    public void onSetRTC() { }
    public void onServicesDiscovered(boolean isSuccess) { }
    public void onSetClimbingWallTime() { }
    public void onGetFW_Version(String data) { }
    /**
     * features is typed as Object, so an override must cast it before using anything beyond
     * Object's own methods.
     */
    public void onGetEnabledFeatures(Object features) { }
    public void onSetFeatures() { }
    public void onGetOwner(ConfigParamsRead.Owner_of_Weekly_Timer_and_Delay owner) { }
    public void onGetSelfTestAcknowledge() { }
}
