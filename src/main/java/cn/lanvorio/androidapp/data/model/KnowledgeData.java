/*
 * Wraps the data object of a knowledge list result, as in the sample in Knowledge: the
 * health_articles list of Knowledge entries, their count and last_health_article_id. The list
 * stays null until set, so readers must handle null as well as empty.
 */
package cn.lanvorio.androidapp.data.model;

import java.util.List;

/**
 * 对应知识调用接口结果对象
 */
public class KnowledgeData {

    private int last_health_article_id;

    public int getLast_health_article_id() {
        return last_health_article_id;
    }

    public void setLast_health_article_id(int last_health_article_id) {
        this.last_health_article_id = last_health_article_id;
    }

    public List<Knowledge> getHealth_articles() {
        return health_articles;
    }

    public void setHealth_articles(List<Knowledge> health_articles) {
        this.health_articles = health_articles;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    private List<Knowledge> health_articles;

    private int count;




}
