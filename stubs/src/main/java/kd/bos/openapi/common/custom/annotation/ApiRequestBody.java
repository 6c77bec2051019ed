// Stand-in for the host platform's kd.bos.openapi.common.custom.annotation.ApiRequestBody: marks a parameter as the request body of an endpoint (description only).
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface ApiRequestBody {
    String value() default "";
}
