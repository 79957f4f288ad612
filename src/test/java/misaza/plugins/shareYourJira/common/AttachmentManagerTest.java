/*
 * Checks AttachmentManager's visibility rule and its streaming of content against the test Jira
 * data. The written output is captured through an anonymous ServletOutputStream and a Proxy-built
 * response.
 */
package misaza.plugins.shareYourJira.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.sal.api.message.I18nResolver;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import misaza.plugins.testutil.TestJira;
import org.junit.jupiter.api.Test;

class AttachmentManagerTest {

    @Test
    void attachmentsAreVisibleByTheAllOptionOrTheirOwnId() {
        TestJira.load();
        AttachmentManager manager = new AttachmentManager(ComponentAccessor.getComponent(I18nResolver.class));
        // This is the first attachment of issue 11; the second assertion shows that its id is 201.
        Attachment notes = manager.getAttachmentsByIssue(TestJira.issue(11)).get(0);

        // The option "all" shows every attachment, even beside a single id that does not match.
        assertTrue(manager.isVisible(notes, List.of("singleAttachment__999", "all")));
        assertTrue(manager.isVisible(notes, List.of("singleAttachment__201")));
        // "allUsers" is not an attachment option, so without "all" or its own id the attachment
        // stays hidden.
        assertFalse(manager.isVisible(notes, List.of("singleAttachment__999", "allUsers")));
    }

    @Test
    void theContentIsStreamedWithItsType() throws Exception {
        TestJira.load();
        AttachmentManager manager = new AttachmentManager(ComponentAccessor.getComponent(I18nResolver.class));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        List<String> contentTypes = new ArrayList<>();
        // Collects each written byte into body; isReady always answers true, and setWriteListener
        // does nothing.
        ServletOutputStream output = new ServletOutputStream() {
            public void write(int b) {
                body.write(b);
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener listener) {
            }
        };
        // Records each setContentType argument in order. Every call except getOutputStream returns
        // null, so a response method with a primitive return type would fail on unboxing.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setContentType")) {
                        contentTypes.add((String) args[0]);
                    }
                    return method.getName().equals("getOutputStream") ? output : null;
                });

        manager.writeAttachmentToHttpServletResponse(response, manager.getAttachmentById(201L));

        // Exactly one content type was set, and the streamed body is the attachment's text.
        assertEquals(List.of("text/plain"), contentTypes);
        assertEquals("hello", body.toString(StandardCharsets.UTF_8));
    }
}
