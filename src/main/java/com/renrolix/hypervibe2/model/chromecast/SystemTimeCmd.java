/*
 * Command payload tagged UPDATE_SYSTEM_TIME holding one time string.
 */
package com.renrolix.hypervibe2.model.chromecast;

public class SystemTimeCmd extends BaseCastCmd {

    private String time;

    public SystemTimeCmd(String time) {
        super(CmdType.UPDATE_SYSTEM_TIME);
        this.time = time;
    }
}
