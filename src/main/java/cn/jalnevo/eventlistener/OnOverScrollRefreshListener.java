package cn.jalnevo.eventlistener;

/**
 * 自己定義的監聽器
 */
public abstract class OnOverScrollRefreshListener {

    /**
     * 在重新創建時調用
     */
    public abstract void onRefresh();
}
