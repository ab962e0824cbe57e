/*
 * Holds the four integer fields of one parsed frame. BLEDataParser fills them through the setters,
 * and callers read them back through the getters.
 */
package cn.lanvorio.androidapp.ble;

/**
 * One frame as BLEDataParser reads it.
 */
public class BLEDataModel {

    /**
     * All four fields start at 0, so a field the parser never sets reads as 0.
     */
    private int command;
    private int version;
    private int control_status;
    private int time;

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getControl_status() {
        return control_status;
    }

    public void setControl_status(int control_status) {
        this.control_status = control_status;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
