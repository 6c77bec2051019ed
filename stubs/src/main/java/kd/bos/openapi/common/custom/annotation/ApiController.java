// Stand-in for the host platform's kd.bos.openapi.common.custom.annotation.ApiController: marks a web API controller class and its base path; kept at run time for the Host to read.
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ApiController {
    String value();

    String desc() default "";
}
