/*
 * Generic result envelope that pairs an integer error code with a payload of type T; both are
 * read-only.
 */
package cn.lanvorio.androidapp.data.model;

/**
 * 服务器返回结果
 * {
 *     "errorcode": 0,
 *     "data": {}
 * }
 */
public class BaseModel<T> {

    private int errorcode;

    private T data;

    public int getErrorcode() {
        return errorcode;
    }

    public T getData() {
        return data;
    }
}
