// Stand-in for ActiveObjects (net.java.ao): only the members this plug-in calls.
package net.java.ao.schema;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Table {
    String value();
}
