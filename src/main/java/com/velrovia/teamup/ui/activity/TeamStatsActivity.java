/*
 * Shows team statistics by placing a TeamStatsFragment in R.id.content, titling the action bar and
 * enabling its up button.
 */
package com.velrovia.teamup.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.velrovia.teamup.R;
import com.velrovia.teamup.ui.fragment.TeamStatsFragment;

public class TeamStatsActivity extends TeamUpActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.team_stats_activity);

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would create a duplicate.
        if( savedInstanceState == null ) {
            getSupportFragmentManager().beginTransaction().add(R.id.content,
                    TeamStatsFragment.getInstance(this), "TeamStatsFragment").commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The title is set in onPostCreate because by then the support action bar has been set up,
        // if the theme provides one.
        ActionBar supportActionBar = getSupportActionBar();
        if( supportActionBar != null ) {
            supportActionBar.setTitle("Team belstatistieken");
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(true);
        }
    }
}
