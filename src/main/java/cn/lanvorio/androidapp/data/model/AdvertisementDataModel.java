/*
 * Wraps the list of advertisements carried in one result; it has no setter.
 */
package cn.lanvorio.androidapp.data.model;

import java.util.List;

/**
 * 对应广告调用接口结果对象
 */
public class AdvertisementDataModel {

    private List<Advertisement> ads;

    public List<Advertisement> getAds() {
        return ads;
    }
}
