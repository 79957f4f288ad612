// Stand-in for the template renderer: Velocity templates from the classpath.
package standin.template;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Renders templates named by their classpath path (a leading "/" is ignored) and fragments given
 * as text. The i18n resolver is in every context as {@code i18n}.
 */
public class VelocityTemplateRenderer implements TemplateRenderer {
    private final VelocityEngine engine;
    private final I18nResolver i18nResolver;

    public VelocityTemplateRenderer(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
        Properties properties = new Properties();
        properties.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        properties.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        properties.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
        this.engine = new VelocityEngine(properties);
        this.engine.init();
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        engine.getTemplate(templateName.replaceFirst("^/", ""), "UTF-8").merge(context(context), writer);
        writer.flush();
    }

    @Override
    public String renderFragment(String fragment, Map<String, Object> context) {
        StringWriter writer = new StringWriter();
        engine.evaluate(context(context), writer, "fragment", fragment);
        return writer.toString();
    }

    private VelocityContext context(Map<String, Object> values) {
        VelocityContext context = new VelocityContext(values);
        context.put("i18n", i18nResolver);
        return context;
    }
}
