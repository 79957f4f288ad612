// Stand-in for ActiveObjects (net.java.ao): only the members this plug-in calls.
package net.java.ao.schema;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Indexed {
}
