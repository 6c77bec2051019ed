// Stand-in for the host platform's kd.sdk.annotation.SdkModule: names an SDK module and the packages it exposes.
package kd.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SdkModule {
    String name();

    String desc() default "";

    String[] includePackages() default {};
}
