/*
 * Serializable holder for one acupoint entry: its name, a time value and a temperature value,
 * video and thumbnail links, and the id of the project detail it belongs to. The three
 * constructors cover empty, id-only and fully filled creation. Accessors keep the snake_case field
 * names.
 */
package cn.lanvorio.androidapp.data.model;

import java.io.Serializable;

/**
 * 穴位数据数据库实体
 */
public class Acupoint implements Serializable{

    /**
     * Boxed, so it can be null, which is how the no-argument constructor leaves it. The other
     * numeric fields are primitives that default to 0.
     */
    private Long id;

    private String acupoint_name;

    private int project_acupoint_time;

    private int project_temperature;

    private String acupoint_video;

    private String acupoint_videopic;

    /**
     * Links the entry to a project detail by id; as a primitive it reads 0 when unset.
     */
    private long project_detail_id;

    public Acupoint() {
    }

    public Acupoint(Long id) {
        this.id = id;
    }

    /**
     * Copies every argument in order without checks, so null strings and zero or negative numbers
     * are stored as given.
     */
    public Acupoint(Long id, String acupoint_name, int project_acupoint_time, int project_temperature, String acupoint_video, String acupoint_videopic, long project_detail_id) {
        this.id = id;
        this.acupoint_name = acupoint_name;
        this.project_acupoint_time = project_acupoint_time;
        this.project_temperature = project_temperature;
        this.acupoint_video = acupoint_video;
        this.acupoint_videopic = acupoint_videopic;
        this.project_detail_id = project_detail_id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAcupoint_name() {
        return acupoint_name;
    }

    public void setAcupoint_name(String acupoint_name) {
        this.acupoint_name = acupoint_name;
    }

    public int getProject_acupoint_time() {
        return project_acupoint_time;
    }

    public void setProject_acupoint_time(int project_acupoint_time) {
        this.project_acupoint_time = project_acupoint_time;
    }

    public int getProject_temperature() {
        return project_temperature;
    }

    public void setProject_temperature(int project_temperature) {
        this.project_temperature = project_temperature;
    }

    public String getAcupoint_video() {
        return acupoint_video;
    }

    public void setAcupoint_video(String acupoint_video) {
        this.acupoint_video = acupoint_video;
    }

    public String getAcupoint_videopic() {
        return acupoint_videopic;
    }

    public void setAcupoint_videopic(String acupoint_videopic) {
        this.acupoint_videopic = acupoint_videopic;
    }

    public long getProject_detail_id() {
        return project_detail_id;
    }

    public void setProject_detail_id(long project_detail_id) {
        this.project_detail_id = project_detail_id;
    }
}
