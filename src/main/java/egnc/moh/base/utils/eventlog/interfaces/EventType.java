/*
 * Integer codes 0 to 4 for event kinds; LogReportManager switches on them.
 */
package egnc.moh.base.utils.eventlog.interfaces;

/**
 * 上报类型
 */
public interface EventType {
    int TYPE_CLICK = 0;
    int TYPE_STAY = 1;
    int TYPE_SKIM = 2;
    int TYPE_RESPONSE = 3;
    int TYPE_DEFAULT = 4;
}
