/*
 * Wraps the list of projects carried in one result; it is read-only.
 */
package cn.lanvorio.androidapp.data.model;

import java.util.List;

/**
 * 对应项目调用接口结果对象
 */
public class ProjectData {

    private List<Project> projects;

    public List<Project> getProjects() {
        return projects;
    }
}
