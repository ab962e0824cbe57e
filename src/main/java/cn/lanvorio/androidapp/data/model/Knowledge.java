/*
 * Serializable holder for one health article, matching an element of health_articles in the sample
 * below: link, image, title, article id, the pinned and recommended flags and a share summary. The
 * Long id is separate from health_article_id and can stay null. The full constructor takes all
 * nine values in field order.
 */
package cn.lanvorio.androidapp.data.model;

import java.io.Serializable;

/**
 * 模型数据
 */
public class Knowledge implements Serializable {

    /**
     * Not a key in the sample; a nullable Long kept apart from health_article_id.
     */
    private Long id;

/**
data:{
     health_articles:[

          {
               health_article_url:""
               health_article_image:""
               health_article_title:"知识1"
               health_article_id:"2"
               health_article_top:"1"              //置 顶
               health_article_recommend:"0"    // 推 荐
               share_desc:"摘要"
          }
     ]
     
     count:"1"
     last_health_article_id:"1"
}

 */
    private long health_article_id;

    private String health_article_url;

    private String health_article_image;

    private String health_article_title;

    /**
     * The sample sends these flags as quoted strings ("1", "0"), while the fields are ints, so
     * whatever fills them has to turn the text into a number.
     */
    private int health_article_top;

    private int health_article_recommend;

    /**
     * In the sample this key sits beside count at the data level, not inside each article. It is
     * also a field of KnowledgeData, and here it stays 0 unless set.
     */
    private int last_health_article_id;

    private String share_desc;

    public Knowledge() {}

    public Knowledge(Long id) {
        this.id = id;
    }

    /**
     * Assigns all nine arguments in field order with no checks, so null strings are stored as
     * given.
     */
    public Knowledge(Long id, long health_article_id, String health_article_url, String health_article_image, String health_article_title, int health_article_top, int health_article_recommend, int last_health_article_id, String share_desc) {
        this.id = id;
        this.health_article_id = health_article_id;
        this.health_article_url = health_article_url;
        this.health_article_image = health_article_image;
        this.health_article_title = health_article_title;
        this.health_article_top = health_article_top;
        this.health_article_recommend = health_article_recommend;
        this.last_health_article_id = last_health_article_id;
        this.share_desc = share_desc;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * health_article_id is a long while last_health_article_id is an int, so ids beyond the int
     * range fit only the former.
     */
    public long getHealth_article_id() {
        return health_article_id;
    }

    public void setHealth_article_id(long health_article_id) {
        this.health_article_id = health_article_id;
    }

    public String getHealth_article_url() {
        return health_article_url;
    }

    public void setHealth_article_url(String health_article_url) {
        this.health_article_url = health_article_url;
    }

    public String getHealth_article_image() {
        return health_article_image;
    }

    public void setHealth_article_image(String health_article_image) {
        this.health_article_image = health_article_image;
    }

    public String getHealth_article_title() {
        return health_article_title;
    }

    public void setHealth_article_title(String health_article_title) {
        this.health_article_title = health_article_title;
    }

    public int getHealth_article_top() {
        return health_article_top;
    }

    public void setHealth_article_top(int health_article_top) {
        this.health_article_top = health_article_top;
    }

    public int getHealth_article_recommend() {
        return health_article_recommend;
    }

    public void setHealth_article_recommend(int health_article_recommend) {
        this.health_article_recommend = health_article_recommend;
    }

    public int getLast_health_article_id() {
        return last_health_article_id;
    }

    public void setLast_health_article_id(int last_health_article_id) {
        this.last_health_article_id = last_health_article_id;
    }

    public String getShare_desc() {
        return share_desc;
    }

    public void setShare_desc(String share_desc) {
        this.share_desc = share_desc;
    }
}
