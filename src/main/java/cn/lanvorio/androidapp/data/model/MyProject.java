/*
 * Records a project held by a user: the project id, the user id and my_project_time, plus a
 * separate nullable Long id. Unlike Acupoint and Question it is not Serializable. Its constructors
 * mirror theirs: empty, id-only and full.
 */
package cn.lanvorio.androidapp.data.model;

/**
* 项目数据库实体
*/
public class MyProject {

    private Long id;

    private long project_id;

    private long user_id;

    private int my_project_time;

    public MyProject() {
    }

    public MyProject(Long id) {
        this.id = id;
    }

    /**
     * Arguments are stored unchecked. project_id and user_id are both long, so swapping them in a
     * call still compiles.
     */
    public MyProject(Long id, long project_id, long user_id, int my_project_time) {
        this.id = id;
        this.project_id = project_id;
        this.user_id = user_id;
        this.my_project_time = my_project_time;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getProject_id() {
        return project_id;
    }

    public void setProject_id(long project_id) {
        this.project_id = project_id;
    }

    public long getUser_id() {
        return user_id;
    }

    public void setUser_id(long user_id) {
        this.user_id = user_id;
    }

    public int getMy_project_time() {
        return my_project_time;
    }

    public void setMy_project_time(int my_project_time) {
        this.my_project_time = my_project_time;
    }

}
