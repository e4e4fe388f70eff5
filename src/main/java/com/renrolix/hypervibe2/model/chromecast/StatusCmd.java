/*
 * Command payload tagged UPDATE_STATUS with a visibility flag, a status number and a rest length.
 * statusType stores the ordinal of a StatusType, so reordering the enum constants changes the
 * numbers stored.
 */
package com.renrolix.hypervibe2.model.chromecast;

public class StatusCmd extends BaseCastCmd {

    private boolean show;
    private int statusType;
    private int restSeconds;

    /**
     * statusType and restSeconds stay 0, and 0 is also WARM_UP's ordinal.
     */
    public StatusCmd(boolean show) {
        super(CmdType.UPDATE_STATUS);
        this.show = show;
    }

    public StatusCmd(boolean show, StatusType statusType) {
        super(CmdType.UPDATE_STATUS);
        this.show = show;
        // A null statusType throws NullPointerException here; the three-argument constructor
        // accepts null.
        this.statusType = statusType.ordinal();
    }

    public StatusCmd(boolean show, StatusType statusType, int restSeconds) {
        super(CmdType.UPDATE_STATUS);
        this.show = show;
        this.restSeconds = restSeconds;
        // Null leaves statusType at 0.
        if (statusType != null) {
            this.statusType = statusType.ordinal();
        }
    }

    public enum StatusType {
        WARM_UP, GET_READY, PAUSED, COMPLETE, REST, RUNNING;
    }

}
