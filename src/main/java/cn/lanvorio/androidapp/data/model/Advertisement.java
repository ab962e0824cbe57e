/*
 * Holds one advertisement record: a nullable local id, the advertisement's own ad_id, an image
 * string, and start and end times as long values. It is a plain bean whose accessors only read and
 * write fields.
 */
package cn.lanvorio.androidapp.data.model;

/**
 * 广告数据库实体
 */
public class Advertisement {

    /**
     * Nullable, so a new advertisement that is not yet stored has no key; the primitive fields
     * default to 0.
     */
    private Long id;

    private long ad_id;

    private String ad_image;

    private long ad_start_time;

    private long ad_end_time;

    public Advertisement() {
    }

    public Advertisement(Long id) {
        this.id = id;
    }

    /**
     * Sets every field at once, in the order id, ad_id, ad_image, ad_start_time, ad_end_time.
     */
    public Advertisement(Long id, long ad_id, String ad_image, long ad_start_time, long ad_end_time) {
        this.id = id;
        this.ad_id = ad_id;
        this.ad_image = ad_image;
        this.ad_start_time = ad_start_time;
        this.ad_end_time = ad_end_time;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getAd_id() {
        return ad_id;
    }

    public void setAd_id(long ad_id) {
        this.ad_id = ad_id;
    }

    public String getAd_image() {
        return ad_image;
    }

    public void setAd_image(String ad_image) {
        this.ad_image = ad_image;
    }

    public long getAd_start_time() {
        return ad_start_time;
    }

    public void setAd_start_time(long ad_start_time) {
        this.ad_start_time = ad_start_time;
    }

    public long getAd_end_time() {
        return ad_end_time;
    }

    public void setAd_end_time(long ad_end_time) {
        this.ad_end_time = ad_end_time;
    }
}
