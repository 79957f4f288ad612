// Stand-in for ActiveObjects (net.java.ao): only the members this plug-in calls.
package net.java.ao;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Preload {
}
