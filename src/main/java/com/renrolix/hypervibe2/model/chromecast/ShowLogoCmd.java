/*
 * Command payload tagged SHOW_LOGO carrying one flag set at construction.
 */
package com.renrolix.hypervibe2.model.chromecast;

public class ShowLogoCmd extends BaseCastCmd {

    private boolean show;

    public ShowLogoCmd(boolean show) {
        super(CmdType.SHOW_LOGO);
        this.show = show;
    }
}
