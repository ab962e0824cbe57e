/*
 * Checks that the physiotherapy project grid shows the stub server's projects, still shows them
 * offline, and opens a project's detail when tapped. The test first runs the list screen online,
 * so the projects reach the local database through ProjectTests.loadProjects. It then drops the
 * network and opens the screen again, so the three rows it sees there can only come from the
 * database.
 */
package cn.lanvorio.androidapp.project;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.GridView;
import android.widget.ListAdapter;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.activity.PhysiotherapyProjectActivity;
import cn.lanvorio.androidapp.activity.PhysiotherapyProjectDetailActivity;
import cn.lanvorio.androidapp.data.model.Project;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProjectListTest {

    @Before
    public void setUp() {
        ProjectTests.reset();
    }

    /** The grid fills from the server; offline it fills from the database; a tap opens the detail. */
    @Test
    public void listFromServerThenFromDatabaseOffline() throws Exception {
        ProjectTests.loadProjects(1);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection, so this second screen cannot
        // reach the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        PhysiotherapyProjectActivity activity = Robolectric.setupActivity(PhysiotherapyProjectActivity.class);
        GridView grid = (GridView) activity.findViewById(R.id.activity_physiotherapy_project_gv);
        ListAdapter adapter = grid.getAdapter();
        assertEquals(3, adapter.getCount());
        assertEquals("颈肩调理", ((Project) adapter.getItem(0)).getProject_name());

        // Clicks the row view that the adapter builds for position 1, rather than going through
        // the grid's item click. The test expects that view itself to start the detail screen with
        // the second project.
        adapter.getView(1, null, grid).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhysiotherapyProjectDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("腰背舒缓", ((Project) next.getSerializableExtra(PhysiotherapyProjectDetailActivity.PROJECT_KEY)).getProject_name());
    }
}
