package com.velrovia.teamup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.velrovia.teamup.ui.activity.SettingsActivity;
import com.velrovia.teamup.ui.activity.TeamStatsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TeamStatsTest extends TeamUpTestCase {

    @Test
    public void teamStatisticsLoadThePageOfTheSelectedTeamWithTheSession() throws Exception {
        startBackend();
        login("anna.devries", "anna-welkom");
        app.setSelectedTeam("team-zuid");
        // Runs the main looper until the selection shows in the LiveData, so the stats screen
        // reads "team-zuid" when it builds its URL.
        waitFor("the selected team", () -> "team-zuid".equals(app.getSelectedTeamLiveData().getValue()));

        // Opened from the settings screen.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsTest.tap(settings, "team_stats");
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(TeamStatsActivity.class.getName(), opened.getComponent().getClassName());
        Activity stats = Robolectric.buildActivity(TeamStatsActivity.class, opened).setup().get();

        WebView page = stats.findViewById(R.id.webview);
        // getUrl gives the back end's base URL without a trailing slash, so the expected URL adds
        // one. The session is taken from the app after login.
        assertEquals("https://stats.example/app/index.html#/stats?teamId=team-zuid&session=" + app.getSession()
                + "&backend=" + backend.getUrl() + "/", shadowOf(page).getLastLoadedUrl());
    }
}
