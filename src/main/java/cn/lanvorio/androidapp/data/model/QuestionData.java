/*
 * Carries a list of questions and a last question id, both exposed only through getters with no
 * setters.
 */
package cn.lanvorio.androidapp.data.model;

import java.util.List;

/**
 * 对应问题调用接口结果对象
 */
public class QuestionData {

    private List<Question> questions;

    private int last_question_id;

    public List<Question> getQuestions() {
        return questions;
    }

    public int getLast_question_id() {
        return last_question_id;
    }
}
