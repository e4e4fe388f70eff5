/*
 * Shows the exercises of one program and lets the user switch each one on or off before starting.
 * Each exercise's active flag is restored from SelectedExercise rows in the local database, and
 * each toggle is saved back as a new SelectedExercise. The start button builds a copy of the
 * program that holds only the active exercises and passes it to the host through StartInterface.
 * Pull to refresh is disabled and loadData does nothing, so the list is built once, when the views
 * are bound.
 */
package com.renrolix.hypervibe2.fragments;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.adapters.recyclerView.BaseRecyclerViewAdapter;
import com.renrolix.hypervibe2.adapters.recyclerView.ExercisesAdapter;
import com.renrolix.hypervibe2.dialogs.PreviewDialog_;
import com.renrolix.hypervibe2.model.database.Exercise;
import com.renrolix.hypervibe2.model.database.Model;
import com.renrolix.hypervibe2.model.database.Program;
import com.renrolix.hypervibe2.model.database.SelectedExercise;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.layout_exercise_preview_fragment)
public class ExercisePreviewFragment extends BaseListFragment implements BaseRecyclerViewAdapter.OnItemClickListener, ExercisesAdapter.ExerciseInterface {

    @FragmentArg protected Program program;

    @ViewById(R.id.recyclerView) protected RecyclerView recyclerView;

    private ExercisesAdapter adapter;
    private StartInterface startInterface;

    private LinearLayoutManager layoutManager;

    /**
     * Only this overload captures StartInterface, so the listener depends on onAttach(Context)
     * being delivered.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initListener(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * If the host does not implement StartInterface, startInterface stays null and the start
     * button then does nothing even for a valid selection.
     */
    private void initListener(Context context) {
        try {
            this.startInterface = (StartInterface) context;
        } catch (ClassCastException e) {
            this.startInterface = null;
        }
    }

    @Override
    protected void init() {
        // This layout manager is kept in a field, and initList applies it again at its end after
        // setting a temporary one.
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        initList();
    }

    @Override
    protected void initList() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ExercisesAdapter(getActivity(), this);
        adapter.setOnItemClickListener(this);
        adapter.setItems(getExercises());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Disabling the layout stops pulls from ever reaching onRefresh and the empty loadData.
        swipeRefreshLayout.setEnabled(false);
    }

    /**
     * Compares every stored SelectedExercise with every exercise of the program and copies the
     * active flag onto exercises with a matching id, changing the program's own Exercise objects.
     * When several stored rows match one exercise, the last row in the list wins. An exercise with
     * no stored row keeps the active flag it already has.
     */
    private Collection<Exercise> getExercises() {
        List<SelectedExercise> list = new Model().getAll(SelectedExercise.class);
        for (SelectedExercise selectedExercise : list) {
            for(Exercise exercise : program.getExercises()) {
                if (selectedExercise.getExerciseId() == exercise.getId()) {
                    exercise.setActive(selectedExercise.isActive());
                }
            }
        }
        return program.getExercises();
    }

    @Override
    public void onItemClick(View view, int position) {
        Exercise e = adapter.getItem(position);
        // The preview dialog receives only the exercise id and is shown under the fixed tag "tag".
        DialogFragment dialogFragment = PreviewDialog_.builder().exerciseId(e.getId()).build();
        dialogFragment.show(getFragmentManager(), "tag");
    }

    @Click(R.id.startProgramButton)
    protected void startProgramButtonClicked() {
        // For example, if four exercises exist and two are active, the host receives a copy
        // holding those two. If none are active, the user sees the select-exercises alert.
        Program p = getProgram();
        if (p.getExercises().size() > 0) {
            if (startInterface != null) {
                startInterface.runProgram(p);
            }
        } else {
            showSelectExerciseError();
        }
    }

    /**
     * Works on a copy, so removing inactive exercises leaves the program argument's list
     * untouched. The copy gets a new list filled with the same Exercise objects, and the inactive
     * ones are removed through the iterator to avoid ConcurrentModificationException.
     */
    private Program getProgram() {
        Program p = program.getCopy();
        p.setExercises(new ArrayList<Exercise>());
        p.getExercises().addAll(program.getExercises());
        if (program != null) {
            Iterator<Exercise> iterator = p.getExercises().iterator();
            while (iterator.hasNext()) {
                Exercise e = iterator.next();
                if (!e.isActive()) {
                    iterator.remove();
                }
            }
        }
        return p;
    }

    private void showSelectExerciseError() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.alert_message_select_exercises)
                .setTitle(R.string.app_name)
                .setPositiveButton(R.string.alert_btn_ok, null).show();
    }

    @Override
    protected void loadData(boolean refreshing) {

    }

    @Override
    public void onExerciseSelected(Exercise exercise, boolean selected) {
        // The in-memory flag is set so getProgram sees the toggle at once, and the saved row lets
        // getExercises restore it the next time the screen is built.
        exercise.setActive(selected);
        SelectedExercise selectedExercise = new SelectedExercise(exercise.getId(), selected);
        selectedExercise.save();
    }

    /**
     * The host implements this to run the filtered program copy.
     */
    public interface StartInterface {

        void runProgram(Program program);
    }
}
