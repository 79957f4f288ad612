/*
 * Exposes a GET endpoint at mailServer that reports, as JSON, whether Jira has a default SMTP mail
 * server configured. Any throwable, including Error subclasses, becomes a 500 response whose body
 * is the exception's localized message.
 */
package misaza.plugins.shareYourJira.common;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.mail.server.MailServerManager;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/mailServer")
public class MailServerService
{
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response get()
    {
        try
        {
            MailServerResponse response = new MailServerResponse();

            MailServerManager mailServerManager= ComponentAccessor.getMailServerManager();
            boolean smtpServerDefined = mailServerManager.isDefaultSMTPMailServerDefined();

            response.setMailServerDefined(smtpServerDefined);

            // The JSON body carries only the flag set above, so a caller can check it before
            // offering mail sharing.
            return Response.ok(response).build();
        }
        catch (final Throwable exception)
        {
            return Response.serverError().entity(exception.getLocalizedMessage()).build();
        }
    }
}
