/*
 * Request body for editing an existing share link, mapped by JAXB through its fields. It extends
 * the create request with the id of the share to edit and keeps its own attachment and comment
 * visibility lists and a nullable password flag, overriding the parent's getters so the subclass
 * values are the ones read.
 */
package misaza.plugins.shareYourJira.issue;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class EditShareLinkRequest extends CreateShareLinkRequest
{
  /**
   * Primitive int, so an absent id element leaves it at 0.
   */
  @XmlElement
  private int id;
  
  /**
   * Starts as an empty list, so a body without this element yields an empty list rather than null.
   */
  @XmlElement
  private List<String> attachmentVisibility = new ArrayList<>();
  
  @XmlElement
  private List<String> commentVisibility = new ArrayList<>();
  
  /**
   * Null when the body does not send the flag, so callers can tell "not sent" apart from true or
   * false.
   */
  @XmlElement
  private Boolean hasPassword = null;

  public int getId()
  {
    return id;
  }

  public void setId(int id)
  {
    this.id = id;
  }

  @Override
  @Nullable
  public Boolean getHasPassword()
  {
    return hasPassword;
  }

  @Override
  public void setHasPassword(Boolean hasPassword)
  {
    this.hasPassword = hasPassword;
  }

  @Override
  public List<String> getAttachmentVisibility()
  {
    return attachmentVisibility;
  }

  public void setAttachmentVisibility(List<String> attachmentVisibility)
  {
    this.attachmentVisibility = attachmentVisibility;
  }


  @Override
  public List<String> getCommentVisibility()
  {
    return commentVisibility;
  }

  public void setCommentVisibility(List<String> commentVisibility)
  {
    this.commentVisibility = commentVisibility;
  }
}
