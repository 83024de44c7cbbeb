// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/** A message to users. */
public class MessageInfo {
    private String templateNumber, entityNumber, type, contentUrl;
    private Long bizDataId;
    private List<Long> userIds;
    private LocaleString messageTag;

    public void setTemplateNumber(String v) { templateNumber = v; }
    public void setEntityNumber(String v) { entityNumber = v; }
    public void setType(String v) { type = v; }
    public void setContentUrl(String v) { contentUrl = v; }
    public void setBizDataId(Long v) { bizDataId = v; }
    public void setUserIds(List<Long> v) { userIds = v; }
    public List<Long> getUserIds() { return userIds; }
    public void setMessageTag(LocaleString v) { messageTag = v; }
    private String title, content;
    public void setTitle(String v) { title = v; }
    public String getTitle() { return title; }
    public void setContent(String v) { content = v; }
}
