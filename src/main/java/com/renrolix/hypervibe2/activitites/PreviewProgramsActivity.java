/*
 * Shows a preview fragment for the program passed in as an extra and starts that program on
 * request. When the connected device model, or the default one, is the G25, the user must confirm
 * a contraindications warning before the program screen opens; otherwise it opens at once. The
 * program is handed over through ReferenceTransmitter, and the device model goes as an intent
 * extra.
 */
package com.renrolix.hypervibe2.activitites;

import android.content.DialogInterface;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.dialogs.BaseDialogBuilder;
import com.renrolix.hypervibe2.fragments.ExercisePreviewFragment;
import com.renrolix.hypervibe2.fragments.ExercisePreviewFragment_;
import com.renrolix.hypervibe2.model.DeviceModel;
import com.renrolix.hypervibe2.model.database.Program;
import com.renrolix.hypervibe2.utils.ReferenceTransmitter;
import com.renrolix.hypervibe2.utils.platform.PlatformManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

@EActivity(R.layout.layout_container)
public class PreviewProgramsActivity extends BaseActivity implements ExercisePreviewFragment.StartInterface
{
    @Extra
    protected Program program;

    @AfterViews
    protected void init()
    {
        setTitle(program.getTitle());
        loadPrograms();
    }

    private void loadPrograms()
    {
        ExercisePreviewFragment exercisePreviewFragment = ExercisePreviewFragment_.builder()
                                                                                   .program(program)
                                                                                   .build();
        getSupportFragmentManager().beginTransaction()
                                   .replace(R.id.container, exercisePreviewFragment)
                                   .commit();
    }

    @Override
    public void runProgram(final Program program)
    {
        if (showContraindicationWarning()) {
            // Quit only closes the dialog; only continue starts the program.
            new BaseDialogBuilder(this, R.string.alert_message_contraindications).setNegativeButton(R.string.alert_btn_quit, null)
                                                                                 .setPositiveButton(R.string.alert_btn_continue, new DialogInterface.OnClickListener() {
                                                                                     @Override
                                                                                     public void onClick(DialogInterface dialog, int which) {
                                                                                         startProgramActivity(program);
                                                                                     }
                                                                                 })
                                                                                 .show();
        }
        else {
            startProgramActivity(program);
        }
    }

    private boolean showContraindicationWarning()
    {
        return PlatformManager.getInstance().getConnectedDeviceModelOrDefault() == DeviceModel.G25;
    }

    private void startProgramActivity(Program program)
    {
        // The program is stored before the activity starts, so it is in place for the program
        // screen; only the device model goes into the intent.
        ReferenceTransmitter.put(ReferenceTransmitter.Tag.PROGRAM, program);
        ProgramActivity_.intent(this).model(PlatformManager.getInstance().getConnectedDeviceModelOrDefault()).start();
    }
}
