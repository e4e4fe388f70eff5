/*
 * Shows the user's programs in three pager tabs: recommended, favourite and purchased, in that
 * order. Each tab is a MyProgramsFragment built with its own filter, and openProgram opens the
 * preview screen for the program it is given.
 */
package com.renrolix.hypervibe2.activitites;

import android.os.Bundle;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.fragments.BaseProgramsFragment;
import com.renrolix.hypervibe2.fragments.MyProgramsFragment_;
import com.renrolix.hypervibe2.model.database.Program;
import com.renrolix.hypervibe2.network.Api;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_tabs)
public class MyProgramsActivity extends BasePagerActivity implements BaseProgramsFragment.ProgramInterface
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.label_my_programs);
    }

    @Override
    protected void addFragments(ViewPagerAdapter adapter)
    {
        adapter.addFragment(MyProgramsFragment_.builder().filter(Api.MyProgramsFilter.RECOMMENDED).build(), getString(R.string.label_recommended));
        adapter.addFragment(MyProgramsFragment_.builder().filter(Api.MyProgramsFilter.FAVOURITE) .build(), getString(R.string.label_favourite));
        adapter.addFragment(MyProgramsFragment_.builder().filter(Api.MyProgramsFilter.PURCHASED).build(), getString(R.string.label_purchased));
    }

    @Override
    public void openProgram(Program program)
    {
        // The chosen program travels to the preview screen as an intent extra.
        PreviewProgramsActivity_.intent(this).program(program).start();
    }
}
