package egnc.moh.base.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 记录日志参与者名称, 例如在UsersApiService类内有下列变量
 * &#064;LogReportNames(values = {"login", "common"})
 * public static final String LOGIN...
 * 就表示在UsersApiService内有LOGIN这个常量, 后面在搜索所有LOGIN地方的时候可以快速定位到UsersApiService,值为login,common
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface LogReportNames {
    /**
     * Kept at runtime so these names can be read from the annotated field by reflection.
     */
    String[] values();
}
