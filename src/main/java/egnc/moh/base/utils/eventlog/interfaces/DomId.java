/*
 * Declares one accessor, getDomId, that returns a string identifier.
 */
package egnc.moh.base.utils.eventlog.interfaces;

/**
 * 上报路径设置domId或cTitle参数的标记实现
 */
public interface DomId {
    public String getDomId();
}
