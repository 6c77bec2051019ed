// Stand-in for the host platform's kd.bos.openapi.common.custom.annotation.ApiResponseBody: describes the response body type of an endpoint (description only).
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE})
public @interface ApiResponseBody {
    String value() default "";
}
