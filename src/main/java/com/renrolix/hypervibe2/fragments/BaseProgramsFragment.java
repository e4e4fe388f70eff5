/*
 * Shared screen for lists of training programs in a RecyclerView. After the views are bound, init
 * builds the list with the subclass adapter and then calls loadData(false). A tap on a row looks
 * up the Program at that position and passes it to openProgram. openProgram rejects programs with
 * no exercises and requires a connected platform before it hands the program to the host activity,
 * which it reaches through the ProgramInterface captured when the fragment attaches.
 */
package com.renrolix.hypervibe2.fragments;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.adapters.recyclerView.BaseProgramsAdapter;
import com.renrolix.hypervibe2.adapters.recyclerView.BaseRecyclerViewAdapter;
import com.renrolix.hypervibe2.dialogs.ConnectionDialogBuilder;
import com.renrolix.hypervibe2.dialogs.ErrorDialogBuilder;
import com.renrolix.hypervibe2.model.database.Program;
import com.renrolix.hypervibe2.utils.platform.PlatformManager;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.layout_recycler_view)
public abstract class BaseProgramsFragment extends BaseListFragment implements BaseRecyclerViewAdapter.OnItemClickListener {

    @ViewById(R.id.recyclerView) protected RecyclerView recyclerView;

    /**
     * initList fills this from getAdapter, and the subclasses' loadData callbacks write into it.
     */
    protected BaseProgramsAdapter adapter;

    private ProgramInterface listener;

    protected abstract BaseProgramsAdapter getAdapter();

    @Override
    protected void init() {
        // The list must be set up first, because loadData writes into adapter, which stays null
        // until initList runs.
        initList();
        loadData(false);
    }

    /**
     * Both attach overloads capture the listener, so it is set whichever of the two callbacks the
     * support library delivers.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initListener(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        initListener(activity);
    }

    /**
     * If the host does not implement ProgramInterface, listener becomes null and openProgram then
     * does nothing for a valid program.
     */
    private void initListener(Context context) {
        try {
            this.listener = (ProgramInterface) context;
        } catch (ClassCastException e) {
            this.listener = null;
        }
    }

    @Override
    protected void initList() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = getAdapter();
        adapter.setOnItemClickListener(this);
        // Only whole-data-set onChanged notifications toggle emptyView, and item-range
        // notifications leave it as it is. INVISIBLE keeps the empty view's layout space.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (adapter.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.INVISIBLE);
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(View view, int position) {
        Program p = adapter.getItem(position);
        onProgramClick(p);
    }

    protected void onProgramClick(Program p) {
        openProgram(p);
    }

    protected void openProgram(Program program) {
        // A program with zero exercises shows an error dialog and never reaches the connection
        // check.
        if (program.getExercisesCount() == 0) {
            new ErrorDialogBuilder(getActivity(), R.string.error_empty_program).show();
        } else {
            if (!canRunProgram()) {
                return;
            }
            if (listener != null) {
                listener.openProgram(program);
            }
        }
    }

    /**
     * Returns true when PlatformManager reports at least one connected device. With none, it shows
     * a connection dialog and returns false, so the program is not opened.
     */
    private boolean canRunProgram() {
        if (PlatformManager.getInstance().getConnectedDevices().size() == 0) {
            new ConnectionDialogBuilder(getActivity(), R.string.error_program_need_platform_connected).show();
            return false;
        }
        return true;
    }

    /**
     * The host activity implements this to receive a program that passed both checks.
     */
    public interface ProgramInterface {

        void openProgram(Program program);
    }
}
