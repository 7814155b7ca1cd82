/*
 * Generic response holder carrying a status code, message, success flag and either one Data value
 * or a list of items, both typed T.
 */
package eldano.linkhome.api;

import java.util.List;

public class ApiResult<T> {
    public int code;
    /**
     * Starts false, so a result counts as failed until a caller sets it.
     */
    public boolean success = false;
    public String message;
    private T Data;
    private List<T> items;
    private String tag;

    public T getData() {
        return this.Data;
    }

    public void setData(T data) {
        this.Data = data;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public List<T> getItems() {
        return this.items;
    }

    public ApiResult(String tag) {
        this.tag = tag;
    }

    public ApiResult() {
    }

}
