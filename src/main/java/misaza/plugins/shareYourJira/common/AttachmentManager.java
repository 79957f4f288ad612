/*
 * Decides which attachments of an issue a share exposes, and streams an attachment's bytes into an
 * HTTP response. Visibility options are strings that VisibilityOptionsManager builds and splits
 * into a type and a value. The type is either "all" or "singleAttachment", and the latter carries
 * an attachment ID as its value. getVisibilityOptions produces the offered choices, one all option
 * plus one per attachment; getVisibleAttachments filters a list against the chosen options; and
 * getDisplayText turns a stored option back into a label.
 */
package misaza.plugins.shareYourJira.common;

import misaza.plugins.common.VisibilityOptionsManager;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

public class AttachmentManager
{
    /**
     * This is Jira's own attachment manager, written fully qualified because this class has the
     * same simple name.
     */
    private final com.atlassian.jira.issue.AttachmentManager attachmentManager;
    private final I18nResolver i18nResolver;
    private final VisibilityOptionsManager visibilityOptionsManager;
    
    public final String TYPE_ALL = "all";
    public final String TYPE_SINGLE_ATTACHMENT = "singleAttachment";

    public AttachmentManager(I18nResolver i18nResolver)
    {
        attachmentManager = ComponentAccessor.getAttachmentManager();
        this.i18nResolver = i18nResolver;
        visibilityOptionsManager = new VisibilityOptionsManager();
    }

    public void writeAttachmentToHttpServletResponse(HttpServletResponse response, Attachment attachment)
            throws Exception
    {
        response.setContentType(attachment.getMimetype());
        // Files larger than Integer.MAX_VALUE bytes are refused before any content is streamed,
        // with the localized max-file-size message; only the content type has been set by then.
        if (attachment.getFilesize() > Integer.MAX_VALUE)
        {
            throw new Exception(i18nResolver.getText("misaza-syj-max-file-size"));
        }
        Integer bytesTransferred = attachmentManager.streamAttachmentContent(attachment,
                new DownloadFileStreamConsumer(response));
        // IOUtils.copy reports -1 when more than Integer.MAX_VALUE bytes were copied, so this
        // catches an overflow during streaming. By that point, bytes have already been written to
        // the response.
        if (bytesTransferred == -1)
        {
            throw new Exception(i18nResolver.getText("misaza-syj-max-file-size"));
        }
    }

    public Attachment getAttachmentById(Long attachmentId)
    {
        return ComponentAccessor.getAttachmentManager().getAttachment(attachmentId);
    }

    public List<Attachment> getAttachmentsByIssue(Issue issue)
    {
        return attachmentManager.getAttachments(issue);
    }

    public List<Attachment> getVisibleAttachments(List<Attachment> attachments, List<String> visibilityOptions)
    {
        // An empty option list means nothing is shared, so no attachments are returned even when
        // the given list is non-empty.
        if (visibilityOptions.size() == 0)
            return new ArrayList<Attachment>();

        List<Attachment> shownAttachments = new ArrayList<Attachment>();

        for (Attachment attachment : attachments)
        {
            if (isVisible(attachment, visibilityOptions))
            {
                shownAttachments.add(attachment);
            }
        }
        return shownAttachments;
    }

    /**
     * Returns true on the first option that matches. An "all" option matches any attachment, and a
     * single-attachment option matches when its value equals the attachment ID as a string; for
     * example, value "10200" matches attachment 10200. Options of any other type are skipped.
     */
    public boolean isVisible(Attachment attachment, List<String> visibilityOptions)
    {
        for (String visibilityOption : visibilityOptions)
        {
            String type = visibilityOptionsManager.getVisibilityOptionType(visibilityOption);
            String value = visibilityOptionsManager.getVisibilityOptionValue(visibilityOption);

            if (type.equals(TYPE_ALL))
                return true;

            if (type.equals(TYPE_SINGLE_ATTACHMENT) && attachment.getId().toString().equals(value))
                return true;
        }
        return false;
    }

    @Deprecated
    public List<String> getVisibilityOptions(Issue issue, ApplicationUser user)
    {
        List<String> visibilityOptions = new ArrayList<String>();
        visibilityOptions.add(visibilityOptionsManager.buildVisibilityOption(this.TYPE_ALL));

        List<Attachment> attachments = attachmentManager.getAttachments(issue);
        for (Attachment attachment : attachments)
        {
            visibilityOptions.add(visibilityOptionsManager.buildVisibilityOption(this.TYPE_SINGLE_ATTACHMENT,
                    attachment.getId().toString()));
        }
        return visibilityOptions;
    }

    /**
     * Builds the choices for a picker as id/name pairs. The id is the option string to store, and
     * the name is either the localized all label or the attachment's file name. Attachments added
     * after a choice is made are matched only by the all option, since single options name
     * existing IDs.
     */
    public JSONArray getVisibilityOptions(Issue issue) throws JSONException
    {
        JSONArray visibilityOptions = new JSONArray();

        // All users (all existing attachments)
        visibilityOptions.put(new JSONObject().put("id", visibilityOptionsManager.buildVisibilityOption(this.TYPE_ALL))
                .put("name", i18nResolver.getText("misaza-syj-visibility-option-all")));

        // Single attachments
        List<Attachment> attachments = attachmentManager.getAttachments(issue);
        for (Attachment attachment : attachments)
        {
            visibilityOptions.put(new JSONObject().put("id",
                    visibilityOptionsManager.buildVisibilityOption(this.TYPE_SINGLE_ATTACHMENT,
                            attachment.getId().toString()))
                    .put("name", attachment.getFilename()));

        }

        return visibilityOptions;
    }
    
    public String getDisplayText(String visibilityOption) {
    	
    	String type = visibilityOptionsManager.getVisibilityOptionType(visibilityOption);
        String value = visibilityOptionsManager.getVisibilityOptionValue(visibilityOption);
        
        if (type.equals(TYPE_ALL))
        	return i18nResolver.getText("misaza-sjy-all-attachments");
        
        if (type.equals(TYPE_SINGLE_ATTACHMENT)) {
        	// Long.parseLong throws NumberFormatException if the stored value is not numeric. A
        	// null lookup falls back to showing the raw stored ID.
        	Attachment attachment = attachmentManager.getAttachment(Long.parseLong(value));
        	if (attachment == null)
        		return value;
        	
        	return attachment.getFilename();
        }
        
        // Option types other than the two known ones display as an empty string.
        return "";
    } 
}
