/*
 * Serializable artwork record with its images, counts and the viewer's own flags, all kept as
 * strings. total_vote, myvote and addtoGallery have setters, the only fields a caller can change
 * after creation.
 */
package entity;

import java.io.Serializable;

/**
 * 作品
 */
public class WorksBean implements Serializable {
    private String id;
    private String collection_id;
    private String name;
    private String description;
    private String address;
    private String created_at;
    /**
     * record defaults to "" and the counts and flags to "0". Their getters return these values
     * when the source omits the fields.
     */
    private String record = "";
    private String total_vote = "0";
    private String commonts_num = "0";
    private String myvote = "0";
    private String addtoGallery = "0";
    /**
     * No default, so it is null when absent rather than an empty array.
     */
    private ImageBean[] images;

    public String getId() {
        return id;
    }

    public String getCollection_id() {
        return collection_id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getAddress() {
        return address;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getRecord() {
        return record;
    }

    public String getTotal_vote() {
        return total_vote;
    }

    public void setTotal_vote(String total_vote) {
        this.total_vote = total_vote;
    }

    public String getCommonts_num() {
        return commonts_num;
    }

    public String getMyvote() {
        return myvote;
    }

    public void setMyvote(String myvote) {
        this.myvote = myvote;
    }

    public String getAddtoGallery() {
        return addtoGallery;
    }

    public void setAddtoGallery(String addtoGallery) {
        this.addtoGallery = addtoGallery;
    }

    public ImageBean[] getImages() {
        return images;
    }
}
