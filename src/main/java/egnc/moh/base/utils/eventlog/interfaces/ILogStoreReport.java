package egnc.moh.base.utils.eventlog.interfaces;

import java.util.List;
import java.util.Map;

/**
 * Description:    映射管理池操作
 */
public interface ILogStoreReport {
    /**
     * 添加操作
     */
    int add(Map logInfo);

    /**
     * 删除操作，通常是上传成功的数据数据移除操作
     */
    void delete(List<Map> logList);

    /**
     * 查询所有数据
     */
    List<Map> query();

    /**
     * 上传过程中失败，合并到池子中
     */
    void revert(List<Map> failedList);
}
