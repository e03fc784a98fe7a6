/*
 * Holds one Facebook page's like status: id, name, picture, liked flag, like count and link. Each
 * field has a getter and setter whose names drop the page prefix, for example getId for pageId.
 */
package com.fendedex.model;

public class FbLikedStatus {
    private String pageId;
    private String pageName;
    private String pagePic;
    /**
     * The two primitive fields read as false and 0 until they are set.
     */
    private boolean pageLiked;
    private int pageLikes;
    private String pageLink;

    public String getId() {
        return pageId;
    }

    public void setId(String pageId) {
        this.pageId = pageId;
    }

    public String getName() {
        return pageName;
    }

    public void setName(String pageName) {
        this.pageName = pageName;
    }

    public String getPic() {
        return pagePic;
    }

    public void setPic(String pagePic) {
        this.pagePic = pagePic;
    }

    public boolean isLiked() {
        return pageLiked;
    }

    public void setLiked(boolean pageLiked) {
        this.pageLiked = pageLiked;
    }

    public int getLikes() {
        return pageLikes;
    }

    public void setLikes(int pageLikes) {
        this.pageLikes = pageLikes;
    }

    public String getLink() {
        return pageLink;
    }

    public void setLink(String pageLink) {
        this.pageLink = pageLink;
    }
}
