package cn.jalnevo.eventlistener;

/**
 * 自己定义的监听器（监听跳转）
 */
public abstract class OnActivityStartListener {

    /**
     * 跳转Activity时调用
     */
    public abstract void onStartActivity();
}
