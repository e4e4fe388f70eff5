/*
 * Hosts the programs of one category in a single container. The category fragment is added first;
 * choosing a program replaces it with a preview fragment on the back stack, so Back returns to the
 * list. Starting a program from the preview may first show a contraindications warning for the G25
 * model, then opens ProgramActivity with the program passed through ReferenceTransmitter and the
 * model as an intent extra.
 */
package com.renrolix.hypervibe2.activitites;

import android.content.DialogInterface;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.dialogs.BaseDialogBuilder;
import com.renrolix.hypervibe2.fragments.BaseProgramsFragment;
import com.renrolix.hypervibe2.fragments.CategoryProgramsFragment;
import com.renrolix.hypervibe2.fragments.CategoryProgramsFragment_;
import com.renrolix.hypervibe2.fragments.ExercisePreviewFragment;
import com.renrolix.hypervibe2.fragments.ExercisePreviewFragment_;
import com.renrolix.hypervibe2.model.DeviceModel;
import com.renrolix.hypervibe2.model.database.Category;
import com.renrolix.hypervibe2.model.database.Program;
import com.renrolix.hypervibe2.utils.ReferenceTransmitter;
import com.renrolix.hypervibe2.utils.platform.PlatformManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

@EActivity(R.layout.layout_container)
public class CategoryProgramsActivity extends BaseActivity
        implements BaseProgramsFragment.ProgramInterface, ExercisePreviewFragment.StartInterface {

    /**
     * Must be supplied when starting this activity; init reads its title at once.
     */
    @Extra
    protected Category category;

    @AfterViews
    protected void init() {
        setTitle(category.getTitle());
        loadPrograms();
    }

    private void loadPrograms() {
        CategoryProgramsFragment categoryProgramsFragment = CategoryProgramsFragment_.builder().category(category).build();
        getSupportFragmentManager().beginTransaction().add(R.id.container, categoryProgramsFragment).commit();
    }

    @Override
    public void openProgram(Program program) {
        ExercisePreviewFragment exercisePreviewFragment = ExercisePreviewFragment_.builder().program(program).build();
        // Added to the back stack so Back removes the preview and shows the category list again.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, exercisePreviewFragment).addToBackStack(null).commit();
    }

    @Override
    public void runProgram(final Program program) {
        // Quit dismisses the dialog without starting; Continue starts the program.
        if (showContraindicationWarning()) {
            new BaseDialogBuilder(this, R.string.alert_message_contraindications)
                    .setNegativeButton(R.string.alert_btn_quit, null)
                    .setPositiveButton(R.string.alert_btn_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startProgramActivity(program);
                        }
                    })
                    .show();
        } else {
            startProgramActivity(program);
        }
    }

    private boolean showContraindicationWarning() {
        // The warning applies only when the connected model, or the default when none is
        // connected, is G25.
        return PlatformManager.getInstance().getConnectedDeviceModelOrDefault() == DeviceModel.G25;
    }

    private void startProgramActivity(Program program) {
        // The program goes through ReferenceTransmitter under the PROGRAM tag rather than as an
        // intent extra; only the model is passed in the intent.
        ReferenceTransmitter.put(ReferenceTransmitter.Tag.PROGRAM, program);
        ProgramActivity_.intent(this)
                .model(PlatformManager.getInstance().getConnectedDeviceModelOrDefault())
                .start();
    }
}
