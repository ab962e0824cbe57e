/*
 * Checks the data layer on the SQLite database opened at app start. It covers table creation,
 * restoring a saved login from preferences, a project parsed from a server JSON reply and read
 * back with its periods and acupoints, relations loaded again on a deserialized copy, queries on
 * two columns, deleting ads by end time, and questions split by their top flag. storeProjects
 * inserts each parent before its children so that every child can take the parent's generated row
 * id. It then clears the session so that later reads come from the database.
 */
package cn.lanvorio.androidapp.dao;

import android.content.Context;
import android.database.Cursor;

import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.androidapp.data.model.Advertisement;
import cn.lanvorio.androidapp.data.model.BaseModel;
import cn.lanvorio.androidapp.data.model.MyProject;
import cn.lanvorio.androidapp.data.model.Project;
import cn.lanvorio.androidapp.data.model.ProjectData;
import cn.lanvorio.androidapp.data.model.ProjectPeriod;
import cn.lanvorio.androidapp.data.model.Question;
import cn.lanvorio.androidapp.data.model.QuestionData;
import cn.lanvorio.androidapp.helper.UserHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The data layer on real SQLite, after the app's own start (App.onCreate opened the database).
 */
@RunWith(RobolectricTestRunner.class)
public class DaoRelationsTest {

    /**
     * One project with server id 7 and two periods: 7 with one acupoint, and 14 with two
     * acupoints.
     */
    private static final String PROJECTS_REPLY = "{\"errorcode\":0,\"data\":{\"projects\":[{\"project_id\":7,"
            + "\"project_name\":\"颈椎理疗\",\"project_image\":\"http://127.0.0.1/p7.png\",\"project_desc\":\"d\",\"project_time\":21,"
            + "\"project_detail\":[{\"detail_time\":7,\"acupoint\":[{\"acupoint_name\":\"风池\",\"project_acupoint_time\":15,"
            + "\"project_temperature\":45,\"acupoint_video\":\"v1\",\"acupoint_videopic\":\"i1\"}]},"
            + "{\"detail_time\":14,\"acupoint\":[{\"acupoint_name\":\"大椎\",\"project_acupoint_time\":10,\"project_temperature\":42,"
            + "\"acupoint_video\":\"v2\",\"acupoint_videopic\":\"i2\"},{\"acupoint_name\":\"肩井\",\"project_acupoint_time\":20,"
            + "\"project_temperature\":40,\"acupoint_video\":\"v3\",\"acupoint_videopic\":\"i3\"}]}]}]}}";

    private DaoSession session() {
        // Every call goes through DaoHelper.getInstance, so all the tests share one session.
        return DaoHelper.getInstance().getSession();
    }

    /** Stores a server reply the way PhysiotherapyProjectProcessor does. */
    private void storeProjects() {
        // The anonymous TypeToken subclass keeps the generic type BaseModel<ProjectData> so that
        // Gson can build the nested lists.
        BaseModel<ProjectData> model = new Gson().fromJson(PROJECTS_REPLY, new TypeToken<BaseModel<ProjectData>>() {
        }.getType());
        for (Project project : model.getData().getProjects()) {
            session().getProjectDao().insert(project);
            for (ProjectPeriod period : project.getProject_detail()) {
                // The parent link is the generated row id from getId, not the server's project_id
                // 7.
                period.setProject_id(project.getId());
                session().getProjectPeriodDao().insert(period);
                for (cn.lanvorio.androidapp.data.model.Acupoint acupoint : period.getAcupoint()) {
                    acupoint.setProject_detail_id(period.getId());
                    session().getAcupointDao().insert(acupoint);
                }
            }
        }
        // Clearing drops cached entities, so later queries build new objects from the rows.
        session().clear();
    }

    @Test
    public void appStartCreatesEveryTable() {
        // sqlite_master lists every table in the database, and the query keeps only the rows whose
        // type is table.
        Cursor cursor = session().getDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[]{"table"});
        Set<String> tables = new HashSet<>();
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        for (String table : new String[]{AdvertisementDao.TABLENAME, KnowledgeDao.TABLENAME, QuestionDao.TABLENAME,
                ProjectDao.TABLENAME, AcupointDao.TABLENAME, ProjectPeriodDao.TABLENAME, MyProjectDao.TABLENAME,
                MyHistoryProjectDao.TABLENAME, ProjectOperationDao.TABLENAME}) {
            // The table name is the failure message, so a failed check names the missing table.
            assertTrue(table, tables.contains(table));
        }
    }

    @Test
    public void appStartRestoresSavedLogin() {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the value is in place before the login check reads it.
        context.getSharedPreferences("LANVORIO", Context.MODE_PRIVATE).edit()
                .putString("USER_LOGIN", "{\"user_id\":5,\"user_authcode\":\"code5\"}").commit();
        // With the current user set to null, isLoginCorrect can only pass by restoring the user
        // from the saved preference.
        WehealDataCenter.getInstance().setCurrentUser(null);

        assertTrue(UserHelper.getInstance().isLoginCorrect());
        assertEquals(5, WehealDataCenter.getInstance().getCurrentUser().getUser_id());
    }

    @Test
    public void projectReadsBackWithPeriodsAndAcupoints() {
        storeProjects();

        // The query filters on the server's id column, Project_id, not on the row id.
        Project project = session().getProjectDao().queryBuilder().where(ProjectDao.Properties.Project_id.eq(7)).unique();
        assertEquals("颈椎理疗", project.getProject_name());
        assertEquals(21, project.getProject_time());
        // The periods come back in the order they were inserted, 7 before 14, and each period
        // loads its own acupoints.
        List<ProjectPeriod> periods = project.getProject_detail();
        assertEquals(2, periods.size());
        assertEquals(7, periods.get(0).getDetail_time());
        assertEquals(14, periods.get(1).getDetail_time());
        assertEquals("风池", periods.get(0).getAcupoint().get(0).getAcupoint_name());
        assertEquals(2, periods.get(1).getAcupoint().size());
        assertEquals(40, periods.get(1).getAcupoint().get(1).getProject_temperature());
        assertEquals("v3", periods.get(1).getAcupoint().get(1).getAcupoint_video());
    }

    /** Screens pass a Project as a Serializable extra and attach the session on the other side. */
    @Test
    public void serializedProjectResolvesRelationsAgain() throws Exception {
        storeProjects();
        // unique works here because storeProjects inserted exactly one project.
        Project stored = session().getProjectDao().queryBuilder().unique();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(stored);
        out.close();
        Project copy = (Project) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        // The deserialized copy has no session, so it must be given one before its periods can
        // load.
        copy.__setDaoSession(session());
        ProjectPeriod period = copy.getProject_detail().get(1);
        // Each period needs the session as well, to load its acupoints; index 1 is the period with
        // detail_time 14.
        period.__setDaoSession(session());
        assertEquals("大椎", period.getAcupoint().get(0).getAcupoint_name());
    }

    @Test
    public void myProjectFoundByProjectAndUser() {
        session().getMyProjectDao().insert(new MyProject(null, 7, 1, 3));
        session().getMyProjectDao().insert(new MyProject(null, 7, 2, 5));
        session().getMyProjectDao().insert(new MyProject(null, 8, 1, 9));

        MyProject myProject = session().getMyProjectDao().queryBuilder()
                .where(MyProjectDao.Properties.Project_id.eq(7), MyProjectDao.Properties.User_id.eq(2)).unique();
        assertEquals(5, myProject.getMy_project_time());
        // User 1 has two rows, for projects 7 and 8.
        assertEquals(2, session().getMyProjectDao().queryBuilder().where(MyProjectDao.Properties.User_id.eq(1)).count());
    }

    @Test
    public void expiredAdsDeletedByEndTime() {
        session().getAdvertisementDao().insert(new Advertisement(null, 1, "http://127.0.0.1/a1.png", 100, 199));
        session().getAdvertisementDao().insert(new Advertisement(null, 2, "http://127.0.0.1/a2.png", 100, 300));

        // lt(200) removes the ad ending at 199 and keeps the one ending at 300.
        session().getAdvertisementDao().queryBuilder().where(AdvertisementDao.Properties.Ad_end_time.lt(Long.valueOf(200)))
                .buildDelete().executeDeleteWithoutDetachingEntities();

        List<Advertisement> ads = session().getAdvertisementDao().queryBuilder().list();
        assertEquals(1, ads.size());
        assertEquals(2, ads.get(0).getAd_id());
    }

    /** A question from the server need not carry every text field (e.g. no answer yet). */
    @Test
    public void questionsSplitByTopFlag() {
        // The second question has no answer field in the JSON.
        BaseModel<QuestionData> model = new Gson().fromJson("{\"errorcode\":0,\"data\":{\"last_question_id\":9,\"questions\":["
                + "{\"question_id\":8,\"question_title\":\"置顶\",\"question_top\":1},"
                + "{\"question_id\":9,\"question_title\":\"普通\",\"question_top\":0}]}}",
                new TypeToken<BaseModel<QuestionData>>() {
                }.getType());
        assertEquals(9, model.getData().getLast_question_id());
        for (Question question : model.getData().getQuestions()) {
            session().getQuestionDao().insert(question);
        }
        session().clear();

        List<Question> top = session().getQuestionDao().queryBuilder().where(QuestionDao.Properties.Question_top.eq(1)).list();
        // notEq(1) selects the rows that are not on top, here question 9 with flag 0.
        List<Question> others = session().getQuestionDao().queryBuilder().where(QuestionDao.Properties.Question_top.notEq(1)).list();
        assertEquals(1, top.size());
        assertEquals("置顶", top.get(0).getQuestion_title());
        assertEquals(1, others.size());
        assertEquals(9, others.get(0).getQuestion_id());
        // The answer was missing from the JSON, so it is stored and read back as null.
        assertNull(others.get(0).getQuestion_answer());
    }
}
