// Stand-in for the host platform's kd.bos.openapi.common.custom.annotation.ApiPostMapping: marks a controller method as a POST endpoint under its path.
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ApiPostMapping {
    String value();

    String desc() default "";
}
