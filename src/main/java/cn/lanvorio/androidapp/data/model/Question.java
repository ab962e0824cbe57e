/*
 * Serializable holder for one question entry, keyed by question_id and holding a separate nullable
 * Long id. It carries a title, answer, image, link, pinned flag, anonymous flag, last id and share
 * summary. The sample's question_recommend has no field here, and question_answer, question_top
 * and last_question_id have no sampled key. It is filled through the ten-argument constructor or
 * the setters.
 */
package cn.lanvorio.androidapp.data.model;

import java.io.Serializable;

/**
 * 问题数据库类
 * {
"question_id": "2",
"question_title": "Question 2",
"question_image": "",
"question_recommend": "0",
"question_url": "",
"anonymous":"0"                                 // 匿名
}
 */

public class Question implements Serializable {

    /**
     * Not a sampled key; a boxed Long that the no-argument constructor leaves null, kept apart
     * from question_id.
     */
    private Long id;

    /**
     * A long here, while the sample shows it as the string "2".
     */
    private long question_id;

    //标题
    private String question_title;
    //答案
    private String question_answer;
    //问题图片
    private String question_image;
    //问题中心点链接
    private String question_url;
    //问题置顶
    private int question_top;
    //匿名
    private int anonymous;
    //问题最新id
    private int last_question_id;
    //摘要
    private String share_desc;

    public Question() {
    }

    public Question(Long id) {
        this.id = id;
    }

    /**
     * Ten arguments are assigned unchecked in declaration order. Note that question_answer comes
     * before question_image, and anonymous comes after question_top.
     */
    public Question(Long id, long question_id, String question_title, String question_answer, String question_image, String question_url, int question_top, int anonymous, int last_question_id, String share_desc) {
        this.id = id;
        this.question_id = question_id;
        this.question_title = question_title;
        this.question_answer = question_answer;
        this.question_image = question_image;
        this.question_url = question_url;
        this.question_top = question_top;
        this.anonymous = anonymous;
        this.last_question_id = last_question_id;
        this.share_desc = share_desc;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getQuestion_id() {
        return question_id;
    }

    public void setQuestion_id(long question_id) {
        this.question_id = question_id;
    }

    public String getQuestion_title() {
        return question_title;
    }

    public void setQuestion_title(String question_title) {
        this.question_title = question_title;
    }

    public String getQuestion_answer() {
        return question_answer;
    }

    public void setQuestion_answer(String question_answer) {
        this.question_answer = question_answer;
    }

    public String getQuestion_image() {
        return question_image;
    }

    public void setQuestion_image(String question_image) {
        this.question_image = question_image;
    }

    public String getQuestion_url() {
        return question_url;
    }

    public void setQuestion_url(String question_url) {
        this.question_url = question_url;
    }

    public int getQuestion_top() {
        return question_top;
    }

    public void setQuestion_top(int question_top) {
        this.question_top = question_top;
    }

    public int getAnonymous() {
        return anonymous;
    }

    public void setAnonymous(int anonymous) {
        this.anonymous = anonymous;
    }

    /**
     * last_question_id is an int while question_id is a long, so copying a question_id into it
     * needs an explicit narrowing cast.
     */
    public int getLast_question_id() {
        return last_question_id;
    }

    public void setLast_question_id(int last_question_id) {
        this.last_question_id = last_question_id;
    }

    public String getShare_desc() {
        return share_desc;
    }

    public void setShare_desc(String share_desc) {
        this.share_desc = share_desc;
    }
}
