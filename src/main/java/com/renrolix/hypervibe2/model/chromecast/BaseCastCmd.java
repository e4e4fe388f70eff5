/*
 * Base for cast command payloads: each subclass passes a CmdType to this constructor, which keeps
 * only that constant's label string in the private type field.
 */
package com.renrolix.hypervibe2.model.chromecast;

public abstract class BaseCastCmd {

    protected enum CmdType {
        START_EXERCISE("type.exercise"),
        UPDATE_STATUS("type.status"),
        UPDATE_TIMER("type.timer"),
        UPDATE_SYSTEM_TIME("type.systemTime"),
        PLAY_VIDEO("type.startVideo"),
        SHOW_LOGO("type.showlogo");

        private String stringValue;

        CmdType(String stringValue) {
            this.stringValue = stringValue;
        }
    }

    private String type;

    public BaseCastCmd(CmdType type) {
        this.type = type.stringValue;
    }

}
