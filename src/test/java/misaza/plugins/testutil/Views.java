package misaza.plugins.testutil;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;
import standin.template.VelocityTemplateRenderer;

/** Renders the plug-in's views as the host does, over the in-memory Jira that TestJira loads. */
public final class Views {
    private Views() {
    }

    public static VelocityTemplateRenderer renderer() {
        return new VelocityTemplateRenderer(ComponentAccessor.getComponent(I18nResolver.class));
    }

    public static Map<String, Object> context() {
        return ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
    }

    /** The page; fails when a reference stayed unresolved, which Velocity would print as it stands. */
    public static String render(String template, Map<String, Object> context) throws IOException {
        StringWriter writer = new StringWriter();
        renderer().render(template, context, writer);
        assertFalse(writer.toString().contains("$"), writer.toString());
        return writer.toString();
    }
}
