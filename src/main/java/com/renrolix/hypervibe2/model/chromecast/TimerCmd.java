/*
 * Command payload tagged UPDATE_TIMER holding one time string.
 */
package com.renrolix.hypervibe2.model.chromecast;

public class TimerCmd extends BaseCastCmd {

    private String time;

    public TimerCmd(String time) {
        super(CmdType.UPDATE_TIMER);
        this.time = time;
    }
}
