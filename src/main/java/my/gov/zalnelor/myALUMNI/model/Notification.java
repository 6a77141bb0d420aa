package my.gov.zalnelor.myALUMNI.model;

/**
 * A notification of the signed-in user, with the feed item it is about.
 */
public class Notification {
    private int id;
    private int userId;
    private String name;
    private String nicename;
    private String pictureUrl;
    private String componentName;
    private String componentAction;
    private int itemId;
    private String dateCreated;
    private int isNew;
    private Post post;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNicename() {
        return nicename;
    }

    public void setNicename(String nicename) {
        this.nicename = nicename;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getComponentAction() {
        return componentAction;
    }

    public void setComponentAction(String componentAction) {
        this.componentAction = componentAction;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public int getIsNew() {
        return isNew;
    }

    public void setIsNew(int isNew) {
        this.isNew = isNew;
    }

    public Post getPost() {
        return post;
    }

    public void setPost(Post post) {
        this.post = post;
    }
}
